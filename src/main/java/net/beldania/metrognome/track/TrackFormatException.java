package net.beldania.metrognome.track;

/** Thrown on a malformed track file. */
public class TrackFormatException extends RuntimeException {
    /**
     * Fixed so the serialized form stays stable across builds.
     */
    private static final long serialVersionUID = 1L;

    /** @param message the format problem */
    public TrackFormatException(String message) {
        super(message);
    }

    /** @param message the format problem @param cause the underlying error */
    public TrackFormatException(String message, Throwable cause) {
        // Keeps the underlying error attached for callers reading the stack trace.
        super(message, cause);
    }
}
