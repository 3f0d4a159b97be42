package net.beldania.metrognome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.beldania.metrognome.config.LibraryEntry;
import net.beldania.metrognome.config.Limits;
import net.beldania.metrognome.config.MetrognomeConfig;
import net.beldania.metrognome.config.SongLibrary;
import net.beldania.metrognome.config.SongMemory;
import net.beldania.metrognome.midi.ConvertDiag;
import net.beldania.metrognome.midi.ConvertStats;
import net.beldania.metrognome.midi.FoldMode;
import net.beldania.metrognome.midi.Smf;
import net.beldania.metrognome.midi.SourceSummary;
import net.beldania.metrognome.midi.TrackMutes;
import net.beldania.metrognome.notes.Notes;
import net.beldania.metrognome.play.Audition;
import net.beldania.metrognome.play.InstrumentGui;
import net.beldania.metrognome.play.PlayController;
import net.beldania.metrognome.score.Score;
import net.beldania.metrognome.score.SourceTimeMap;
import net.beldania.metrognome.util.Fmt;
import net.beldania.metrognome.widget.CycleCell;
import net.beldania.metrognome.widget.DiagnosticsPanel;
import net.beldania.metrognome.widget.PercentSlider;
import net.beldania.metrognome.widget.StepperCell;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7919;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Settings menu: converts the selected source live with the current settings
 * and shows the resulting diagnostics below the controls. During a run the
 * settings are locked and the menu offers Resume and Stop.
 */
@Environment(EnvType.CLIENT)
public class MetrognomeScreen extends class_437 {
    /** Grid geometry. */
    private static final int COL_W = 150, COL_GAP = 8, ROW_H = 21, WIDGET_H = 20, STEP_W = 20;

    private static final int TAB_W = 52, TAB_H = 14;
    /** File row and the top of the settings grid. */
    private static final int BROWSE_W = 58, FILE_Y = 20, GRID_TOP = 44;

    /** Fold names in cycle order; note names for midiName. */
    private static final String[] FOLDS = {"none", "simple", "smart"};
    private static final String[] CHROMA = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Tooltip texts. */
    private static final String TIP_RUN = "Stop the run to change settings.";
    private static final String TIP_TXT = "A .txt plays exactly as written - convert the original .mid to change this.";
    private static final String TIP_TEMPO_UNKNOWN = "Convert a readable file first.";
    private static final String TIP_FIELD = "Path to a .mid, .midi or .txt track. Enter loads it. Settings are remembered per song.";
    private static final String TIP_ARROWS = "Previous/next file in this folder. Skips exports this screen saved.";
    private static final String TIP_BROWSE = "Pick a file with the system dialog.";
    private static final String TIP_FOLD = "Out-of-range notes: 'none' drops them, 'simple' shifts them to the nearest edge octave, 'smart' picks the octave that fits each phrase.";
    private static final String TIP_AUTOFIT = "Shift each voice by whole octaves to land the most notes on the 2-octave keyboard. The chosen shift per voice appears in the stats.";
    private static final String TIP_TRANSPOSE = "Semitones added to every note before folding. Shift-click steps an octave. Click the value to reset to 0.";
    private static final String TIP_TEMPO = "Playback speed. Steps of 5 BPM, shift for 25. Click the value to return to the file's own tempo (x1.00).";
    private static final String TIP_RESET_SONG = "Forget every remembered setting for this song and reconvert at the defaults. Global settings are untouched.";
    private static final String TIP_VOLUME = "Loudness of the local audition. Never affects what the server hears.";
    private static final String TIP_CONVERT = "Re-read the file from disk and convert with the current settings.";
    private static final String TIP_AUDITION = "Play the conversion through your own speakers. Nothing is sent to the server. Starts at the timeline start cursor when one is set.";
    private static final String TIP_HUSH = "Stop the local audition.";
    private static final String TIP_PLAY = "Return to the instrument and perform this for everyone nearby. Starts at the timeline start cursor when one is set.";
    static final String TIP_PLAY_DISABLED = "Open an instrument first: right-click it, then press M there.";
    private static final String TIP_SAVE_NEW = "Save this song and its current settings to the library - play it any time from there, no re-tuning.";
    private static final String TIP_SAVE_DRIFT = "The library copy was saved with different settings (or the file changed on disk) - Save updates it.";
    private static final String TIP_SAVED = "In the library with exactly these settings.";
    private static final String TIP_SAVE_HELD_NEWER = "The library file is from a newer version of the mod - it is kept untouched, so saving is off this session.";
    private static final String TIP_SAVE_HELD_READ = "The library file can't be read right now (something is holding it) - retrying about once a second. Saving is paused so nothing gets lost.";
    private static final String TIP_SAVE_CFG = "The config file on disk is invalid - saving now would pin guarded defaults, not your settings. Fix it or delete it, then press Convert.";
    private static final String TIP_LIBRARY = "Your saved songs - play a finished song with its saved settings, no tuning trip.";
    private static final String TIP_LIBRARY_RUN = "Stop the run to leave - this menu is the run's pause.";
    private static final String TIP_BACK = "Return to the game. Everything is already saved. (Esc does the same.)";
    private static final String TIP_RESUME = "Return to the instrument and continue the paused run.";
    private static final String TIP_STOP = "Abandon the run. Whatever already played, played.";

    private final MetrognomeClient client;
    private final MetrognomeConfig cfg;
    private final class_437 instrumentScreen;
    private final String instrumentName;
    private final boolean pausedBeforeMenu;
    /** Latched at init. While true, the settings widgets are disabled. */
    private boolean runLocked;

    private class_342 fileField;
    private class_4185 auditionButton;

    /** Relabel + re-enable every live widget from current state. */
    private final List<Runnable> updaters = new ArrayList<>();

    /** Last adopted path; the field reverts to it when a typed path is rejected. */
    private String lastGoodPath;

    /** Layout from init, reused by render for anything that positions painted text. */
    private int panelLeft, panelWidth, statsTop, statsBottom, actionsY;

    /** Diagnostics panel; its actions edit mutes, transpose and the start cursor. */
    private final DiagnosticsPanel diagPanel =
            new DiagnosticsPanel(new DiagnosticsPanel.Actions() {
                @Override
                public void toggleMute(int smfIndex) {
                    cfg.mutedTracks = TrackMutes.toggle(cfg.mutedTracks, smfIndex);
                    refresh();
                }
                @Override
                public void soloTrack(int smfIndex) {
                    // soloing the already-soloed track clears all mutes
                    cfg.mutedTracks = TrackMutes.isSolo(cfg.mutedTracks, smfIndex, noteTracks)
                            ? new ArrayList<>() : TrackMutes.soloSet(smfIndex, noteTracks);
                    refresh();
                }
                @Override
                public void nudgeTranspose(int semis) {
                    // Panel nudges go through the same clamp as the stepper, so transpose never
                    // leaves the Limits.TRANSPOSE range.
                    cfg.transpose = Limits.TRANSPOSE.clamp(
                            cfg.transpose + semis);
                    refresh();
                }
                @Override
                public void setCursor(double sourceSeconds) {
                    SourceTimeMap map = displayedMap();
                    if (map == null || map.size() == 0) {
                        return; // nothing to seat a cursor on
                    }
                    // The cursor snaps to a real onset so Audition and Play start on a note; a
                    // negative index means the click lies past the last onset.
                    int idx = map.firstIndexAtOrAfterSource(sourceSeconds);
                    if (idx < 0) {
                        // Example: with 40 onsets and a click after the last one, idx becomes 39
                        // and the cursor seats on that final onset.
                        idx = map.size() - 1; // past the last onset: snap to it
                    }
                    double snapped = map.sourceOnsetAt(idx);
                    client.setCursor(cfg.sourcePath(), snapped);
                    setStatus(class_124.field_1080, "start cursor at "
                            + Fmt.mmss(snapped / effScale())
                            + " - Audition and Play start there (right-click the timeline to clear)");
                    // seek whatever is live right now: a paused run, or an
                    // audition of the shown score
                    if (runLocked) {
                        PlayController pc = client.controller();
                        if (pc != null && pc.isRunning() && pc.isPaused()) {
                            pc.seek(idx);
                        }
                    } else {
                        Audition a = client.audition();
                        // The audition is seeked only when it plays the very score shown (same
                        // instance), because the index belongs to this preview's time map.
                        if (a != null && a.isPlaying() && preview != null
                                && a.score() == preview.score()) {
                            a.seek(idx);
                        }
                    }
                }
                @Override
                public void clearCursor() {
                    client.clearCursor();
                    setStatus(class_124.field_1080, "start cursor cleared");
                }
            });

