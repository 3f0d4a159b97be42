/*
 * Tests how `SongMemory.reconcile` swaps per-song settings in and out of the working config when
 * `midiPath` changes. A broken memory file that can't be moved aside is kept. The first song ever
 * seen keeps the working settings, and a new song starts from the defaults. Going back to a song
 * restores what it had. `resetSong` puts back the defaults and forgets the song.
 */
package net.beldania.metrognome.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongMemoryTest {

    @Test
    void eachSongKeepsItsOwnSettings(@TempDir Path gameDir) throws Exception {
        System.setProperty("fabric.gameDir", gameDir.toString());
        MetrognomeConfig cfg = new MetrognomeConfig();
        cfg.midiPath = "/songs/a.mid";
        cfg.transpose = 5;
        Path mem = gameDir.resolve("config/metrognome-songs.json");
        // A directory at the .bad path blocks renaming the broken file.
        Files.createDirectories(gameDir.resolve("config/metrognome-songs.json.bad/in-the-way"));
        Files.writeString(mem, "{ broken");
        SongMemory.reconcile(cfg);
        assertEquals("{ broken", Files.readString(mem), "an invalid file that can't be moved aside is kept");
        Files.delete(mem);

        // With no memory file the current song "a" adopts transpose 5.
        SongMemory.reconcile(cfg);
        assertEquals(5, cfg.transpose, "the first song ever seen keeps the working settings");

        cfg.midiPath = "/songs/b.mid";
        // Switching to "b" stores a's settings and gives b the defaults, transpose 0; the edits
        // that follow belong to b.
        SongMemory.reconcile(cfg);
        assertEquals(0, cfg.transpose, "a new song starts from the defaults");
        cfg.transpose = -3;
        cfg.mutedTracks = List.of(2);
        cfg.fold = "none";

        cfg.midiPath = "/songs/a.mid";
        // Back on "a", its stored transpose 5 and empty mute list replace b's edits.
        SongMemory.reconcile(cfg);
        assertEquals(5, cfg.transpose);
        assertEquals(List.of(), cfg.mutedTracks);

        cfg.trackPath = "";
        cfg.midiPath = "/songs/b.mid";
        // Switching to "b" again brings back -3, track 2 muted and fold "none".
        SongMemory.reconcile(cfg);
        assertEquals(-3, cfg.transpose);
        assertEquals(List.of(2), cfg.mutedTracks);
        assertEquals("none", cfg.fold);

        // `resetSong` puts the defaults back and drops b's entry, so `peek` returns null.
        SongMemory.resetSong(cfg);
        assertEquals(0, cfg.transpose);
        assertEquals(null, SongMemory.peek(SongMemory.key("/songs/b.mid")));
    }
}
