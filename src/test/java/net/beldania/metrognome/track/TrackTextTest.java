/*
 * Tests the track text format. Parsing covers directives, comments, events split by |,
 * comma-joined notes with chord tags, rests and durations as names or numbers. Malformed text
 * fails with a message that starts with its reason. A round trip text → score → track → text keeps
 * timing, notes and chords, through both flat and grouped conversion.
 */
package net.beldania.metrognome.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.beldania.metrognome.notes.ChordKind;
import net.beldania.metrognome.notes.Notes;
import net.beldania.metrognome.score.Score;
import net.beldania.metrognome.score.Scores;
import net.beldania.metrognome.score.Strike;

class TrackTextTest {

    @Test
    void parsesTheGrammar() {
        List<String> warnings = new ArrayList<>();
        // "q." is a dotted quarter, 1.5 beats; "- 0.5" is a half-beat rest; "et" is an eighth
        // triplet, 1/3 beat. The line ends in CRLF with a trailing comment.
        Track t = TrackText.parse("# header\n@tempo 90\n@note_gap_ms 5\n@note_gap_ms 6\n"
                + "C:maj,G q. | - 0.5 | F#+ et # a comment\r\n", "song", warnings);

        assertEquals(90.0, t.tempo);
        assertEquals(List.of(new NoteRef(Notes.nameToIndex("C"), ChordKind.MAJOR), NoteRef.of(Notes.nameToIndex("G"))),
                t.events.get(0).notes());
        assertEquals(1.5, t.events.get(0).beats());
        assertTrue(t.events.get(1).isRest());
        assertEquals(1.0 / 3, t.events.get(2).beats(), 1e-12);
        // Two `@note_gap_ms` lines give one warning.
        assertEquals(1, warnings.size(), "an obsolete directive warns once");
    }

    @Test
    void malformedTextIsRefusedWithItsReason() {
        // An event with no duration fails.
        assertError("Bad event", "C");
        assertError("Unknown note", "H q");
        assertError("Unknown chord", "C:min q");
        assertError("Unknown duration", "C x");
        assertError("Negative duration", "C -1");
        assertError("@tempo must be", "@tempo 0\nC q");
        assertError("bad @tempo", "@tempo fast\nC q");
        assertError("No events", "# only a comment\n");
    }

    private static void assertError(String reason, String text) {
        TrackFormatException e = assertThrows(TrackFormatException.class, () -> TrackText.parse(text, "song"));
        assertTrue(e.getMessage().startsWith(reason), e.getMessage());
    }

    /** A performance survives text -> score -> track -> text, flat and grouped. */
    @Test
    void aPerformanceRoundTripsThroughTextAndScores(@TempDir Path dir) throws Exception {
        // Five events: a major chord, a note, a rest, a two-note group and an augmented chord, at
        // 150 BPM.
        Path file = Files.writeString(dir.resolve("tune.txt"), "@tempo 150\nC:maj q | G e | - e | D,F# h | A:aug s\n");
        Track track = TrackText.load(file);
        // The track name comes from the file name without .txt.
        assertEquals("tune", track.name);
        Score score = Scores.fromTrack(track);

        for (Track back : List.of(Scores.toTrackFlat(score), Scores.toTrackGrouped(score))) {
            Score again = Scores.fromTrack(TrackText.parse(TrackText.write(back, 4), "tune"));
            assertEquals(score.tempoBpm(), again.tempoBpm());
            assertEquals(score.strikes().size(), again.strikes().size());
            for (int i = 0; i < score.strikes().size(); i++) {
                Strike a = score.strikes().get(i), b = again.strikes().get(i);
                // Times only need to match within 1 ms after the text round trip.
                assertEquals(a.time(), b.time(), 1e-3);
                assertEquals(a.idx(), b.idx());
                assertEquals(a.chord(), b.chord());
            }
        }
        // The rest isn't counted, and D,F# stays one event, leaving 4.
        assertEquals(4, Scores.toTrackGrouped(score).noteCount(), "the D,F# pair stays one event");
    }
}
