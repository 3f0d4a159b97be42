package net.beldania.metrognome.track;

import java.util.ArrayList;
import java.util.List;

/**
 * A beat-based arrangement: events measured in beats plus a tempo. Parsed and written by
 * {@link TrackText}.
 */
public final class Track {
    /** The title. */
    public String name;
    /** BPM. */
    public double tempo = 120;
    /** The ordered events; a rest is an empty-note event. */
    public final List<TrackEvent> events = new ArrayList<>();

    /** An empty track. */
    public Track(String name) {
        // tempo starts at 120 BPM until a directive or caller sets it.
        this.name = name;
    }

    /** Seconds in one beat at this tempo. */
    public double beatSeconds() {
        // No guard: a tempo of 0 gives infinity; Scores.fromTrack is where that is rejected.
        return 60.0 / tempo;
    }

    /** Count of non-rest events. */
    public int noteCount() {
        int n = 0;
        // A rest is an event with no notes, so it is not counted.
        for (TrackEvent e : events) if (!e.isRest()) n++;
        return n;
    }

    /** Count of notes across all events. */
    public int strikeCount() {
        int n = 0;
        // A chord member counts once, not once per pitch it sounds.
        for (TrackEvent e : events) n += e.notes().size();
        return n;
    }

    /** Total duration at the current tempo. */
    public double durationSeconds() {
        double beats = 0;
        for (TrackEvent e : events) beats += e.beats();
        // Rests count toward the length; this matches the last onset plus ring from fromTrack.
        return beats * beatSeconds();
    }
}
