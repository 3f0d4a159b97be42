package net.beldania.metrognome.midi;

/**
 * The fold mode for notes outside the reachable window.
 */
public enum FoldMode {
  NONE("none"),
  SIMPLE("simple"),
  SMART("smart");

  private final String label;

  FoldMode(String label) {
    this.label = label;
  }

  /** The short label used for persistence and display. */
  public String label() {
    return label;
  }

  /** Parse a {@link #label()}; null when nothing matches. */
  public static FoldMode fromLabel(String s) {
    for (FoldMode m : values()) {
      // Exact, case-sensitive match on the label; null input also returns null.
      if (m.label.equals(s)) return m;
    }
    return null;
  }
}
