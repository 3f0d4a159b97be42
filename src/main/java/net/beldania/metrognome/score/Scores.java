package net.beldania.metrognome.score;

import java.util.ArrayList;
import java.util.List;

import net.beldania.metrognome.midi.MidiConverter;
import net.beldania.metrognome.track.NoteRef;
import net.beldania.metrognome.track.Track;
import net.beldania.metrognome.track.TrackEvent;

/**
 * Conversions between the two representations of one performance: the {@link Track}
 * authored in beats and the {@link Score} with absolute times off one tempo.
 */
public final class Scores {
    private Scores() { }

    /**
     * Expand a track into a {@link Score}: each event's notes start at the running time,
     * ring for the event's duration, and the clock advances by that duration.
     *
     * @throws IllegalArgumentException if the tempo does not give a positive finite beat
     */
    public static Score fromTrack(Track t) {
        // At 120 BPM this is 0.5 s, so a 1.5-beat event rings 0.75 s.
        double bs = t.beatSeconds();
        // A zero, negative or undefined tempo gives no usable beat length.
        if (!(bs > 0) || Double.isInfinite(bs)) {
            throw new IllegalArgumentException("tempo must be a positive finite BPM, not " + t.tempo);
        }
        List<Strike> out = new ArrayList<>();
        double time = 0;
        int ord = 0;
        for (TrackEvent ev : t.events) {
            double ring = ev.beats() * bs;
            for (NoteRef n : ev.notes()) {
                // All notes of one event share the onset and ring; ord keeps counting across
                // events, so it is unique and increasing in the score.
                out.add(new Strike(time, ring, n.idx(), n.chord(), ord++));
            }
            // A rest has no notes but still advances the clock, which is how gaps survive the
            // expansion.
            time += ring;
        }
        return new Score(t.name, t.tempo, out);
    }

    /**
     * One event per strike. Each sound is clipped to the gap before the next strike; any
     * remainder longer than 12 ms becomes a rest. The last strike rings fully, followed by
     * a 0.4 s quiet tail.
     */
    public static Track toTrackFlat(Score score) {
        Track t = new Track(score.name());
        t.tempo = score.tempoBpm();
        double bs = t.beatSeconds();
        List<Strike> strikes = score.strikes();
        for (int i = 0, n = strikes.size(); i < n; i++) {
            Strike s = strikes.get(i);
            // Clamping at 0 keeps an out-of-order strike from producing a negative gap and so a
            // negative duration.
            double gap = (i + 1 < n) ? Math.max(strikes.get(i + 1).time() - s.time(), 0)
                                     : s.ring() + MidiConverter.FINAL_TAIL_S;     // tail: full ring, brief quiet
            // Example at 0.5 s per beat: ring 0.6 s, next onset 0.25 s later gives sound 0.25 s,
            // i.e. 0.5 beats, and no rest.
            double sound = Math.max(Math.min(s.ring(), gap), 0);
            t.events.add(TrackEvent.of(List.of(new NoteRef(s.idx(), s.chord())), sound / bs));
            double rest = gap - sound;
            // Rests of 12 ms or less are dropped, so float noise between back-to-back strikes does
            // not produce tiny rests.
            if (rest > MidiConverter.REST_EPS_S) t.events.add(TrackEvent.rest(rest / bs));
        }
        return t;
    }

    /**
     * Like {@link #toTrackFlat(Score)}, but strikes sharing the exact same onset are merged
     * into one event whose ring is the longest of the group.
     */
    public static Track toTrackGrouped(Score score) {
        Track t = new Track(score.name());
        t.tempo = score.tempoBpm();
        double bs = t.beatSeconds();
        List<Strike> strikes = score.strikes();
        for (int i = 0; i < strikes.size(); ) {
            double time = strikes.get(i).time();
            int j = i;
            double ring = 0;
            List<NoteRef> notes = new ArrayList<>();
            // Exact == on doubles: onsets that differ by any rounding error stay in separate
            // events.
            while (j < strikes.size() && strikes.get(j).time() == time) {
                Strike s = strikes.get(j);
                ring = Math.max(ring, s.ring());
                notes.add(new NoteRef(s.idx(), s.chord()));
                j++;
            }
            // The gap is measured from the group's shared onset to the next distinct onset, so
            // each group advances the clock once.
            double gap = (j < strikes.size()) ? Math.max(strikes.get(j).time() - time, 0)
                                              : ring + MidiConverter.FINAL_TAIL_S;   // tail: full ring, brief quiet
            // A member shorter than the longest ring is stretched to the group's ring, since one
            // event has one duration.
            double sound = Math.max(Math.min(ring, gap), 0);
            t.events.add(TrackEvent.of(notes, sound / bs));
            double rest = gap - sound;
            if (rest > MidiConverter.REST_EPS_S) t.events.add(TrackEvent.rest(rest / bs));
            i = j;
        }
        return t;
    }

    /**
     * Collapse exact-duplicate strikes - same time, same idx, same chord - to the first.
     * Returns the given score unchanged when nothing was removed.
     */
    public static Score dedupe(Score s) {
        List<Strike> in = s.strikes();
        // Zero or one strike cannot hold a duplicate.
        if (in.size() < 2) return s;
        List<Strike> out = new ArrayList<>(in.size());
        // Strikes sharing an instant are few, so a scanned list is enough.
        List<Integer> atThisInstant = new ArrayList<>(8);
        // NaN equals nothing, so the first strike always opens a new instant.
        double runTime = Double.NaN;
        for (Strike st : in) {
            // Duplicates are only found among adjacent strikes of the same instant; equal strikes
            // separated by another onset both survive.
            if (st.time() != runTime) {
                runTime = st.time();
                atThisInstant.clear();
            }
            int key = strikeKey(st);
            if (atThisInstant.contains(key)) continue;
            atThisInstant.add(key);
            out.add(st);
        }
        // Returning the same instance lets callers test with == whether anything changed.
        return out.size() == in.size() ? s : new Score(s.name(), s.tempoBpm(), out);
    }

    /** Pack idx and chord into one int: idx shifted left 8, chord ordinal + 1 (0 for none) below. */
    private static int strikeKey(Strike st) {
        // Collision-free only while chord ordinal + 1 fits in 8 bits; e.g. idx 3 with ordinal 1
        // packs to 3 << 8 | 2 = 770.
        return st.idx() << 8 | (st.chord() == null ? 0 : st.chord().ordinal() + 1);
    }

    /**
     * Push strikes apart so consecutive onsets are at least {@code minGapMs} apart. Sweeps
     * left to right, delaying a strike only when it would land too close to the previous
     * one; a non-positive gap returns the score unchanged.
     */
    public static Score throttle(Score s, int minGapMs) {
        // Zero or negative means no spacing is required.
        if (minGapMs <= 0) return s;
        double floor = minGapMs / 1000.0;
        List<Strike> in = s.strikes();
        List<Strike> out = new ArrayList<>(in.size());
        // Negative infinity lets the first strike keep its time whatever it is.
        double last = Double.NEGATIVE_INFINITY;
        for (Strike st : in) {
            // Pushes compound: three strikes all at 0 s with 50 ms give 0, 0.05 and 0.10 s. Ring
            // is kept, so sounds may now overlap.
            double pushed = Math.max(st.time(), last + floor);
            // Unmoved strikes are reused as-is; a new score is built even when nothing moved.
            out.add(pushed == st.time() ? st : st.at(pushed));
            last = pushed;
        }
        return new Score(s.name(), s.tempoBpm(), out);
    }

}
