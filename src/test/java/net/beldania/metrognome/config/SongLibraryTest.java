/*
 * Tests the song library file: refusing a newer version, moving a broken file aside and reading an
 * older layout, and keeping a broken file it can't move. Also covers ordering by hand and by sort.
 * `resetForTests` points the library at a fresh temp dir before each test. The library loads on
 * first access, so a test can write the file first and then touch the library.
 */
package net.beldania.metrognome.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongLibraryTest {
    @TempDir
    Path configDir;

    @BeforeEach
    void freshLibrary() {
        // Each test gets an empty library rooted in its own temp dir.
        SongLibrary.resetForTests(configDir);
    }

    /**
     * The path comes from the title, so `key("/songs/b.mid")` finds the entry put as "b";
     * `savedAt` goes into `finalizedAt`, which SAVED order sorts on.
     */
    private static void put(String title, double seconds, long savedAt) {
        LibraryEntry e = new LibraryEntry();
        e.path = "/songs/" + title + ".mid";
        e.title = title;
        e.durationSeconds = seconds;
        e.finalizedAt = savedAt;
        e.settings = SongSettings.defaults();
        SongLibrary.put(e);
    }

    private static List<String> titles() {
        return SongLibrary.entries().stream().map(e -> e.title).toList();
    }

    @Test
    void aNewerFileIsLeftUntouchedAndRefusesChanges() throws Exception {
        // Version 2 is newer than the library understands, so it reports both flags, ignores `put`
        // and leaves the file byte for byte.
        String newer = "{\"version\": 2, \"entries\": [], \"shelves\": []}";
        Files.writeString(configDir.resolve("metrognome-library.json"), newer);

        assertTrue(SongLibrary.loadFailed());
        assertTrue(SongLibrary.newerVersion());
        put("a", 1, 1);
        assertTrue(SongLibrary.entries().isEmpty());
        assertEquals(newer, Files.readString(configDir.resolve("metrognome-library.json")));
    }

    @Test
    void anUnreadableFileIsMovedAsideAndAnOlderOneIsRead() throws Exception {
        Files.writeString(configDir.resolve("metrognome-library.json"), "{ broken");
        // A broken file that can be renamed to .bad doesn't count as a failed load; the library
        // starts empty.
        assertFalse(SongLibrary.loadFailed());
        assertTrue(Files.exists(configDir.resolve("metrognome-library.json.bad")));

        SongLibrary.resetForTests(configDir);
        // In the file "C:\\m\\x.mid" is valid JSON; the title comes from the file name, "x", and
        // transpose 200 clamps to 48. The entry without settings is not kept, so the size is 1.
        Files.writeString(configDir.resolve("metrognome-library.json"), "{\"entries\": [{\"path\": \"C:\\\\m\\\\x.mid\","
                + " \"settings\": {\"transpose\": 200}}, {\"path\": \"/no/settings.mid\"}]}");
        LibraryEntry e = SongLibrary.entries().get(0);
        assertEquals(1, SongLibrary.entries().size());
        assertEquals("x", e.title);
        assertEquals(48, e.settings.transpose);
    }

    @Test
    void anUnreadableFileThatCannotBeMovedAsideIsNeverOverwritten() throws Exception {
        // A directory already at the .bad path stops the move, so the load fails and `put` must
        // not write.
        Files.createDirectories(configDir.resolve("metrognome-library.json.bad/in-the-way"));
        Files.writeString(configDir.resolve("metrognome-library.json"), "{ broken");

        assertTrue(SongLibrary.loadFailed());
        put("a", 1, 1);
        assertEquals("{ broken", Files.readString(configDir.resolve("metrognome-library.json")));
    }

    @Test
    void moveClampsAndArrangeSorts() {
        put("b", 30, 100);
        put("a", 90, 300);
        put("c", 10, 200);

        // Order starts as put: b, a, c. Position 99 clamps to the end, giving a, c, b.
        assertTrue(SongLibrary.move(SongLibrary.key("/songs/b.mid"), 99));
        assertEquals(List.of("a", "c", "b"), titles());
        // -5 clamps to position 0, where "a" already is, so nothing moves and `move` returns
        // false.
        assertFalse(SongLibrary.move(SongLibrary.key("/songs/a.mid"), -5), "already first");
        assertFalse(SongLibrary.move("no such key", 0));

        // LENGTH sorts by duration ascending: c 10, b 30, a 90. SAVED sorts newest first: a 300, c
        // 200, b 100.
        assertTrue(SongLibrary.arrange(SongLibrary.Order.LENGTH));
        assertEquals(List.of("c", "b", "a"), titles());
        assertTrue(SongLibrary.arrange(SongLibrary.Order.SAVED));
        assertEquals(List.of("a", "c", "b"), titles());
        assertTrue(SongLibrary.arrange(SongLibrary.Order.NAME));
        assertEquals(List.of("a", "b", "c"), titles());
        // `arrange` returns false when the order wouldn't change.
        assertFalse(SongLibrary.arrange(SongLibrary.Order.NAME), "already sorted: nothing written");

        put("b", 45, 400); // a re-save keeps its place
        assertEquals(List.of("a", "b", "c"), titles());
        SongLibrary.remove(SongLibrary.key("/songs/b.mid"));
        assertEquals(List.of("a", "c"), titles());
    }
}
