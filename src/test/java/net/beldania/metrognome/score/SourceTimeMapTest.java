/*
 * Checks `SourceTimeMap` between two strike trains of equal length with times that never decrease.
 * It finds the first strike at or after a source time, and maps a schedule time back to source
 * time.
 */
package net.beldania.metrognome.score;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SourceTimeMapTest {

    private static Score at(double... times) {
        List<Strike> s = new ArrayList<>();
        // Each strike's ord is its position, and only its time matters here.
        for (double t : times) s.add(new Strike(t, 0.1, 0, null, s.size()));
        return new Score("s", 120, s);
    }

    @Test
    void mapsBetweenSourceAndScheduleTime() {
        SourceTimeMap map = SourceTimeMap.of(at(1, 2, 2, 6), at(0.5, 1, 1, 3));
        // Source times 1, 2, 2, 6: the first strike at 2 is index 1, the first at or after 2.5 is
        // index 3, and nothing is at or after 6.5.
        assertEquals(1, map.firstIndexAtOrAfterSource(2));
        assertEquals(3, map.firstIndexAtOrAfterSource(2.5));
        assertEquals(-1, map.firstIndexAtOrAfterSource(6.5));
        // Schedule 2 lies midway between 1 and 3, so source lies midway between 2 and 6, giving 4.
        assertEquals(4.0, map.sourceAt(2), 1e-12);
        // Before the first pair, the line from 0 to (0.5, 1) gives 0.25 → 0.5; past the last pair,
        // source stays at 6.
        assertEquals(0.5, map.sourceAt(0.25), 1e-12);
        assertEquals(6.0, map.sourceAt(9), 1e-12);
    }

    @Test
    void refusesTrainsThatDoNotPairUp() {
        // Trains of different lengths and decreasing source times are refused.
        assertThrows(IllegalArgumentException.class, () -> SourceTimeMap.of(at(1, 2), at(1)));
        assertThrows(IllegalArgumentException.class, () -> SourceTimeMap.of(at(2, 1), at(1, 2)));
    }
}
