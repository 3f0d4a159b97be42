package net.beldania.metrognome.score;

import java.util.List;

/**
 * An expanded, time-anchored performance: every strike with its absolute onset.
 *
 * @param name the title
 * @param tempoBpm the tempo beat durations are measured against
 * @param strikes every strike, expanded from beats, ordered by time
 */
public record Score(String name, double tempoBpm, List<Strike> strikes) {

    /** Defensive copy of the strike list. */
    public Score {
        // List.copyOf rejects null elements and a null list, so a score never holds a null strike.
        strikes = List.copyOf(strikes);
    }

    /** Seconds in one beat at this score's tempo. */
    public double beatSeconds() {
        // A zero tempo gives infinity and a negative one a negative beat; fromTrack rejects both,
        // this method does not.
        return 60.0 / tempoBpm;
    }

    /** Total duration: the latest onset-plus-ring over all strikes. */
    public double durationSeconds() {
        double end = 0;
        // Starting at 0 means an empty score lasts 0 s, and a strike with negative ring cannot
        // pull the end below 0.
        for (Strike s : strikes) end = Math.max(end, s.time() + s.ring());
        return end;
    }
}