    /**
     * Latest conversion (null when nothing converted). Audition, Play and Save
     * use this one snapshot so they match what the screen shows.
     */
    private PlayController.Preview preview;

    /** Cached view of {@link #preview}'s stats (null when preview is). */
    private ConvertStats stats;

    /** Source tempo for the speed slider (0 when unknown). */
    private double srcBpm;

    /** Folder position readout, cached because siblings() lists the directory. */
    private String filePos = "";

    /** Painted file readout's left edge — render clamps its width without walking the directory. */
    private int posClampLeft;
    private boolean lastAuditioning;

    /** Track summary of the selected MIDI, cached by path, size and mtime. */
    private SourceSummary source;
    private String sourceFor;
    private long sourceSize = -1, sourceMtime = -1;
    private int nTracks;
    /** Indices of the tracks that have notes (valid for the open file). */
    private List<Integer> noteTracks = List.of();
    private String status = "choose a .mid or .txt, then press Convert";
    private class_124 statusColour = class_124.field_1080;

    public MetrognomeScreen(MetrognomeClient client, boolean pausedBeforeMenu) {
        this(client, pausedBeforeMenu, InstrumentGui.find());
    }

    /**
     * When no instrument GUI is found, the instrument screen is null and the name blank, which
     * disables Play and routes leave() to a plain close.
     */
    private MetrognomeScreen(MetrognomeClient client, boolean pausedBeforeMenu,
                             InstrumentGui.Handle h) {
        // The currently open screen is taken as the instrument screen only when an instrument
        // handle was found.
        this(client, pausedBeforeMenu, h == null ? null : class_310.method_1551().field_1755,
                h == null ? "" : h.instrumentName());
    }

    public MetrognomeScreen(MetrognomeClient client, boolean pausedBeforeMenu,
                            class_437 instrumentScreen, String instrumentName) {
        super(class_2561.method_43470("Metrognome"));
        this.client = client;
        this.cfg = client.config();
        this.pausedBeforeMenu = pausedBeforeMenu;
        this.instrumentScreen = instrumentScreen;
        this.instrumentName = instrumentName;
        // Seeds the revert target so a rejected first edit snaps back to the configured path.
        this.lastGoodPath = sourcePath();
        // Outside a run the note surface is switched off while this menu is open; during a run it
        // is left to the run.
        if (!client.running()) {
            client.noteSurface(false);
        }
    }

    @Override
    protected void method_25426() {
        // init runs again on resize, so the updaters from the previous widget set are dropped
        // before new ones register.
        updaters.clear();
        // Latched once per init: a run started or stopped while the menu is open is only reflected
        // after the next rebuild.
        runLocked = client.running();
        // Stays null in run mode, where no Audition button is built, so render skips its relabel.
        auditionButton = null;

        // Column count follows screen width: 3 columns need 3*150+2*8 = 466 px plus margin, 2 need
        // 308 px.
        int cols = field_22789 >= 478 ? 3 : (field_22789 >= 320 ? 2 : 1);
        panelWidth = cols * COL_W + (cols - 1) * COL_GAP;
        // Centres the panel but keeps at least a 6 px margin when the grid is wider than the
        // screen.
        panelLeft = Math.max(6, (field_22789 - panelWidth) / 2);
        buildTabButtons();
        buildFileRow();
        int cells = buildSongGrid(cols);
        // Ceiling division: 6 cells in 3 columns give 2 rows, 6 cells in 4 columns would give 2 as
        // well.
        int rows = (cells + cols - 1) / cols;
        // The stats panel starts 6 px below the last grid row.
        statsTop = GRID_TOP + rows * ROW_H + 6;
        // The panel ends 4 px above the action row, which sits 46 px from the bottom.
        statsBottom = field_22790 - 46 - 4;
        diagPanel.setBounds(panelLeft, statsTop, panelWidth, statsBottom);
        actionsY = field_22790 - 46;
        buildActionRow();

        if (runLocked) {
            // During a run the file position is computed once, because siblings() lists the
            // directory and the path cannot change while locked.
            filePos = filePosText(); // during a run: cache once
            buildRunDiagnostics();
            relabel();
        } else if (preview == null) {
            // A fresh screen converts immediately so the menu opens showing real diagnostics.
            refresh();
        } else {
            // A resize with an existing preview reuses it; only the folder readout is recomputed.
            filePos = filePosText(); // rebuild without re-converting: same selected path
            relabel();
            buildDiagnostics();
        }
    }

    /** Right-aligned tabs across the menu: Library. */
    private void buildTabButtons() {
        int xLib = panelLeft + panelWidth - TAB_W;
        class_4185 library = class_4185.method_46430(
                class_2561.method_43470("Library"), b -> {
                    // The typed path is adopted before switching screens so leaving for the
                    // Library does not lose an edit.
                    commitFileForLeave();
                    class_310.method_1551().method_1507(new MetrognomeLibraryScreen(client,
                            instrumentScreen, instrumentName));
                })
                .method_46434(xLib, 2, TAB_W, TAB_H).method_46431();
        // The Library tab is disabled during a run, since this menu is the run's pause.
        library.field_22763 = !runLocked;
        library.method_47400(tip(runLocked ? TIP_LIBRARY_RUN : TIP_LIBRARY));
        method_37063(library);
    }

    /** The file row: arrows cycle the folder, the field is the source path. */
    private void buildFileRow() {
        final int y = FILE_Y;
        filePos = filePosText();
        // The readout width is reserved only when there is something to show; 10 px adds padding.
        int posW = filePos.isEmpty() ? 0 : field_22793.method_1727(filePos) + 10;
        // The field takes what is left after both arrows, two 3 px gaps, the readout and Browse,
        // but never less than 60 px.
        int fieldW = Math.max(60, panelWidth - STEP_W - 3 - 3 - STEP_W - posW - BROWSE_W);
        // On a rebuild the field keeps whatever was typed, including an uncommitted edit.
        String keep = fileField == null ? sourcePath() : fileField.method_1882();

        class_4185 prev = class_4185.method_46430(
                class_2561.method_43470("<"), b -> cycleFile(-1))
                .method_46434(panelLeft, y, STEP_W, WIDGET_H).method_46431();
        fileField = new class_342(field_22793, panelLeft + STEP_W + 3, y, fieldW, WIDGET_H,
                class_2561.method_43470("Source file"));
        // Raises the field's text limit so long absolute paths fit.
        fileField.method_1880(1000);
        fileField.method_1852(keep);
        class_4185 next = class_4185.method_46430(
                class_2561.method_43470(">"), b -> cycleFile(1))
                .method_46434(panelLeft + STEP_W + 3 + fieldW + 3, y, STEP_W, WIDGET_H).method_46431();
        class_4185 browse = class_4185.method_46430(
                class_2561.method_43470("Browse"), b -> browseForFile())
                .method_46434(panelLeft + panelWidth - BROWSE_W, y, BROWSE_W, WIDGET_H).method_46431();

        // left edge of the gap between ">" and "Browse" where the position is painted
        posClampLeft = panelLeft + STEP_W + 3 + fieldW + 3 + STEP_W + 4;
        method_37063(prev);
        method_37063(fileField);
        method_37063(next);
        method_37063(browse);
        updaters.add(() -> {
            boolean on = !runLocked;
            prev.field_22763 = on;
            next.field_22763 = on;
            browse.field_22763 = on;
            fileField.field_22763 = on;
            // Editability is switched together with active so a locked field cannot take typed
            // input.
            fileField.method_1888(on);
            class_7919 arrows = tip(runLocked ? TIP_RUN : TIP_ARROWS);
            prev.method_47400(arrows);
            next.method_47400(arrows);
            browse.method_47400(tip(runLocked ? TIP_RUN : TIP_BROWSE));
            fileField.method_47400(tip(runLocked ? TIP_RUN : TIP_FIELD));
        });
    }

