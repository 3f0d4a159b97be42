/*
 * Tests `Smf.parse` on files from TestMidi and on hand-built bytes. Checks the header format and
 * division, track names, the first tempo and note spans decoded with running status. Also checks a
 * timecode division and rejection of bad magic, a cut chunk and a header length past the end of
 * the file.
 */
package net.beldania.metrognome.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.beldania.metrognome.TestMidi;

class SmfTest {

    @Test
    void readsFormatDivisionTempoNamesAndNotes() throws Exception {
        // 400 000 µs a beat, which `firstTempoUs` must read back.
        TestMidi m = new TestMidi(400_000);
        m.melody(m.track("Lead"), 60, 62);
        Smf smf = Smf.parse(m.bytes());

        assertEquals(1, smf.format);
        assertEquals(new Division.Metrical(480), smf.division);
        // Track 0 has no name event, so its name is empty.
        assertEquals(List.of("", "Lead"), smf.trackNames);
        assertEquals(400_000, MidiConverter.firstTempoUs(smf));
        // the writer uses running status for the second note; both notes decode
        List<MidiConverter.Span> spans = MidiConverter.decodeTrack(smf.tracks.get(1));
        // Each span records start and end ticks and the key; the two notes follow one another at
        // 0-480 and 480-960.
        assertEquals(List.of(new MidiConverter.Span(0, 480, 60, 0), new MidiConverter.Span(480, 960, 62, 1)), spans);
    }

    @Test
    void readsATimecodeDivision() {
        // 25 fps x 40 ticks a frame, one note-on/off pair
        byte[] track = {0, (byte) 0x90, 60, 100, 100, (byte) 0x80, 60, 0};
        // MThd length 6, format 0, one track, and division bytes 0xE7 0x28: -25 fps in the high
        // byte, 40 ticks a frame, 1000 ticks a second.
        byte[] file = concat(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, (byte) 0xE7, 0x28},
                new byte[] {'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length}, track);
        Smf smf = Smf.parse(file);

        assertEquals(0, smf.format);
        assertEquals(new Division.Timecode(1000), smf.division);
        // At 1000 ticks a second, tick 100 is 0.1 s whatever the tempo.
        assertEquals(0.1, TempoMap.build(smf, smf.division, 500_000).secondsAt(100), 1e-12);
    }

    @Test
    void refusesCorruptInput() throws Exception {
        // The bytes don't start with MThd.
        assertThrows(IllegalArgumentException.class, () -> Smf.parse("RIFF not a midi file".getBytes()));
        byte[] ok = new TestMidi(500_000).melody(0, 60).bytes();
        // Dropping 3 bytes leaves the last chunk shorter than its length field says, and the
        // message names the declared size.
        byte[] cut = Arrays.copyOf(ok, ok.length - 3);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Smf.parse(cut));
        assertTrue(e.getMessage().contains("declares"), e.getMessage());
        byte[] longHeader = ok.clone();
        // Bytes 4 to 7 hold the MThd length big-endian, so byte 7 is its low byte.
        longHeader[7] = 100; // MThd length past the end of the file
        assertThrows(IllegalArgumentException.class, () -> Smf.parse(longHeader));
    }

    /**
     * Joins the arrays in order into one new array.
     */
    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }
}
