/*
 * Saves two songs from the settings menu, then checks the library's row order, the Name sort, and
 * that Play at an instrument performs a song with its own saved settings and starts a run.
 */
package net.beldania.metrognome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import net.minecraft.class_339;

class MetrognomeLibraryScreenTest {

    /** The songs' titles top to bottom, as the library draws them. */
    private static List<String> rows(Host host) {
        // Only the titles end in "-song", so the drawn texts filtered this way are the rows, top
        // to bottom.
        return host.drawn().stream().filter(d -> d.text().endsWith("-song")).map(d -> d.text()).toList();
    }

    @Test
    void savedSongsAreListedSortedAndPlayedWithTheirSettings(@TempDir Path dir) throws Exception {
        TestMidi b = new TestMidi(500_000);
        b.melody(b.track("t"), 60, 62, 64, 65);
        Path bSong = b.write(dir.resolve("b-song.mid"));
        TestMidi a = new TestMidi(500_000);
        a.melody(a.track("t"), 67, 69);
        Path aSong = a.write(dir.resolve("a-song.mid"));
        Host host = new Host(dir.resolve("game"));
        MetrognomeClient client = (MetrognomeClient) host.entrypoints.get(0);

        host.key("M");
        for (Path song : List.of(bSong, aSong)) {
            host.type(song.toString());
            host.key("ENTER");
            // Only b-song is transposed before it is saved, so Play can be checked against its own
            // settings.
            if (song == bSong) host.button("+", false);
            host.button("Save", false);
        }
        host.button("Library", false);
        assertInstanceOf(MetrognomeLibraryScreen.class, host.mc.field_1755);
        // Rows come in save order until a sort replaces it.
        assertEquals(List.of("b-song", "a-song"), rows(host));
        // The library was reached from the settings menu with no instrument open, so Play is off.
        assertFalse(host.widget("Play").field_22763, "no instrument open");
        host.button("Name", false);
        assertEquals(List.of("a-song", "b-song"), rows(host));

        // back in the game at an instrument, the menu key reopens the library
        host.key("ESCAPE");
        host.instrument("Harp");
        host.key("M");
        assertInstanceOf(MetrognomeLibraryScreen.class, host.mc.field_1755);
        // The Name order stays in place when the library reopens, so the second Play button
        // belongs to b-song's row.
        class_339 playB = host.mc.field_1755.children().stream()
                .filter(w -> w.getMessage().getString().equals("Play")).toList().get(1);
        host.click(playB.getX() + 5, playB.getY() + 5, false);
        assertEquals(bSong.toString(), client.config().midiPath);
        assertEquals(1, client.config().transpose, "b-song's saved settings");
        // Play left for the instrument and started the run, so clicks go out within a second.
        host.run(1.0);
        assertTrue(client.running());
        assertFalse(host.packets.isEmpty());
    }
}