    /** Song-tuning cells + audition volume. Returns cells used. */
    private int buildSongGrid(int cols) {
        int slot = 0;
        // Fold cycles through FOLDS; an unknown stored value restarts at "none" via cycleName.
        slot = cycleCell(cols, slot, this::foldMsg, d -> cfg.fold = cycleName(FOLDS, cfg.fold, d),
                this::convEnabled, convTip(TIP_FOLD), true);
        // the auto-fit label shows the chosen shifts once a conversion has them
        slot = cycleCell(cols, slot, this::autoFitMsg, d -> cfg.autoFit = !cfg.autoFit,
                this::convEnabled, convTip(TIP_AUTOFIT), true);
        // clicking the value resets transpose to its default
        slot = stepperCell(cols, slot, this::transposeMsg, this::adjustTranspose,
                () -> cfg.transpose = Limits.TRANSPOSE.def(), this::convEnabled, convTip(TIP_TRANSPOSE));
        // tempo: enabled once the source tempo is known
        slot = stepperCell(cols, slot, this::tempoMsg, this::adjustTempo,
                () -> cfg.tempoScale = Limits.TEMPO_SCALE_DEFAULT,
                () -> !runLocked && srcBpm > 0, this::tempoTip);

        // volume: saved directly, no reconvert
        {
            int x = panelLeft + (slot % cols) * (COL_W + COL_GAP);
            int y = GRID_TOP + (slot / cols) * ROW_H;
            PercentSlider volume =
                    new PercentSlider(
                            x, y, COL_W, WIDGET_H, "Audition volume", cfg.auditionVolume,
                            v -> cfg.auditionVolume = v, client::saveConfig);
            method_37063(volume);
            updaters.add(() -> {
                volume.field_22763 = !runLocked;
                volume.method_47400(tip(runLocked ? TIP_RUN : TIP_VOLUME));
            });
        }
        slot++;

        // forget this song's remembered settings
        {
            int x = panelLeft + (slot % cols) * (COL_W + COL_GAP);
            int y = GRID_TOP + (slot / cols) * ROW_H;
            class_4185 reset = class_4185.method_46430(
                    class_2561.method_43470("Reset song")
                            .method_27692(class_124.field_1061),
                    b -> doResetSong())
                    .method_46434(x, y, COL_W, WIDGET_H).method_46431();
            method_37063(reset);
            updaters.add(() -> {
                reset.field_22763 = !runLocked;
                reset.method_47400(tip(runLocked ? TIP_RUN : TIP_RESET_SONG));
            });
        }
        return slot + 1;
    }

    /** A settings cycle cell. Reconvert cells re-convert; others relabel + save. */
    private int cycleCell(int cols, int slot, Supplier<class_2561> label,
                          IntConsumer step, Supplier<Boolean> enabled,
                          Supplier<class_7919> tooltip, boolean reconvert) {
        int x = panelLeft + (slot % cols) * (COL_W + COL_GAP);
        int y = GRID_TOP + (slot / cols) * ROW_H;
        // Reconverting cells refresh, which also saves; non-reconverting cells only relabel and
        // save.
        IntConsumer act = reconvert
                ? d -> { step.accept(d); refresh(); }
                : d -> { step.accept(d); relabel(); client.saveConfig(); };
        CycleCell c =
                new CycleCell(x, y, COL_W, WIDGET_H, label.get(), act);
        method_37063(c);
        updaters.add(() -> {
            // Label, enabled state and tooltip are suppliers so each relabel reflects the current
            // config and lock state.
            c.method_25355(label.get());
            c.field_22763 = enabled.get();
            c.method_47400(tooltip.get());
        });
        return slot + 1;
    }

    /** A stepper cell; stepping or resetting the value reconverts. */
    private int stepperCell(int cols, int slot, Supplier<class_2561> label,
                            IntConsumer adjust, Runnable reset,
                            Supplier<Boolean> enabled,
                            Supplier<class_7919> tooltip) {
        int x = panelLeft + (slot % cols) * (COL_W + COL_GAP);
        int y = GRID_TOP + (slot / cols) * ROW_H;
        StepperCell s =
                new StepperCell(x, y, COL_W, WIDGET_H, label.get(),
                        d -> { adjust.accept(d); refresh(); }, () -> { reset.run(); refresh(); });
        for (class_4185 w : s.widgets()) {
            method_37063(w);
        }
        updaters.add(() -> {
            s.setMessage(label.get());
            s.setActive(enabled.get());
            s.setTooltip(tooltip.get());
        });
        return slot + 1;
    }

    /** Re-label and re-enable every live widget from current state. */
    private void relabel() {
        for (Runnable r : updaters) {
            r.run();
        }
    }

    /** Inputs that need a re-convert: off while running or for a .txt source. */
    private boolean convEnabled() {
        // A .txt plays as written, so conversion settings have no effect on it.
        return !runLocked && !txtSource();
    }

    /** Inputs that only relabel (global bookkeeping): off only while a run owns the session. */
    private boolean freeEnabled() {
        return !runLocked;
    }

    /** True while the selected source is a .txt track. */
    private boolean txtSource() {
        return isTxt(sourcePath());
    }

    static class_7919 tip(String s) {
        return class_7919.method_47407(class_2561.method_43470(s));
    }

    private Supplier<class_7919> convTip(String normal) {
        // The run lock takes precedence over the .txt notice.
        return () -> tip(runLocked ? TIP_RUN : txtSource() ? TIP_TXT : normal);
    }

    private Supplier<class_7919> freeTip(String normal) {
        return () -> tip(runLocked ? TIP_RUN : normal);
    }

    private class_7919 tempoTip() {
        if (runLocked) {
            return tip(TIP_RUN);
        }
        if (srcBpm <= 0) {
            return tip(TIP_TEMPO_UNKNOWN);
        }
        // Exact comparison is intended: reset sets exactly 1.0, and only that state counts as the
        // file's own tempo.
        String state = cfg.tempoScale == 1.0 ? " Playing the file's own tempo."
                : " Source " + f0(srcBpm) + " BPM.";
        return tip(TIP_TEMPO + state);
    }

    private int mutedNoteTrackCount() {
        int n = 0;
        // Counts only muted tracks that have notes, so stale mutes on empty tracks are not
        // reported.
        for (int t : noteTracks) {
            if (cfg.mutedTracks.contains(t)) {
                n++;
            }
        }
        return n;
    }

    private class_2561 foldMsg() {
        return class_2561.method_43470("Fold: " + cfg.fold.toLowerCase(Locale.ROOT));
    }

    private class_2561 transposeMsg() {
        return class_2561.method_43470("Transpose " + (cfg.transpose >= 0 ? "+" : "") + cfg.transpose);
    }

    private class_2561 autoFitMsg() {
        // The shifts are listed only when at least one voice moved; otherwise the plain ON/off
        // label shows.
        if (cfg.autoFit && stats != null && stats.autoShifts.stream().anyMatch(s -> s != 0)) {
            StringBuilder sb = new StringBuilder("Auto-fit: ");
            int n = 0;
            for (int s : stats.autoShifts) {
                if (n > 0) {
                    sb.append('/');
                }
                // At most four shifts are shown; the fifth position becomes an ellipsis and the
                // loop stops.
                if (++n > 4) {
                    sb.append('\u2026');
                    break;
                }
                // Shifts are stored in semitones; integer division gives whole octaves, e.g. -24
                // shows as -2.
                int oct = s / 12;
                sb.append(oct >= 0 ? "+" : "").append(oct);
            }
            return class_2561.method_43470(sb.toString());
        }
        return class_2561.method_43470("Auto-fit: " + (cfg.autoFit ? "ON" : "off"));
    }

    private class_2561 tempoMsg() {
        if (srcBpm <= 0) {
            return class_2561.method_43470("Tempo -- BPM");
        }
        double bpm = cfg.tempoScale * srcBpm;
        // Exact 1.0 labels the source tempo; any other factor shows the multiplier, e.g. 120 BPM
        // at x1.25 reads "Tempo 150 BPM (x1.25)".
        return cfg.tempoScale == 1.0
                ? class_2561.method_43470("Tempo " + f0(bpm) + " BPM (source)")
                : class_2561.method_43470("Tempo " + f0(bpm) + " BPM (x" + Fmt.fixed(cfg.tempoScale, 2) + ")");
    }

