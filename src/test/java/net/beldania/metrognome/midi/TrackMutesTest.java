/*
 * Checks the pure list helpers of `TrackMutes`: toggling one track, normalising a raw list,
 * building a solo set and recognising a solo.
 */
package net.beldania.metrognome.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrackMutesTest {

    @Test
    void toggleMutesAndUnmutesOneTrack() {
        // Toggling adds a missing track, keeps the list sorted, removes a present one and ignores
        // a negative index.
        assertEquals(List.of(1, 3), TrackMutes.toggle(List.of(3), 1));
        assertEquals(List.of(3), TrackMutes.toggle(List.of(1, 3), 1));
        assertEquals(List.of(3), TrackMutes.toggle(List.of(3), -2));
        // Normalising drops null and negatives, removes duplicates and sorts.
        assertEquals(List.of(0, 2), TrackMutes.normalise(Arrays.asList(2, null, -1, 0, 2)));
    }

    @Test
    void soloMutesEveryOtherNoteTrackAndIsRecognised() {
        List<Integer> notes = List.of(1, 2, 4);
        // Soloing track 2 mutes the other note tracks, 1 and 4.
        assertEquals(List.of(1, 4), TrackMutes.soloSet(2, notes));
        // a mute on a track without notes doesn't hide the solo
        assertTrue(TrackMutes.isSolo(List.of(0, 1, 4), 2, notes));
        // Leaving track 4 playing means track 2 isn't solo.
        assertFalse(TrackMutes.isSolo(List.of(1), 2, notes));
    }
}
