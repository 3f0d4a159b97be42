/*
 * Runs `MidiConverter.convert` on files built with TestMidi and checks the strike indices and
 * stats it reports. Covers folding a low note into the window, auto-fitting a voice by octaves,
 * turning chords into one tagged strike, telling an all-muted file from an empty one, and spacing
 * strikes that land together. Each file goes through `Smf.parse` first, as in normal use.
 */
package net.beldania.metrognome.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.beldania.metrognome.TestMidi;
import net.beldania.metrognome.notes.ChordKind;
import net.beldania.metrognome.score.Strike;

class MidiConverterTest {

    /**
     * Chords and minimum gap are off unless a test sets them.
     */
    private static ConvertOptions options(FoldMode fold, boolean auto) {
        ConvertOptions o = new ConvertOptions();
        o.fold = fold;
        o.auto = auto;
        return o;
    }

    private static MidiConverter.Result convert(TestMidi m, ConvertOptions o) throws Exception {
        return MidiConverter.convert(Smf.parse(m.bytes()), "song", o);
    }

    /**
     * `idx` is the note index in the window, which starts at F#3 by the first test's numbers: key
     * 74 gives 20, so key 60 gives 6.
     */
    private static List<Integer> idx(MidiConverter.Result r) {
        return r.score().strikes().stream().map(Strike::idx).toList();
    }

    @Test
    void foldModesPlaceANoteBelowTheWindow() throws Exception {
        // D5 (index 20), then C3: six semitones below the F#3 window
        TestMidi m = new TestMidi(500_000);
        // Keys 74 and 48: D5 at index 20, then C3 at -6, below the window.
        m.melody(m.track("t"), 74, 48);

        MidiConverter.Result none = convert(m, options(FoldMode.NONE, false));
        assertEquals(List.of(20), idx(none));
        // With no folding the low note is dropped and counted in `droppedLow`.
        assertEquals(1, none.stats().droppedLow);
        // simple: up whole octaves into the window, to the first C
        assertEquals(List.of(20, 6), idx(convert(m, options(FoldMode.SIMPLE, false))));
        // smart: the C nearest the note before it
        MidiConverter.Result smart = convert(m, options(FoldMode.SMART, false));
        // SIMPLE lifts 48 by one octave to 60, index 6; SMART picks C5 (72, index 18), the C
        // nearest the D5 before it.
        assertEquals(List.of(20, 18), idx(smart));
        assertEquals(1, smart.stats().folded);
    }

    @Test
    void autoFitShiftsAVoiceByTheFewestOctavesThatFitIt() throws Exception {
        TestMidi m = new TestMidi(500_000);
        // Keys 36, 38, 40 would be indices -18, -16, -14; shifting them 24 semitones gives 60, 62,
        // 64, indices 6, 8, 10.
        m.melody(m.track("low"), 36, 38, 40);
        MidiConverter.Result r = convert(m, options(FoldMode.NONE, true));

        assertEquals(List.of(24), r.stats().autoShifts);
        assertEquals(List.of(6, 8, 10), idx(r));
        // 500 000 µs a beat is 120 BPM.
        assertEquals(120.0, r.score().tempoBpm(), 1e-9);
    }

    @Test
    void chordsBecomeOneTaggedStrikeOnTheirRoot() throws Exception {
        TestMidi m = new TestMidi(500_000);
        int t = m.track("t");
        // Three groups of notes start together at ticks 0, 480 and 960. The first two are triads
        // on C (60, index 6); the third isn't one.
        for (int key : new int[] {60, 64, 67}) m.note(t, key, 0, 480);     // C major
        for (int key : new int[] {60, 64, 68}) m.note(t, key, 480, 480);   // C augmented
        for (int key : new int[] {60, 62, 64}) m.note(t, key, 960, 480);   // no triad
        ConvertOptions o = options(FoldMode.SMART, false);
        o.chords = true;
        List<Strike> s = convert(m, o).score().strikes();

        // Two chord strikes plus three single strikes from the group that isn't a triad make 5.
        assertEquals(5, s.size());
        assertEquals(6, s.get(0).idx());
        assertEquals(ChordKind.MAJOR, s.get(0).chord());
        assertEquals(ChordKind.AUG, s.get(1).chord());
        assertEquals(List.of(6, 8, 10), s.subList(2, 5).stream().map(Strike::idx).toList());
        assertEquals(null, s.get(2).chord());
    }

    @Test
    void allTracksMutedIsToldApartFromNoNotes() throws Exception {
        TestMidi m = new TestMidi(500_000);
        m.melody(m.track("t"), 60);
        ConvertOptions o = options(FoldMode.SMART, true);
        // Track 1 is the only track with notes, as track 0 holds just the tempo; muting it raises
        // the specific exception.
        o.mutedTracks = Set.of(1);
        assertThrows(MidiConverter.AllTracksMutedException.class, () -> convert(m, o));

        TestMidi empty = new TestMidi(500_000);
        empty.track("silent");
        // A file whose only track has no notes fails with a plain IllegalArgumentException, not
        // the muted one.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> convert(empty, options(FoldMode.SMART, true)));
        assertFalse(e instanceof MidiConverter.AllTracksMutedException);
    }

    @Test
    void minGapPushesCrowdedStrikesApart() throws Exception {
        TestMidi m = new TestMidi(500_000);
        int t = m.track("t");
        // Three notes all start at tick 0, and no chord is formed because `chords` is off.
        for (int key : new int[] {60, 62, 64}) m.note(t, key, 0, 480);
        ConvertOptions o = options(FoldMode.SMART, false);
        o.minGapMs = 50;
        MidiConverter.Result r = convert(m, o);

        // With a 50 ms minimum gap the second and third strikes move to 0.05 s and 0.1 s, so
        // `spaced` counts 2.
        assertEquals(List.of(0.0, 0.05, 0.1), r.score().strikes().stream().map(Strike::time).toList());
        assertEquals(2, r.stats().spaced);
    }
}