    private void adjustTranspose(int d) {
        // Shift-click uses the big step; the result is clamped to the transpose range.
        cfg.transpose = Limits.TRANSPOSE.clamp(cfg.transpose + d * step(Limits.TRANSPOSE));
    }

    /** Steps the tempo in BPM, clamped to the allowed range. */
    private void adjustTempo(int d) {
        if (srcBpm <= 0) {
            return;
        }
        // Steps are in real BPM: at source 100 and x1.20, one step up gives 125 BPM and a factor
        // of 1.25.
        double cur = cfg.tempoScale * srcBpm;
        double stepBpm = shiftHeld() ? Limits.TEMPO_BIG_STEP_BPM : Limits.TEMPO_STEP_BPM;
        double bpm = Limits.clampTempoBpm(cur + d * stepBpm);
        // The BPM and the resulting factor are both clamped, so the factor stays in range even for
        // extreme source tempos.
        cfg.tempoScale = Limits.clampTempoScale(bpm / srcBpm);
    }

    private static int step(Limits.IntLimit l) {
        return shiftHeld() ? l.bigStep() : l.step();
    }

    /**
     * The one place a new path is adopted: a .txt goes to trackPath, anything
     * else to midiPath (clearing trackPath). Per-song memory is then reconciled
     * via {@link SongMemory} and the config saved.
     */
    private void adoptPath(String p) {
        // A .txt path replaces only trackPath and leaves midiPath; a MIDI path clears trackPath so
        // sourcePath() resolves to the MIDI.
        if (isTxt(p)) {
            cfg.trackPath = p;
        } else {
            cfg.midiPath = p;
            cfg.trackPath = "";
        }
        lastGoodPath = p;
        // Reconcile runs after the path change so the remembered settings of the new song are
        // loaded.
        SongMemory.reconcile(cfg);
        // a new song invalidates the start cursor
        client.clearCursor();
        client.saveConfig();
    }

    /** Commit the typed path (Enter or click-away). Bad paths get a status, not a wipe. */
    private void commitFileFromField() {
        if (fileField == null || runLocked) {
            return;
        }
        // Backslashes become forward slashes and whitespace is trimmed, so Windows paths compare
        // equal to stored ones.
        String typed = fileField.method_1882().replace('\\', '/').trim();
        // An unchanged path returns early to avoid a needless reconvert on every click-away.
        if (typed.equals(lastGoodPath)) {
            return;
        }
        if (typed.isBlank()) {
            // A blank field reverts to the last good path instead of clearing the selection.
            fileField.method_1852(lastGoodPath);
            return;
        }
        if (exists(typed)) {
            fileField.method_1852(typed);
            adoptPath(typed);
            refresh();
        } else {
            // A missing path leaves the typed text in the field and the current selection
            // untouched.
            setStatus(class_124.field_1061, "not found: " + typed
                    + " - check the path, or click Browse");
        }
    }

    /** Convert/Audition/Play: take the typed path if it exists, it changes the conversion. */
    private boolean commitFileOnAction() {
        if (fileField == null || runLocked) {
            return false;
        }
        String typed = fileField.method_1882().replace('\\', '/').trim();
        // Returns true only when a new path was adopted, telling callers to refresh before acting.
        if (typed.equals(lastGoodPath)) {
            return false;
        }
        if (exists(typed)) {
            fileField.method_1852(typed);
            adoptPath(typed);
            return true;
        }
        // The field is reset so the action runs on the path that is actually converted.
        fileField.method_1852(lastGoodPath); // don't convert out of a dead field
        return false;
    }

    /** Leaving the screen: adopt existing paths quietly, keep a broken edit in the field. */
    private void commitFileForLeave() {
        if (fileField != null && !runLocked) {
            String typed = fileField.method_1882().replace('\\', '/').trim();
            // A broken edit is neither adopted nor reverted; it stays in the field for the next
            // visit.
            if (!typed.equals(lastGoodPath) && exists(typed)) {
                adoptPath(typed); // leaving is not discarding
            }
        }
        // Saves even when nothing was adopted, so settings are persisted on every leave.
        client.saveConfig();
    }

    private static boolean exists(String p) {
        try {
            // Only regular files count; an invalid path string throws from Path.of and counts as
            // missing.
            return !p.isBlank() && Files.isRegularFile(Path.of(p));
        } catch (Exception e) {
            return false;
        }
    }

    /** Re-convert from disk with the current settings; the screen shows the truth. */
    private void refresh() {
        // The source summary is read first so the track rows and mutes line up with the selected
        // song.
        readSource(sourcePath()); // the panel + tracks list follow the SELECTED song
        try {
            preview = client.preview();
            stats = preview == null ? null : preview.stats();
            srcBpm = preview == null ? 0 : preview.sourceBpm();
            if (preview == null) {
                setStatus(class_124.field_1061, "conversion returned nothing");
            } else if (!preview.ok()) {
                setStatus(class_124.field_1061, preview.summary());
            } else {
                setStatus(class_124.field_1080, preview.summary());
            }
        } catch (Exception e) {
            preview = null;
            stats = null;
            srcBpm = 0;
            setStatus(class_124.field_1061, "conversion failed: " + e.getMessage());
            MetrognomeClient.LOGGER.warn("[Metrognome] conversion failed while editing settings", e);
        }
        // The source cache is dropped for a null preview or any failure except MUTED; an all-muted
        // conversion keeps it so the track rows stay available for un-muting without a re-parse.
        if (preview == null || (!preview.ok() && preview.kind() != PlayController.Preview.Kind.MUTED)) {
            // a failed conversion drops the source cache; an all-muted one keeps
            // it, so un-muting needs no re-parse
            sourceFor = null;
        }
        // an invalid config on disk keeps its warning after every refresh
        if (cfg.loadFailed) {
            setStatus(class_124.field_1061,
                    "config file on disk is invalid - fix it or delete it, then press Convert");
        }
        // Every refresh persists the settings that produced it.
        client.saveConfig();
        filePos = filePosText();
        relabel();
        buildDiagnostics();
    }

    /** Convert press: explicit rescue path for a broken config (re-read before convert). */
    private void doConvert() {
        if (cfg.loadFailed) {
            // Only a Convert press re-reads a broken config; on success the field is reset to the
            // freshly loaded path so a later commit does not adopt a stale typed path.
            cfg.copyFrom(MetrognomeConfig.load());
            if (!cfg.loadFailed) {
                // lastGoodPath must follow the reloaded config, or commitFileOnAction would treat
                // the reloaded path as a new typed edit.
                this.lastGoodPath = sourcePath();
                if (fileField != null) {
                    fileField.method_1852(lastGoodPath);
                }
            }
        }
        // Runs after the config reload so a typed path is adopted into the repaired config, not
        // overwritten by it.
        commitFileOnAction();
        // Forcing sourceFor to null makes readSource re-parse even when size and mtime look
        // unchanged, so Convert always reads the disk.
        sourceFor = null; // explicit press re-reads the file even when stat says unchanged
        refresh();
    }

    private void doAudition() {
        // A newly adopted path reconverts first, so the audition plays what the screen shows.
        if (commitFileOnAction()) {
            refresh();
        }
        Audition a = client.audition();
        if (a == null) {
            return;
        }
        // The same button stops a playing audition, so a second press never starts one.
        if (a.isPlaying()) {
            client.stopAudition();
            setStatus(class_124.field_1080, "audition stopped");
        } else if (preview != null && preview.ok() && preview.score() != null) {
            double cur = client.cursorFor(cfg.sourcePath());
            // A NaN cursor means none is set for this song.
            if (!Double.isNaN(cur) && preview.timeMap() != null) {
                int idx = preview.timeMap().firstIndexAtOrAfterSource(cur);
                // A cursor after the last onset, e.g. after muting tracks, has nothing to play;
                // the audition is refused instead of starting at the end.
                if (idx < 0) {
                    setStatus(class_124.field_1061, "nothing to audition at or after "
                            + Fmt.mmss(cur / effScale())
                            + " - right-click the timeline to clear the start cursor, or un-mute a track");
                    return;
                }
                a.startFrom(preview.score(), client.auditionTimbre(instrumentName), idx);
                setStatus(class_124.field_1080, "auditioning locally from "
                        + Fmt.mmss(preview.timeMap().sourceOnsetAt(idx) / effScale())
                        + " - nothing is sent to the server");
            } else {
                a.start(preview.score(), client.auditionTimbre(instrumentName));
                setStatus(class_124.field_1080, "auditioning locally - nothing is sent to the server");
            }
        } else {
            setStatus(class_124.field_1061,
                    "nothing to audition - " + (preview == null ? "press Convert first" : preview.summary()));
        }
    }

