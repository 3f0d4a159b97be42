/*
 * Checks how `MetrognomeConfig.load` handles the config file under the game dir. A file it can't
 * parse sets `loadFailed`, and a later `save` leaves that file as it was. A file that parses has
 * stray backslashes in paths repaired and out-of-range values pulled back into range.
 */
package net.beldania.metrognome.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetrognomeConfigTest {
    @TempDir
    Path gameDir;

    @BeforeEach
    void useTheTempGameDir() {
        // `load` and `save` find the config folder through this property, so each test sets it to
        // its own temp dir.
        System.setProperty("fabric.gameDir", gameDir.toString());
    }

    @Test
    void anInvalidFileIsNeverOverwritten() throws Exception {
        Path p = Files.createDirectories(gameDir.resolve("config")).resolve("metrognome.json");
        // The JSON stops after a key, so parsing fails, `midiPath` falls back to empty and the
        // broken text must still be on disk after `save`.
        String broken = "{ \"midiPath\": \"/songs/a.mid\", \"transpose\": ";
        Files.writeString(p, broken);

        MetrognomeConfig c = MetrognomeConfig.load();
        assertTrue(c.loadFailed);
        assertEquals("", c.midiPath);
        c.transpose = 7;
        c.save();
        assertEquals(broken, Files.readString(p));
    }

    @Test
    void windowsBackslashesAreRepairedAndValuesClamped() throws Exception {
        Path p = Files.createDirectories(gameDir.resolve("config")).resolve("metrognome.json");
        // The file holds single backslashes such as \U, which JSON doesn't accept as escapes; the
        // loader turns them into forward slashes, clamps transpose 99 to 48 and turns the unknown
        // fold "odd" into "smart".
        Files.writeString(p, "{\"midiPath\": \"C:\\Users\\me\\song.mid\", \"transpose\": 99, \"fold\": \"odd\"}");

        MetrognomeConfig c = MetrognomeConfig.load();
        assertFalse(c.loadFailed);
        assertEquals("C:/Users/me/song.mid", c.midiPath);
        assertEquals(48, c.transpose);
        assertEquals("smart", c.fold);
    }
}
