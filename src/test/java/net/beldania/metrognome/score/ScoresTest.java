/*
 * Checks `Scores`: expanding a beat-based track into timed strikes, dropping exact repeats of one
 * instant and flattening a score back into a track.
 */
package net.beldania.metrognome.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.beldania.metrognome.notes.ChordKind;
import net.beldania.metrognome.track.Track;
import net.beldania.metrognome.track.TrackEvent;

class ScoresTest {

    @Test
    void fromTrackExpandsBeatsAndRejectsABadTempo() {
        Track t = new Track("t");
        t.tempo = 120;
        t.events.add(TrackEvent.note(3, 1));
        t.events.add(TrackEvent.rest(2));
        t.events.add(TrackEvent.chord(5, ChordKind.AUG, 0.5));
        List<Strike> s = Scores.fromTrack(t).strikes();
        // At 120 BPM a beat is 0.5 s. The note lasts 0.5 s, the 2-beat rest takes 1 s, so the
        // chord starts at 1.5 s and lasts 0.25 s. Ord counts strikes only, so the chord is 1.
        assertEquals(List.of(new Strike(0, 0.5, 3, null, 0), new Strike(1.5, 0.25, 5, ChordKind.AUG, 1)), s);

        t.tempo = 0;
        // A tempo of 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> Scores.fromTrack(t));
    }

    @Test
    void dedupeDropsOnlyExactRepeatsOfOneInstant() {
        Score s = new Score("s", 120, List.of(new Strike(0, 1, 2, null, 0), new Strike(0, 1, 2, null, 1),
                new Strike(0, 1, 2, ChordKind.MAJOR, 2), new Strike(1, 1, 2, null, 3)));
        // Ord 1 repeats ord 0 in every field and goes. Ord 2 differs in chord and ord 3 in time,
        // so both stay.
        assertEquals(List.of(0, 2, 3), Scores.dedupe(s).strikes().stream().map(Strike::ord).toList());
        Score clean = new Score("s", 120, List.of(new Strike(0, 1, 2, null, 0)));
        // With nothing to drop, the same instance comes back.
        assertSame(clean, Scores.dedupe(clean));
    }

    @Test
    void toTrackFlatClipsEachSoundToTheNextOnsetAndRestsTheGap() {
        Score s = new Score("s", 60, List.of(new Strike(0, 2, 1, null, 0), new Strike(1, 0.5, 2, null, 1),
                new Strike(3, 0.5, 3, null, 2)));
        List<TrackEvent> e = Scores.toTrackFlat(s).events;
        // At 60 BPM a beat is 1 s. The 2 s strike is cut to the next onset at 1 s, then 0.5 for
        // the second strike, a 1.5-beat rest until 3 s and 0.5 for the third.
        assertEquals(List.of(1.0, 0.5, 1.5, 0.5), e.subList(0, 4).stream().map(TrackEvent::beats).toList());
        assertTrue(e.get(2).isRest());
        assertEquals(0.4, e.get(4).beats(), 1e-12); // the quiet tail after the last strike
    }
}
