/*
 * Checks that `TempoMap` turns ticks into seconds through tempo changes, and that a timecode
 * division ignores tempo.
 */
package net.beldania.metrognome.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.beldania.metrognome.TestMidi;

class TempoMapTest {

    @Test
    void tempoChangesSliceTheTimeline() throws Exception {
        // 120 BPM for two beats, then 240 BPM; a change at tick 0 replaces the initial tempo
        Smf smf = Smf.parse(new TestMidi(600_000).tempo(0, 500_000).tempo(960, 250_000).bytes());
        TempoMap map = TempoMap.build(smf, smf.division, MidiConverter.firstTempoUs(smf));

        assertEquals(2, map.size());
        assertEquals(0.5, map.secondsAt(480), 1e-12);
        assertEquals(1.0, map.secondsAt(960), 1e-12);
        // Tick 1440 is 960 ticks (1.0 s) plus 480 at 0.25 s, 1.25 s.
        assertEquals(1.25, map.secondsAt(1440), 1e-12);
    }

    @Test
    void aTimecodeDivisionIgnoresTempo() {
        // 500 ticks at 1000 a second is 0.5 s, and tempo 123 456 has no effect; 192 ticks at 96 a
        // beat is 2 beats, 1.0 s at 500 000 µs.
        assertEquals(0.5, TempoMap.seconds(new Division.Timecode(1000), 500, 123_456), 1e-12);
        assertEquals(1.0, TempoMap.seconds(new Division.Metrical(96), 192, 500_000), 1e-12);
    }
}
