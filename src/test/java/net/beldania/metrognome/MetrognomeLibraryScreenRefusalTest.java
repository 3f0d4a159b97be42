/*
 * Writes a library file whose version field is 9 before the host starts, then opens the library
 * from the settings menu. The screen must show the newer-version message, keep every sort button
 * off, show no row buttons, and leave the file byte for byte as written even after a click on
 * Name.
 */
package net.beldania.metrognome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;

class MetrognomeLibraryScreenRefusalTest {

    @Test
    void aLibraryFromANewerVersionIsShownUntouchedWithTheChangesOff(@TempDir Path dir) throws Exception {
        Path file = Files.createDirectories(dir.resolve("game/config")).resolve("metrognome-library.json");
        String newer = "{\"version\": 9, \"entries\": [{\"path\": \"/songs/x.mid\", \"title\": \"x-song\"}]}";
        Files.writeString(file, newer);
        Host host = new Host(dir.resolve("game"));

        host.key("M");
        host.button("Library", false);
        assertInstanceOf(MetrognomeLibraryScreen.class, host.mc.field_1755);
        assertNotNull(host.text("library file is from a newer version"));
        for (String sort : new String[] {"Name", "Length", "Saved"}) {
            assertFalse(host.widget(sort).field_22763, sort);
        }
        assertNull(host.widget("Remove"));
        // A click on the disabled sort button must not rewrite the file.
        host.button("Name", false);
        assertEquals(newer, Files.readString(file));
    }
}