    private void doPlay() {
        if (commitFileOnAction()) {
            refresh();
        }
        if (preview != null && preview.ok() && preview.score() != null) {
            // a seated cursor past the last sounding onset has nothing to play
            double cur = client.cursorFor(cfg.sourcePath());
            // Checked before leaving the screen so the player gets the error here, not an empty
            // run.
            if (!Double.isNaN(cur) && preview.timeMap() != null
                    && preview.timeMap().firstIndexAtOrAfterSource(cur) < 0) {
                setStatus(class_124.field_1061, "nothing to play at or after "
                        + Fmt.mmss(cur / effScale())
                        + " - right-click the timeline to clear the start cursor, or un-mute a track");
                return;
            }
            // The screen is left first so the run starts with the instrument open.
            leave();
            client.startRun();
        } else {
            setStatus(class_124.field_1061,
                    "nothing to play - " + (preview == null ? "press Convert first" : preview.summary()));
        }
    }

    /** Saves the current song and its settings to the library. */
    private void doSave() {
        if (commitFileOnAction()) {
            refresh();
        }
        // a library that can't be read, or is from a newer version, is never written
        if (SongLibrary.loadFailed()) {
            setStatus(class_124.field_1061, SongLibrary.newerVersion()
                    ? "library file is from a newer version of the mod - nothing saves this session"
                    : "library file can't be read right now - it will retry; try Save again in a moment");
            return;
        }
        // No capture from an invalid config: an entry built from those settings
        // must never reach disk.
        if (cfg.loadFailed) {
            setStatus(class_124.field_1061,
                    "config file on disk is invalid - fix it or delete it, then press Convert");
            return;
        }
        if (preview != null && preview.ok() && preview.score() != null) {
            // Looked up before put so the status can say whether this updated an existing entry.
            boolean update = SongLibrary.find(
                    SongLibrary.key(sourcePath())) != null;
            LibraryEntry entry;
            try {
                entry = LibraryEntry.capture(cfg,
                        PlayController.endSeconds(preview.score()),
                        stats == null ? null : stats.inWindowPct(),
                        preview.score().strikes().size());
            } catch (Exception e) {
                // a failed capture is reported below instead of thrown
                entry = null;
                MetrognomeClient.LOGGER.warn("[Metrognome] finalize failed", e);
            }
            if (entry == null) {
                setStatus(class_124.field_1061, "file unreadable - nothing to pin; is it still at "
                        + sourcePath() + "?");
                return;
            }
            SongLibrary.put(entry);
            setStatus(class_124.field_1060, update
                    ? "library entry updated - the saved settings now match these"
                    : "saved " + entry.title + " to the library");
            // Relabel switches the Save button to "Saved" now that the entry matches.
            relabel();
            return;
        }
        setStatus(class_124.field_1061,
                "nothing to save - " + (preview == null ? "press Convert first" : preview.summary()));
    }

    /** Sets the Save button's label, state and tooltip from the library and config state. */
    private void relabelSave(class_4185 save) {
        // checked in order: unreadable library, invalid config, then match or drift
        if (SongLibrary.loadFailed()) {
            save.method_25355(class_2561.method_43470("Save"));
            save.field_22763 = false;
            save.method_47400(tip(SongLibrary
                    .newerVersion() ? TIP_SAVE_HELD_NEWER : TIP_SAVE_HELD_READ));
            return;
        }
        // Invalid config outranks the drift tooltip: saving is off until the file is fixed.
        if (cfg.loadFailed) {
            save.method_25355(class_2561.method_43470("Save"));
            save.field_22763 = false;
            save.method_47400(tip(TIP_SAVE_CFG));
            return;
        }
        LibraryEntry e = sourcePath().isBlank() ? null
                : SongLibrary.find(SongLibrary.key(sourcePath()));
        if (e == null) {
            save.method_25355(class_2561.method_43470("Save"));
            save.field_22763 = true;
            save.method_47400(tip(TIP_SAVE_NEW));
        } else if (e.settingsMatch(cfg)
                && e.sourceState() == LibraryEntry.SourceState.MATCHES) {
            save.method_25355(class_2561.method_43470("Saved"));
            save.field_22763 = false; // no change, nothing to save
            save.method_47400(tip(TIP_SAVED));
        } else {
            save.method_25355(class_2561.method_43470("Save*"));
            save.field_22763 = true; // drifted: a click updates the entry
            save.method_47400(tip(TIP_SAVE_DRIFT));
        }
    }

    /** Forgets this song's remembered settings and reconverts at the defaults. */
    private void doResetSong() {
        // Clearing the cursor before refresh keeps it from outliving the defaults.
        SongMemory.resetSong(cfg);
        // the old start cursor may not fit the defaults
        client.clearCursor();
        refresh();
        // only report success when the reset converted cleanly
        if (preview != null && preview.ok() && !cfg.loadFailed) {
            setStatus(class_124.field_1060, "song settings reset to defaults");
        }
    }

    /** Flip to the next/previous startable file in the current folder, wrapping. */
    private void cycleFile(int dir) {
        if (runLocked) {
            return;
        }
        if (commitFileOnAction()) {
            refresh();
        }
        List<String> files = siblings();
        if (files.isEmpty()) {
            setStatus(class_124.field_1054, "no .mid or .txt files beside the current one");
            return;
        }
        String cur = sourcePath();
        int i = -1;
        for (int k = 0; k < files.size(); k++) {
            if (files.get(k).equalsIgnoreCase(cur)) {
                i = k;
                break;
            }
        }
        // When the current file is not in the listing, forward starts at the first file and back
        // at the last; otherwise floorMod wraps, e.g. index 0 back in 5 files gives 4.
        int nxt = i < 0 ? (dir > 0 ? 0 : files.size() - 1) : Math.floorMod(i + dir, files.size());
        String p = files.get(nxt);
        fileField.method_1852(p);
        adoptPath(p);
        refresh();
    }

