/*
 * Builds one game folder and two songs in a shared temp directory, starts a single Host over them,
 * and drives the mod as a player would: keys, typing, clicks, the wheel and simulated time. The
 * tests run in their @Order and share the static host, client and files, so each one inherits the
 * config, cursor and library that earlier ones leave behind. Before each test the run and audition
 * are stopped, the screen is closed and the captured packets, sounds and chat are emptied.
 */
package net.beldania.metrognome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import net.beldania.metrognome.config.MetrognomeConfig;
import net.beldania.metrognome.notes.Notes;
import net.beldania.metrognome.play.PlayController;
import net.beldania.metrognome.score.Strike;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1109;
import net.minecraft.class_1713;
import net.minecraft.class_2813;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;

/** What a player does with the mod, each driven through the host as a player would, on files made here. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    @TempDir
    static Path dir;
    static Host host;
    static MetrognomeClient client;
    static Path game, tune, chords, configFile;
    /**
     * Read right after the host starts, before any test touches the config, so Order 1 can compare
     * it with the defaults.
     */
    static String configAtStart;

    @BeforeAll
    static void start() throws Exception {
        game = dir.resolve("game");
        Files.createDirectories(game.resolve("metrognome-cache"));
        // Planted before the host starts so Order 1 can check that loading empties the cache
        // folder.
        Files.writeString(game.resolve("metrognome-cache/left-over.tmp"), "x");
        Path songs = Files.createDirectories(dir.resolve("songs"));
        // a melody, a beat a note at 120 BPM, over a bass two octaves down
        TestMidi m = new TestMidi(500_000);
        m.melody(m.track("Melody"), 60, 62, 64, 65, 67, 69, 71, 72);
        int bass = m.track("Bass");
        // Pitches 36, 38, 40 and 42, each starting at i * 960 ticks and lasting 960 ticks.
        for (int i = 0; i < 4; i++) m.note(bass, 36 + 2 * i, i * 960L, 960);
        tune = m.write(songs.resolve("tune.mid"));
        // Four chord tokens between bars, so the song makes 4 strikes (Order 5) and four slot
        // clicks (Order 8).
        chords = Files.writeString(songs.resolve("chords.txt"), "@tempo 120\nC:maj q | G q | A:aug q | F#+ q\n");

        host = new Host(game);
        // The first entrypoint the host loaded is the mod's client.
        client = (MetrognomeClient) host.entrypoints.get(0);
        configFile = game.resolve("config/metrognome.json");
        configAtStart = Files.readString(configFile);
    }

    @BeforeEach
    void backToTheGame() {
        // Stopping the run and audition first keeps a test's playback from carrying into the next
        // one's packets and sounds.
        client.cancelRun();
        client.stopAudition();
        host.mc.method_1507(null);
        host.packets.clear();
        host.sounds.clear();
        host.chat.clear();
    }

    /** Open the panel with the menu key and load a file by its path. */
    private static void select(Path song) {
        // The menu key must open the settings menu; typing a path and pressing Enter loads it.
        host.key("M");
        assertInstanceOf(MetrognomeScreen.class, host.mc.field_1755);
        host.type(song.toString());
        host.key("ENTER");
    }

    private static String status() {
        // the status line sits 14 px above the bottom of the 360 px screen
        return host.drawn().stream().filter(t -> t.y() == 346).findFirst().orElseThrow().text();
    }

    @Test
    @Order(1)
    void loadRegistersTheKeysWritesDefaultsAndEmptiesTheCache() throws Exception {
        // The four bindings must be registered in this exact order.
        List<String> keys = KeyBindingHelper.REGISTERED.stream().map(class_304::translationKey).toList();
        assertEquals(List.of("key.metrognome.play", "key.metrognome.pause", "key.metrognome.audition",
                "key.metrognome.gui"), keys);
        JsonObject lang = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/assets/metrognome/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Each binding needs a translation, and its category must translate to "Metrognome".
        for (class_304 k : KeyBindingHelper.REGISTERED) {
            assertTrue(lang.has(k.translationKey()));
            assertEquals("Metrognome", lang.get("key.category." + k.category().id().namespace() + "."
                    + k.category().id().path()).getAsString());
        }
        // The file written at start must be byte for byte the pretty-printed default config.
        assertEquals(new GsonBuilder().setPrettyPrinting().create().toJson(new MetrognomeConfig()), configAtStart);
        assertFalse(Files.exists(game.resolve("metrognome-cache/left-over.tmp")));
    }

    @Test
    @Order(2)
    void theMenuKeyOpensThePanelOnTheConfiguredSong() throws Exception {
        // A config holding only midiPath; the menu key must open the panel already converted on
        // that song.
        Files.writeString(configFile, "{\"midiPath\": \"" + tune + "\"}");
        host.key("M");
        assertInstanceOf(MetrognomeScreen.class, host.mc.field_1755);
        // the bass's low C, shifted two octaves, doubles the melody's first note: 11 strikes
        assertTrue(status().startsWith("tune: 11 strikes, 120 BPM"), status());
    }

    @Test
    @Order(3)
    void aMissingPathIsRefusedAndTheArrowsStepThroughTheFolder() {
        select(tune);
        host.type(dir.resolve("songs/nope.mid").toString());
        host.key("ENTER");
        // A missing path is refused in red and the loaded song stays as it was.
        assertTrue(status().startsWith("not found: "), status());
        assertEquals(0xFF5555, host.text("not found").color());
        assertEquals(tune.toString(), client.config().sourcePath());

        // The folder holds only chords.txt and tune.mid here, since many.mid is written in Order
        // 6, so one step either way lands on the other file.
        host.button(">", false);
        assertEquals(chords.toString(), client.config().sourcePath(), "the folder wraps round");
        host.button("<", false);
        assertEquals(tune.toString(), client.config().sourcePath());
    }

    @Test
    @Order(4)
    void settingsReconvertSaveAndAreRememberedPerSong() throws Exception {
        select(tune);
        String before = status();
        // Auto-fit starts on, so this click turns it off.
        host.button("Auto-fit", false);
        assertFalse(client.config().autoFit);
        assertNotEquals(before, status(), "the bass now folds: a setting reconverts");
        host.button("+", false);
        assertEquals(1, client.config().transpose);
        // Holding Shift makes + step by 12, so 1 becomes 13.
        host.hold("LEFT_SHIFT");
        host.button("+", false);
        host.release("LEFT_SHIFT");
        assertEquals(13, client.config().transpose);
        // Fold with the second flag set, the right button as at the track rows, steps it to
        // "simple".
        host.button("Fold", true);
        assertEquals("simple", client.config().fold);
        class_339 tempo = host.widget("Tempo 120 BPM");
        // A click 13 px past the Tempo widget's right edge, at mid height, raises 120 BPM to 125.
        host.click(tempo.getX() + tempo.getWidth() + 13, tempo.getY() + 10, false);
        assertNotNull(host.widget("Tempo 125 BPM"));
        class_339 volume = host.widget("Audition volume");
        // A click at the middle of the slider's inner track, inset 4 px on each side, sets 50%.
        host.click(volume.getX() + 4 + (volume.getWidth() - 8) / 2, volume.getY() + 10, false);
        assertNotNull(host.widget("Audition volume 50%"));
        // Reading the file again shows the changes were written at once; 125 BPM over 120 gives
        // the tempo scale.
        MetrognomeConfig saved = MetrognomeConfig.load();
        assertEquals(13, saved.transpose);
        assertEquals(125.0 / 120, saved.tempoScale, 1e-9);
        assertEquals(0.5, saved.auditionVolume, 1e-9);

        // Loading the other song and coming back shows that transpose and fold are kept per song.
        host.type(chords.toString());
        host.key("ENTER");
        assertEquals(0, client.config().transpose, "another song has its own settings");
        host.type(tune.toString());
        host.key("ENTER");
        assertEquals(13, client.config().transpose);
        assertEquals("simple", client.config().fold);

        host.button("Transpose", false);
        assertEquals(0, client.config().transpose, "clicking the value resets it");
        host.button("Reset song", false);
        assertEquals("smart", client.config().fold);
        assertEquals(1.0, client.config().tempoScale);
    }

    @Test
    @Order(5)
    void aTrackFilePlaysAsWrittenWithTheConversionCellsOff() {
        // A track file loads with its conversion cells off, each explaining why in its tooltip.
        select(chords);
        assertTrue(status().startsWith("chords: 4 strikes"), status());
        for (String cell : List.of("Fold", "Auto-fit", "Transpose")) {
            class_339 w = host.widget(cell);
            assertFalse(w.field_22763, cell);
            assertTrue(w.getTooltip().content().getString().startsWith("A .txt plays exactly as written"));
        }
    }

    @Test
    @Order(6)
    void theDiagnosticsPanelTakesClicksAndTheWheel() throws Exception {
        select(tune);
        class_332.Drawn verdict = host.text("Coverage ");
        // A click on the verdict text also hovers it, which brings up its detail.
        host.click(verdict.x() + 2, verdict.y() + 2, false);
        assertNotNull(host.text("Coverage: "), "hovering the verdict shows its detail");
        assertNotNull(host.text("F#3"), "the register map is labelled with the window");

        class_332.Drawn start = host.text("0:00");
        // x 320 is the middle of the timeline; the cursor snaps to the onset at 2 s, and a right
        // click clears it to NaN.
        host.click(320, start.y(), false);
        double cursor = client.cursorFor(tune.toString());
        assertEquals(2.0, cursor, 1e-9, "half way along 3.5 s snaps to the onset at 2 s");
        host.click(320, start.y(), true);
        assertTrue(Double.isNaN(client.cursorFor(tune.toString())));

        class_332.Drawn melody = host.text("1 · Melody");
        // Left click mutes track 1; right click solos it, which mutes track 2; a second right
        // click unmutes all.
        host.click(melody.x(), melody.y() + 2, false);
        assertEquals(List.of(1), client.config().mutedTracks);
        host.click(melody.x(), melody.y() + 2, true);
        assertEquals(List.of(2), client.config().mutedTracks, "right click solos");
        host.click(melody.x(), melody.y() + 2, true);
        assertEquals(List.of(), client.config().mutedTracks, "soloing the solo un-mutes all");

        TestMidi many = new TestMidi(500_000);
        // Twenty one-note tracks give more rows than the panel shows, so the wheel has room to
        // scroll.
        for (int t = 0; t < 20; t++) many.melody(many.track("part"), 60 + t);
        host.type(many.write(dir.resolve("songs/many.mid")).toString());
        host.key("ENTER");
        int y = host.text("1 · part").y();
        host.scroll(320, 250, -1);
        class_332.Drawn after = host.text("1 · part");
        // The row may have scrolled out of view altogether.
        assertTrue(after == null || after.y() < y, "the rows scrolled up");
        // Reloading tune leaves the configured song where the later tests expect it.
        host.type(tune.toString());
        host.key("ENTER");
    }

    @Test
    @Order(7)
    void auditionSoundsTheConversionFromTheCursorUntilHushed() {
        select(tune);
        host.key("ESCAPE");
        // Audition needs an open instrument GUI; Bell sets the note block sound checked below.
        host.instrument("Bell");
        client.setCursor(tune.toString(), 2.0);
        host.key("U");
        host.run(0.3);
        assertNotNull(host.text("audition "), "the HUD shows the progress");
        PlayController.Preview p = client.preview();
        // The first sound must be the first strike at or after the 2 s cursor, at its pitch and
        // the configured volume.
        Strike first = p.score().strikes().get(p.timeMap().firstIndexAtOrAfterSource(2.0));
        class_1109 sound = host.sounds.get(0);
        assertEquals("minecraft:block.note_block.bell", sound.id().toString());
        assertEquals(Notes.pitchMultiplier(first.idx()), sound.pitch());
        assertEquals((float) client.config().auditionVolume, sound.volume());

        // U again hushes: another 0.6 s adds no sounds.
        host.key("U");
        int heard = host.sounds.size();
        host.run(0.6);
        assertEquals(heard, host.sounds.size(), "hushed");
        // Clearing the cursor keeps later runs from starting at 2 s.
        client.clearCursor();
    }

    @Test
    @Order(8)
    void playClicksTheTilesOnTimeAndAnswersPauseCancelAndDisconnect() {
        select(chords);
        host.key("ESCAPE");
        // Without an instrument GUI open, Play only reports the failure in chat.
        host.key("B");
        assertTrue(host.chat.get(0).contains("failed: no instrument GUI open"), host.chat.toString());

        host.instrument("Harp");
        host.key("B");
        // Steps 0.1 s at a time, 10 s at most, until the run's second chat line arrives.
        for (int i = 0; i < 100 && host.chat.size() < 2; i++) host.run(0.1); // until the run's last chat line
        // One packet per chord, at its slot, with the window action and mouse button each click
        // uses.
        assertEquals(List.of(Notes.rawSlot("C"), Notes.rawSlot("G"), Notes.rawSlot("A"), Notes.rawSlot("F#+")),
                host.packets.stream().map(c -> (int) c.slot()).toList());
        assertEquals(List.of(class_1713.field_7794, class_1713.field_7790, class_1713.field_7794, class_1713.field_7790),
                host.packets.stream().map(class_2813::action).toList());
        assertEquals(List.of(0, 0, 1, 0), host.packets.stream().map(c -> (int) c.button()).toList());
        assertEquals(2, host.chat.size());
        assertTrue(host.chat.get(1).startsWith("[Metrognome] done - 4 strikes in "), host.chat.toString());

        host.packets.clear();
        host.key("B");
        host.run(0.5);
        // H pauses; no packets go out for a second, then the menu's Resume continues and B stops
        // the run.
        host.key("H");
        int sent = host.packets.size();
        assertTrue(host.text("Metrognome [PAUSED").text().contains("H to resume"));
        host.run(1.0);
        assertEquals(sent, host.packets.size(), "nothing is sent while paused");
        host.key("M");
        assertNotNull(host.widget("Resume"));
        host.button("Resume", false);
        host.run(0.6);
        assertTrue(host.packets.size() > sent);
        host.key("B");
        assertTrue(host.chat.get(host.chat.size() - 1).startsWith("[Metrognome] stopped at "), host.chat.toString());

        host.key("B");
        host.run(0.5);
        // Disconnecting mid-run must fail it; join then brings the host back for the next test.
        host.disconnect();
        assertEquals("failed: disconnected", client.controller().status());
        host.join();
    }

    @Test
    @Order(9)
    void saveStoresTheSongAndTheButtonFollowsTheSettings() throws Exception {
        select(tune);
        // Saving greys the button out as "Saved" and writes the song's path into the library file.
        host.button("Save", false);
        assertFalse(host.widget("Saved").field_22763);
        assertTrue(Files.readString(game.resolve("config/metrognome-library.json")).contains(tune.toString()));
        // Any change from the saved settings re-enables it as "Save*"; undoing the change makes it
        // "Saved" again.
        host.button("+", false);
        assertTrue(host.widget("Save*").field_22763, "drifted from the saved settings");
        host.button("-", false);
        assertNotNull(host.widget("Saved"));
    }
}