    /**
     * Native file dialog on a background thread (tinyfd blocks; running it on
     * the render thread freezes the game). The selection returns through
     * execute() and the same commit path as a typed one; typing a path stays
     * the fallback.
     */
    private void browseForFile() {
        // With no selection the dialog opens in the game directory; the trailing slash makes it
        // start inside that folder.
        final String start = sourcePath().isBlank()
                ? FabricLoader.getInstance().getGameDir().toString().replace("\\", "/") + "/"
                : sourcePath();
        // The dialog runs on its own thread because it blocks until the user answers.
        new Thread(() -> {
            String path;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The filter strings live on the MemoryStack and are only valid inside this try
                // block, which also covers the dialog call.
                PointerBuffer filters = stack.mallocPointer(3);
                filters.put(stack.UTF8("*.mid")).put(stack.UTF8("*.midi")).put(stack.UTF8("*.txt"));
                filters.flip();
                CharSequence sel = TinyFileDialogs.tinyfd_openFileDialog(
                        "Select a MIDI or track file", start, filters,
                        "MIDI and track files (mid, midi, txt)", false);
                path = sel == null ? null : sel.toString();
            } catch (Throwable t) {
                // a native load or dialog failure is logged; the menu stays live
                MetrognomeClient.LOGGER.warn("[Metrognome] file dialog failed; type the path instead", t);
                // Status updates go back to the client thread and only apply while this screen is
                // still open.
                class_310.method_1551().execute(() -> {
                    if (class_310.method_1551().field_1755 == this) {
                        setStatus(class_124.field_1061, "file dialog failed - type the path instead");
                    }
                });
                return;
            }
            if (path != null) {
                String p = path.replace("\\", "/");
                class_310.method_1551().execute(() -> {
                    // A selection is dropped if the menu was closed or a run began while the
                    // dialog was open.
                    if (class_310.method_1551().field_1755 != this
                            || client.running()) {
                        return; // the menu moved on while the dialog was open
                    }
                    fileField.method_1852(p);
                    // The chosen path goes through the same commit as a typed one, including the
                    // existence check.
                    commitFileFromField();
                });
            }
        }, "metrognome-filechooser").start();
    }

    private void buildActionRow() {
        final int y = actionsY;
        if (runLocked) {
            // during a run only Resume and Stop
            int w = (panelWidth - 4) / 2;
            method_37063(class_4185.method_46430(
                    class_2561.method_43470("Resume"), b -> {
                        leave();
                        // Resume only resumes a paused run; leave() may already have resumed a
                        // pause the menu imposed.
                        if (client.isPaused()) {
                            client.resumeRun();
                        }
                    }).method_46434(panelLeft, y, w, WIDGET_H)
                    .method_46436(tip(TIP_RESUME)).method_46431());
            method_37063(class_4185.method_46430(
                    class_2561.method_43470("Stop"), b -> {
                        // The run is cancelled before leaving so leave() does not resume it.
                        client.cancelRun();
                        leave();
                    }).method_46434(panelLeft + w + 4, y, panelWidth - w - 4, WIDGET_H)
                    .method_46436(tip(TIP_STOP)).method_46431());
            return;
        }
        // Five buttons with four 4 px gaps; integer division may leave a remainder.
        int w = (panelWidth - 4 * 4) / 5;
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Convert"), b -> doConvert())
                .method_46434(panelLeft, y, w, WIDGET_H).method_46436(tip(TIP_CONVERT)).method_46431());
        // The label tracks the real state: audition can end on its own, so
        // render() keeps it current.
        boolean auditioning = client.audition() != null && client.audition().isPlaying();
        // Stored so render only relabels the button when the audition state actually changes.
        lastAuditioning = auditioning;
        auditionButton = class_4185.method_46430(
                class_2561.method_43470(auditioning ? "Hush" : "Audition"),
                b -> doAudition()).method_46434(panelLeft + w + 4, y, w, WIDGET_H)
                .method_46436(tip(auditioning ? TIP_HUSH : TIP_AUDITION)).method_46431();
        method_37063(auditionButton);
        class_4185 play = class_4185.method_46430(
                class_2561.method_43470("Play"), b -> doPlay())
                .method_46434(panelLeft + 2 * (w + 4), y, w, WIDGET_H).method_46431();
        // no instrument screen, no Play
        play.field_22763 = instrumentScreen != null;
        play.method_47400(tip(play.field_22763 ? TIP_PLAY : TIP_PLAY_DISABLED));
        method_37063(play);
        class_4185 save = class_4185.method_46430(
                class_2561.method_43470("Save"), b -> doSave())
                .method_46434(panelLeft + 3 * (w + 4), y, w, WIDGET_H).method_46431();
        method_37063(save);
        // The Save button's state depends on the library and config, so it is refreshed with every
        // relabel.
        updaters.add(() -> relabelSave(save));
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"), b -> leave())
                // the last column absorbs the flooring remainder so the row ends flush
                .method_46434(panelLeft + 4 * (w + 4), y, panelWidth - 4 * (w + 4), WIDGET_H)
                .method_46436(tip(TIP_BACK))
                .method_46431());
    }

    /**
     * Close the menu, back to the instrument when its screen is still open.
     * A pause the menu imposed is undone; a pause from before the menu stays.
     */
    private void leave() {
        commitFileForLeave();
        // Computed before the screen switch; a pause already present when the menu opened is kept.
        boolean resumeAfter = client.running() && client.isPaused() && !pausedBeforeMenu;
        if (!returnToInstrument(instrumentScreen)) {
            super.method_25419();
        }
        // Resumes after the screen switch so the run continues with the instrument visible.
        if (resumeAfter) {
            client.resumeRun();
        }
    }

    /**
     * Back to the instrument screen; false, and nothing changed, when there is none to go back to.
     */
    static boolean returnToInstrument(class_437 instrumentScreen) {
        class_310 mc = class_310.method_1551();
        // only return to the instrument while its container is still the player's open one
        if (instrumentScreen instanceof class_465<?> hs
                && (mc.field_1724 != null && hs.method_17577() == mc.field_1724.field_7512)) {
            mc.method_1507(instrumentScreen); // back to the open instrument
            return true;
        }
        return false;
    }

    @Override
    public void method_25419() {
        // Esc follows the same path as Back, committing the path and restoring the pause state.
        leave();
    }

    /** Enter in the focused field commits the path. */
    @Override
    public boolean method_25404(class_11908 input) {
        if (fileField != null && fileField.field_22763 && fileField.method_25370()
                && (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER)) {
            commitFileFromField();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // clicking away from the focused field commits its path
        if (fileField != null && fileField.method_25370()
                && !fileField.method_25405(click.comp_4798(), click.comp_4799())) {
            commitFileFromField();
        }
        if (diagPanel.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245())) {
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (diagPanel.mouseScrolled(mouseX, mouseY, vertical)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /** Feeds the panel from the current preview. */
    private void buildDiagnostics() {
        if (preview == null) {
            diagPanel.setText(List.of(line("no conversion yet", class_124.field_1080)));
            return;
        }
        if (!preview.ok()) {
            // everything muted: show the track rows so one can be un-muted
            if (preview.kind() == PlayController.Preview.Kind.MUTED
                    && source != null) {
                // With every track muted the panel still lists track rows, so a track can be
                // un-muted.
                diagPanel.setRowsFailure(
                        List.of(line(preview.summary(), class_124.field_1061),
                                line("Left-click a track row below to un-mute it, or right-click one to solo it.", class_124.field_1080)),
                        source, Set.copyOf(cfg.mutedTracks), cfg.transpose, cfg.autoFit,
                        Notes.DEFAULT_MIDI_BASE, !runLocked);
                return;
            }
            List<DiagnosticsPanel.Line> lines = new ArrayList<>();
            lines.add(line(preview.summary(), class_124.field_1061));
            switch (preview.kind()) {
                case EMPTY -> lines.add(line(
                        "Try a different fold mode, base or transpose.", class_124.field_1080));
                case PATH -> lines.add(line("Check the path, or click Browse.",
                        class_124.field_1080));
                case MUTED -> lines.add(line("Press Convert to re-read the file, then un-mute a track in its rows.",
                        class_124.field_1080));
                default -> { }
            }
            diagPanel.setText(lines);
            return;
        }
        if (stats != null && preview.diag() != null) {
            feedPanel(stats, preview.diag(), source, preview.score(), !runLocked);
            return;
        }
        diagPanel.setText(List.of(
                line(preview.summary(), class_124.field_1068),
                line("Timing: " + timingText(preview.score(), null), class_124.field_1068)));
    }

    /** During a run: diagnostics from the running controller, not interactive. */
    private void buildRunDiagnostics() {
        PlayController pc = client.controller();
        Score sc = pc == null ? null : pc.score();
        if (sc == null) {
            diagPanel.setText(List.of(line("no run data", class_124.field_1080)));
            return;
        }
        ConvertStats st = pc.stats();
        ConvertDiag d = pc.diag();
        if (st == null || d == null) {
            // no stats or diag: summary lines only
            diagPanel.setText(List.of(
                    line("playing " + sc.name() + " - " + sc.strikes().size() + " strikes",
                            class_124.field_1068),
                    line("Timing: " + timingText(sc, st), class_124.field_1068)));
            return;
        }
        // the cached source is only used when it belongs to the selected song
        SourceSummary src = sourcePath().equals(sourceFor) ? source : null;
        // Run diagnostics are never interactive: mutes and transpose cannot change mid-run.
        feedPanel(st, d, src, sc, false);
    }

    /** Feed the panel with stats, diagnostics and the verdict lines. */
    private void feedPanel(ConvertStats st,
            ConvertDiag d,
            SourceSummary src,
            Score sc, boolean interactive) {
        diagPanel.setData(st, d, src, verdictSegments(st), verdictHover(sc, st, d),
                cfg.transpose, Set.copyOf(cfg.mutedTracks), cfg.autoFit,
                FoldMode.SIMPLE.label().equals(cfg.fold),
                cfg.tempoScale, interactive);
    }

    /** Short verdict: coverage, folded/dropped shares and an optional tip. */
    private List<DiagnosticsPanel.Line> verdictSegments(
            ConvertStats st) {
        List<DiagnosticsPanel.Line> segs =
                new ArrayList<>(3);
        double cov = st.inWindowPct();
        // Coverage colours: 85% and above is good, 65 to 85% a warning, below 65% bad.
        class_124 covColour = cov >= 85 ? class_124.field_1060
                : (cov >= 65 ? class_124.field_1054 : class_124.field_1061);
        segs.add(line("Coverage " + f0(cov) + "%", covColour));
        segs.add(line("  " + f0(st.foldedPct()) + "% folded  " + f0(st.droppedPct()) + "% dropped",
                class_124.field_1068));
        DiagnosticsPanel.Line tip = verdictTip(st);
        if (tip != null) {
            segs.add(new DiagnosticsPanel.Line("  - " + tip.text(),
                    tip.color()));
        }
        return segs;
    }

    /** One suggested fix for the current conversion, or null. */
    private DiagnosticsPanel.Line verdictTip(
            ConvertStats st) {
        int drops = st.droppedLow + st.droppedHigh;
        // With fold "none", dropped notes are the first thing to fix, ahead of coverage.
        if (drops > 0 && FoldMode.NONE.label().equals(cfg.fold)) {
            return line("Fold: smart would rescue " + drops, class_124.field_1060);
        }
        double cov = st.inWindowPct();
        // Low coverage suggests Auto-fit first, then transpose once Auto-fit is on.
        if (cov < 65 && !cfg.autoFit) {
            return line("turn Auto-fit on", class_124.field_1060);
        }
        if (cov < 65) {
            return line("step Transpose toward the band", class_124.field_1060);
        }
        return null;
    }

    /** Detailed hover lines behind the verdict. */
    private List<DiagnosticsPanel.Line> verdictHover(
            Score sc,
            ConvertStats st,
            ConvertDiag d) {
        List<DiagnosticsPanel.Line> rows = new ArrayList<>(10);
        double cov = st.inWindowPct();
        class_124 covColour = cov >= 85 ? class_124.field_1060
                : (cov >= 65 ? class_124.field_1054 : class_124.field_1061);
        rows.add(line("Coverage: " + f0(cov) + "% in-octave, " + f0(st.foldedPct())
                + "% folded, " + f0(st.droppedPct()) + "% dropped", covColour));
        rows.add(line("Timing: " + timingText(sc, st), class_124.field_1068));
        rows.add(line("Range: " + f1(st.spanSemitones / 12.0) + " oct span",
                class_124.field_1068));
        // A span above 24 semitones cannot fit the two-octave keyboard.
        if (st.spanSemitones > 24) {
            rows.add(line("  wider than the instrument's 2 octaves - notes will be folded",
                    class_124.field_1061));
        }
        rows.add(line("Notes: " + st.kept + " kept of " + st.rawNotes + " (collapsed "
                + st.collapsed + ", folded " + st.folded + ", dropped " + (st.droppedLow + st.droppedHigh)
                + ")", class_124.field_1068));
        rows.add(line("Voicing: " + st.voices + (st.voices == 1 ? " voice" : " voices")
                + " from " + st.sourceTracks + " note track" + (st.sourceTracks == 1 ? "" : "s"),
                class_124.field_1068));
        int mutedCount = mutedNoteTrackCount();
        if (mutedCount > 0) {
            rows.add(line("Muted: " + mutedCount + " of " + noteTracks.size() + " tracks",
                    class_124.field_1080));
        }
        if (st.autoShifts.stream().anyMatch(s -> s != 0)) {
            StringBuilder sb = new StringBuilder();
            for (int s : st.autoShifts) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                int oct = s / 12;
                sb.append(oct >= 0 ? "+" : "").append(oct);
            }
            rows.add(line("Auto-fit: " + sb + " oct per voice",
                    class_124.field_1068));
        }
        if (st.chordsEmitted > 0) {
            rows.add(line("Shift chords: " + st.chordsEmitted
                            + " triads struck in one click - lossy, the members wrap into one octave",
                    class_124.field_1054));
        }
        rows.add(line("Source: " + f1(st.sourceBpm) + " BPM", class_124.field_1080));
        DiagnosticsPanel.Line tip = verdictTip(st);
        if (tip != null) {
            rows.add(new DiagnosticsPanel.Line(
                    "- " + tip.text(), tip.color()));
        }
        return rows;
    }

    /** Duration and tempo line, tagged with the speed factor. */
    private String timingText(Score sc,
                              ConvertStats st) {
        // The score's tempo wins; without a score the stats' source tempo is used, else 0.
        double bpm = sc != null ? sc.tempoBpm() : (st == null ? 0.0 : st.sourceBpm);
        double secs = sc == null ? 0.0 : sc.durationSeconds();
        String tag;
        if (cfg.tempoScale == 1.0) {
            tag = " (source)";
        } else {
            // The source tempo falls back to the stats when the slider value is unknown.
            double src = srcBpm > 0 ? srcBpm : (st != null ? st.sourceBpm : 0.0);
            tag = " (x" + Fmt.fixed(cfg.tempoScale, 2)
                    + (src > 0 ? ", source " + f1(src) : "") + ")";
        }
        return f1(secs) + " s at " + f1(bpm) + " BPM" + tag;
    }

    /** A panel line in the formatting colour; white when the colour has no RGB value. */
    private static DiagnosticsPanel.Line line(
            String text, class_124 colour) {
        Integer c = colour.method_532();
        // Formatting codes without a colour get plain white.
        return new DiagnosticsPanel.Line(text, c == null ? 0xFFFFFF : c);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_51439(field_22793, class_2561.method_43470("Metrognome")
                .method_27692(class_124.field_1075), panelLeft, 4, 0xFFFFFFFF, true);

        // Sync the button label to the real state: audition also ends on its own.
        boolean aud = client.audition() != null && client.audition().isPlaying();
        // Auditions end on their own, so the label is compared against the live state each frame.
        if (auditionButton != null && aud != lastAuditioning) {
            lastAuditioning = aud;
            auditionButton.method_25355(class_2561.method_43470(aud ? "Hush" : "Audition"));
            auditionButton.method_47400(tip(aud ? TIP_HUSH : TIP_AUDITION));
        }

        // folder position as a right-aligned readout left of Browse, clamped to the gap
        if (!filePos.isEmpty()) {
            int right = panelLeft + panelWidth - BROWSE_W - 4;
            // The readout is trimmed to fit between the ">" arrow and Browse; on narrow screens it
            // may be trimmed to nothing.
            String pos = field_22793.method_27523(filePos, Math.max(0, right - posClampLeft));
            int w = field_22793.method_1727(pos);
            ctx.method_51439(field_22793, class_2561.method_43470(pos)
                    .method_27692(class_124.field_1080), Math.max(posClampLeft, right - w), FILE_Y + 6, 0xFFA0A0A0, false);
        }

        // separator above the panel
        ctx.method_25294(panelLeft, statsTop - 3, panelLeft + panelWidth, statsTop - 2, 0x40FFFFFF);
        // the seated start cursor, and whether it lies past the end of the shown timeline
        double cursorSrc = client.cursorFor(cfg.sourcePath());
        boolean cursorDead = false;
        if (!Double.isNaN(cursorSrc)) {
            SourceTimeMap map = displayedMap();
            // A cursor past the last onset of the shown timeline is drawn as dead.
            cursorDead = map != null && map.firstIndexAtOrAfterSource(cursorSrc) < 0;
        }
        diagPanel.render(ctx, field_22793, mouseX, mouseY, playheadSourceSeconds(), cursorSrc, cursorDead);

        ctx.method_51439(field_22793, statusLine(), panelLeft, field_22790 - 14, -1, false);
    }

    /**
     * The playhead in SOURCE seconds, for the timeline: the live run, or an
     * audition of the shown song; -1 when nothing shown is playing.
     */
    private double playheadSourceSeconds() {
        if (client.running()) {
            PlayController pc = client.controller();
            if (pc == null || pc.timeMap() == null) {
                return -1;
            }
            PlayController.State st = pc.state();
            // Only a playing or finishing run has a meaningful playhead; paused or idle shows
            // none.
            if (st != PlayController.State.PLAYING
                    && st != PlayController.State.FINISHING) {
                return -1;
            }
            return pc.timeMap().sourceAt(pc.elapsedSeconds());
        }
        Audition a = client.audition();
        if (a != null && a.isPlaying()) {
            // only an audition of the shown song maps onto this timeline
            if (preview == null || a.score() != preview.score() || preview.timeMap() == null) {
                return -1;
            }
            return preview.timeMap().sourceAt(a.elapsedSeconds());
        }
        return -1;
    }

    /** The timeline the panel draws: the live run's, or the selected song's. */
    private SourceTimeMap displayedMap() {
        if (runLocked) {
            PlayController pc = client.controller();
            return pc == null ? null : pc.timeMap();
        }
        return preview == null ? null : preview.timeMap();
    }

    /** The song's speed for cursor arithmetic; a non-positive scale counts as 1. */
    private double effScale() {
        // Guards the divisions that turn source seconds into played time.
        return cfg.tempoScale > 0 ? cfg.tempoScale : 1.0;
    }

    private class_2561 statusLine() {
        PlayController pc = client.controller();
        // Run status takes precedence, then a playing audition, then the stored status.
        if (pc != null && client.running()) {
            String s = pc.status() + "   " + pc.position() + "/" + pc.runTotal() + " (" + pc.progress() + "%)";
            return class_2561.method_43470(field_22793.method_27523(s, panelWidth))
                    .method_27692(class_124.field_1068);
        }
        Audition a = client.audition();
        if (a != null && a.isPlaying()) {
            return class_2561.method_43470("auditioning locally... " + a.progress() + "%")
                    .method_27692(class_124.field_1080);
        }
        return class_2561.method_43470(field_22793.method_27523(status, panelWidth)).method_27692(statusColour);
    }

    private void setStatus(class_124 colour, String text) {
        this.statusColour = colour;
        this.status = text;
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game from pausing while this menu is open, so a run can keep
        // its own pause state.
        return false;
    }

    // ---------------- helpers ----------------

    static String cycleName(String[] opts, String cur, int dir) {
        for (int i = 0; i < opts.length; i++) {
            if (opts[i].equalsIgnoreCase(cur)) {
                return opts[Math.floorMod(i + dir, opts.length)];
            }
        }
        // An unknown current value falls back to the first option.
        return opts[0];
    }

    /** The effective source path for the current kind. */
    private String sourcePath() {
        return cfg.sourcePath();
    }

    /**
     * Parse the selected MIDI's track summary, cached by (path, size, mtime).
     * Blank and .txt paths carry no source. A failed parse is not cached.
     */
    private void readSource(String path) {
        if (path.isBlank() || isTxt(path)) {
            // Blank and .txt paths are cached by path alone, since there is nothing to stat;
            // repeated refreshes of the same .txt skip the reset.
            if (path.equals(sourceFor)) {
                return;
            }
            sourceFor = path;
            source = null;
            nTracks = 0;
            noteTracks = List.of();
            return;
        }
        long size = -1, mtime = -1;
        try {
            BasicFileAttributes at = Files.readAttributes(
                    Path.of(path), BasicFileAttributes.class);
            size = at.size();
            mtime = at.lastModifiedTime().toMillis();
        } catch (Exception ignore) {
            // unreadable: size stays -1, and -1-sized entries are never cached
        }
        // Reuse the cached summary only when the stat succeeded and path, size and mtime all
        // match; an unreadable file (size -1) always re-parses, so a file that comes back is
        // picked up on the next refresh.
        if (size >= 0 && path.equals(sourceFor) && size == sourceSize && mtime == sourceMtime) {
            return;
        }
        sourceFor = path;
        sourceSize = size;
        sourceMtime = mtime;
        source = null;
        nTracks = 0;
        noteTracks = List.of();
        try {
            source = SourceSummary
                    .of(Smf.parse(Files.readAllBytes(
                            Path.of(path))));
            // Track counts and note tracks are only set after a full parse, so a failure leaves
            // them empty.
            nTracks = source.tracks.size();
            List<Integer> nt = new ArrayList<>();
            for (SourceSummary.TrackSummary t : source.tracks) {
                if (t.noteCount() > 0) {
                    nt.add(t.index());
                }
            }
            noteTracks = List.copyOf(nt);
        } catch (Exception e) {
            source = null;
            nTracks = 0;
            // Clearing sourceFor here makes the next refresh retry the parse instead of treating
            // the failed path as cached.
            sourceFor = null; // not cached: retried on the next refresh
        }
    }

    /**
     * Startable files (.mid/.midi/.txt) beside the selected one, sorted
     * case-insensitively. A .txt is skipped when it is a *.metrognome.txt export
     * or shares its stem with a MIDI file in the folder.
     */
    private List<String> siblings() {
        try {
            // A path without a parent, such as a blank one, has no folder to list.
            Path dir = Path.of(sourcePath()).getParent();
            if (dir == null) {
                return List.of();
            }
            List<String> all;
            try (Stream<Path> s = Files.list(dir)) {
                all = s.filter(p -> Files.isRegularFile(p))
                        .map(Path::toString).map(p -> p.replace("\\", "/"))
                        .filter(MetrognomeScreen::isSourceFile)
                        .sorted(String.CASE_INSENSITIVE_ORDER).toList();
            }
            Set<String> midStems = new HashSet<>();
            for (String f : all) {
                String l = f.toLowerCase(Locale.ROOT);
                if (l.endsWith(".mid") || l.endsWith(".midi")) {
                    midStems.add(stemOf(l));
                }
            }
            List<String> out = new ArrayList<>(all.size());
            for (String f : all) {
                String l = f.toLowerCase(Locale.ROOT);
                // A .txt is skipped as an export when it is named *.metrognome.txt or shares its
                // stem with a MIDI file, e.g. song.txt beside song.mid.
                if (l.endsWith(".txt") && (l.endsWith(".metrognome.txt") || midStems.contains(stemOf(l)))) {
                    continue; // exports are skipped
                }
                out.add(f);
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** "i/total" for the selected file's position in its folder, or "" outside one. */
    private String filePosText() {
        List<String> files = siblings();
        if (files.isEmpty()) {
            return "";
        }
        String cur = sourcePath();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).equalsIgnoreCase(cur)) {
                return (i + 1) + "/" + files.size();
            }
        }
        // "-" marks a selected file missing from its folder's listing, such as a .txt hidden as an
        // export.
        return "-/" + files.size(); // selected file is not in its own folder listing
    }

    private static boolean isSourceFile(String p) {
        String l = p.toLowerCase(Locale.ROOT);
        return l.endsWith(".mid") || l.endsWith(".midi") || l.endsWith(".txt");
    }

    private static boolean isTxt(String p) {
        return p.toLowerCase(Locale.ROOT).endsWith(".txt");
    }

    /** Lowercase path without its last extension. */
    private static String stemOf(String lowerPath) {
        int dot = lowerPath.lastIndexOf('.');
        int slash = lowerPath.lastIndexOf('/');
        // A dot before the last slash belongs to a folder name, so such paths have no extension to
        // strip.
        return dot > slash ? lowerPath.substring(0, dot) : lowerPath;
    }

    /** LWJGL key codes: left and right shift. */
    private static boolean shiftHeld() {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) {
            return false;
        }
        return class_3675.method_15987(mc.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(mc.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static String midiName(int midi) {
        // MIDI numbering with octave -1 at note 0, e.g. 60 gives C4; floorMod and floorDiv keep
        // negative input in range.
        return CHROMA[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
    }

    private static String f0(double v) {
        return Fmt.f0(v);
    }

    /** One decimal. */
    private static String f1(double v) {
        return Fmt.f1(v);
    }
}
