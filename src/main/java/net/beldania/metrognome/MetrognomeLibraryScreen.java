package net.beldania.metrognome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static net.beldania.metrognome.MetrognomeScreen.tip;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.config.LibraryEntry;
import net.beldania.metrognome.config.MetrognomeConfig;
import net.beldania.metrognome.config.SongLibrary;
import net.beldania.metrognome.play.InstrumentGui;
import net.beldania.metrognome.util.Fmt;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Song library: the saved songs in their stored order, each with its length, coverage and
 * strikes. Play performs a song with its saved settings, Open takes it to the settings menu, and
 * the list can be reordered, sorted and pruned.
 */
@Environment(EnvType.CLIENT)
public class MetrognomeLibraryScreen extends class_437 {
    /** Grid geometry, as in the settings menu. */
    private static final int COL_W = 150, COL_GAP = 8, ROW_H = 21, WIDGET_H = 20;

    /**
     * The Settings tab sits at the panel's top right, in the spot where the settings menu has its
     * Library tab.
     */
    private static final int TAB_W = 52, TAB_H = 14;
    /** Sort row and the top of the song list. */
    private static final int SORT_Y = 20, LIST_TOP = 44, SORT_W = 50;

    /** Row buttons, left to right, and their widths; 3 px apart. */
    private static final String[] ROW_LABELS = {"Play", "Open", "Up", "Down", "Remove"};
    private static final int[] ROW_W = {34, 34, 24, 34, 46};
    /**
     * The width of all row buttons with their 3 px gaps: 34+34+24+34+46 = 172, plus 4*3 = 184.
     */
    private static final int ROW_BUTTONS_W = Arrays.stream(ROW_W).sum() + (ROW_W.length - 1) * 3;

    /** Painted row columns, from the row's left edge: mark, title, length, coverage, strikes. */
    private static final int TITLE_X = 8, TITLE_W = 126, LENGTH_X = 136, COVERAGE_X = 172, STRIKES_X = 204;

    /** Tooltip texts. */
    private static final String TIP_PLAY = "Return to the instrument and perform this song with its saved settings. Starts at the timeline start cursor when one is set.";
    /**
     * Play stays enabled for a changed file. Only a missing file turns it off.
     */
    private static final String TIP_PLAY_CHANGED = "The file changed on disk since it was saved - Play uses the saved settings; Open it to check them first.";
    private static final String TIP_MISSING = "The file is no longer where it was saved - put it back, or Remove this song.";
    private static final String TIP_OPEN = "Load this song with its saved settings into the settings menu to tune it.";
    private static final String TIP_UP = "Move this song up the list.";
    private static final String TIP_DOWN = "Move this song down the list.";
    private static final String TIP_REMOVE = "Remove this song from the library. The file itself is untouched.";
    private static final String TIP_SORT = "Sort the list by %s. Your own order is replaced.";
    private static final String TIP_HELD_NEWER = "The library file is from a newer version of the mod - it is kept untouched, so the library can't change this session.";
    private static final String TIP_HELD_READ = "The library file can't be read right now (something is holding it) - retrying about once a second.";
    private static final String TIP_SETTINGS = "The settings menu: pick a file, tune it, and Save it to this library.";
    private static final String TIP_BACK = "Return to the game. (Esc does the same.)";

    /**
     * The instrument screen and name pass unchanged to every settings menu opened from here, so
     * its Play still reaches the instrument.
     */
    private final MetrognomeClient client;
    private final MetrognomeConfig cfg;
    private final class_437 instrumentScreen;
    private final String instrumentName;

    /** Relabel + re-enable every live widget from current state. */
    private final List<Runnable> updaters = new ArrayList<>();

    /** Layout from init, reused by render. */
    private int panelLeft, panelWidth, rows;
    /** Index of the song in the first row; the mouse wheel moves it. */
    private int scroll;
    /** The source state of the song in each row, read at relabel for render's marks. */
    private LibraryEntry.SourceState[] shownStates = new LibraryEntry.SourceState[0];

    /**
     * While empty, the bottom line shows the song count instead.
     */
    private String status = "";
    private class_124 statusColour = class_124.field_1080;

    public MetrognomeLibraryScreen(MetrognomeClient client) {
        this(client, InstrumentGui.find());
    }

    /** Without an instrument GUI the instrument screen is null, which disables Play. */
    private MetrognomeLibraryScreen(MetrognomeClient client, InstrumentGui.Handle h) {
        // Whatever screen is open when the library is built becomes the one Play and Back return
        // to.
        this(client, h == null ? null : class_310.method_1551().field_1755,
                h == null ? "" : h.instrumentName());
    }

    public MetrognomeLibraryScreen(MetrognomeClient client, class_437 instrumentScreen,
                                   String instrumentName) {
        super(class_2561.method_43470("Metrognome library"));
        this.client = client;
        this.cfg = client.config();
        this.instrumentScreen = instrumentScreen;
        this.instrumentName = instrumentName;
        // the menu key reopens the library next time
        client.noteSurface(true);
    }

    @Override
    protected void method_25426() {
        // init runs again on every resize. Without clearing, old updaters would keep relabelling
        // widgets that are no longer on screen.
        updaters.clear();
        // Each threshold is the panel width plus 6 px on either side: 3*150+2*8 = 466 (+12 = 478),
        // and 2*150+8 = 308 (+12 = 320).
        int cols = field_22789 >= 478 ? 3 : (field_22789 >= 320 ? 2 : 1);
        panelWidth = cols * COL_W + (cols - 1) * COL_GAP;
        panelLeft = Math.max(6, (field_22789 - panelWidth) / 2);
        // As many rows as fit between the list top and the action row.
        rows = Math.max(1, (field_22790 - 46 - 4 - LIST_TOP) / ROW_H);
        // One slot per row, recreated with the rows so render never indexes past it.
        shownStates = new LibraryEntry.SourceState[rows];

        // the tab back to the settings menu sits where the menu has its Library tab
        method_37063(class_4185.method_46430(class_2561.method_43470("Settings"),
                        b -> class_310.method_1551().method_1507(
                                new MetrognomeScreen(client, false, instrumentScreen, instrumentName)))
                .method_46434(panelLeft + panelWidth - TAB_W, 2, TAB_W, TAB_H)
                .method_46436(tip(TIP_SETTINGS)).method_46431());
        buildSortRow();
        for (int slot = 0; slot < rows; slot++) {
            buildRow(slot);
        }
        // Back takes the last of the settings menu's five action columns.
        int w = (panelWidth - 4 * 4) / 5;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> leave())
                .method_46434(panelLeft + 4 * (w + 4), field_22790 - 46, panelWidth - 4 * (w + 4), WIDGET_H)
                .method_46436(tip(TIP_BACK)).method_46431());
        relabel();
    }

    /** Name, Length and Saved sort buttons; off while the library file is held. */
    private void buildSortRow() {
        // The 36 px leave room for the "Sort:" label that render draws at the panel's left edge.
        int x = panelLeft + 36;
        for (SongLibrary.Order order : SongLibrary.Order.values()) {
            // Locale.ROOT keeps the lowercased word the same in every locale. The word is shown in
            // the status line and the tooltip.
            String word = order.name().toLowerCase(Locale.ROOT);
            String label = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            class_4185 sort = class_4185.method_46430(
                    class_2561.method_43470(label), b -> {
                        // arrange reports whether the order actually changed, which picks the
                        // status text.
                        boolean changed = SongLibrary.arrange(order);
                        setStatus(class_124.field_1080,
                                changed ? "sorted by " + word : "already sorted by " + word);
                        relabel();
                    }).method_46434(x, SORT_Y, SORT_W, WIDGET_H).method_46431();
            method_37063(sort);
            updaters.add(() -> {
                // While the library file can't be loaded, sorting is refused, and the tooltip says
                // why.
                boolean held = SongLibrary.loadFailed();
                sort.field_22763 = !held;
                sort.method_47400(tip(held ? heldTip() : String.format(Locale.ROOT, TIP_SORT,
                        order == SongLibrary.Order.SAVED ? "save date, newest first" : word)));
            });
            x += SORT_W + 4;
        }
    }

    /** The buttons of one row; each acts on whichever song the row shows when clicked. */
    private void buildRow(int slot) {
        int y = LIST_TOP + slot * ROW_H;
        int x = panelLeft + panelWidth - ROW_BUTTONS_W;
        class_4185[] b = new class_4185[ROW_LABELS.length];
        for (int i = 0; i < b.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int action = i;
            b[i] = class_4185.method_46430(class_2561.method_43470(ROW_LABELS[i]),
                    w -> rowAction(action, slot)).method_46434(x, y, ROW_W[i], WIDGET_H).method_46431();
            method_37063(b[i]);
            x += ROW_W[i] + 3;
        }
        updaters.add(() -> {
            List<LibraryEntry> all = SongLibrary.entries();
            int index = scroll + slot;
            LibraryEntry e = index < all.size() ? all.get(index) : null;
            // The state is read once per relabel. render reuses it every frame instead of asking
            // the entry again.
            shownStates[slot] = e == null ? null : e.sourceState();
            for (class_4185 w : b) {
                // Rows past the end of the list hide all five buttons.
                w.field_22764 = e != null;
            }
            if (e == null) {
                return;
            }
            LibraryEntry.SourceState state = shownStates[slot];
            // no instrument screen or no file, no Play
            b[0].field_22763 = instrumentScreen != null && state != LibraryEntry.SourceState.MISSING;
            b[0].method_47400(tip(instrumentScreen == null ? MetrognomeScreen.TIP_PLAY_DISABLED
                    : state == LibraryEntry.SourceState.MISSING ? TIP_MISSING
                    : state == LibraryEntry.SourceState.CHANGED ? TIP_PLAY_CHANGED : TIP_PLAY));
            b[1].method_47400(tip(TIP_OPEN));
            // Up is off on the first song and Down on the last, so move never gets an index
            // outside the list.
            b[2].field_22763 = index > 0;
            b[2].method_47400(tip(TIP_UP));
            b[3].field_22763 = index < all.size() - 1;
            b[3].method_47400(tip(TIP_DOWN));
            b[4].method_47400(tip(TIP_REMOVE));
        });
    }

    /** Play, Open, Up, Down or Remove (by {@link #ROW_LABELS} position) on the song in {@code slot}. */
    private void rowAction(int action, int slot) {
        List<LibraryEntry> all = SongLibrary.entries();
        int index = scroll + slot;
        // The list may have shrunk since the last relabel, so the index is checked again at click
        // time.
        if (index >= all.size()) {
            return;
        }
        LibraryEntry e = all.get(index);
        switch (action) {
            case 0 -> {
                // Without an instrument screen, Play does nothing even if clicked. A refused
                // activate leaves the screen open with its status.
                if (instrumentScreen != null && activate(e)) {
                    // as the settings menu's Play: back to the instrument, then start
                    leave();
                    client.startRun();
                }
            }
            case 1 -> {
                if (activate(e)) {
                    class_310.method_1551().method_1507(
                            new MetrognomeScreen(client, false, instrumentScreen, instrumentName));
                }
            }
            case 2, 3 -> {
                // The song swaps with its neighbour: index - 1 for Up, index + 1 for Down.
                SongLibrary.move(e.key, action == 2 ? index - 1 : index + 1);
                setStatus(class_124.field_1080, "moved " + e.title + (action == 2 ? " up" : " down"));
            }
            default -> {
                SongLibrary.remove(e.key);
                setStatus(class_124.field_1080, "removed " + e.title + " from the library");
            }
        }
        // Play and Open have already switched screens, so relabel runs only while this screen is
        // still the one shown.
        if (class_310.method_1551().field_1755 == this) {
            relabel();
        }
    }

    /**
     * Arm a song with its saved settings. Another song than the configured one drops the start
     * cursor, as the settings menu's adoptPath does.
     */
    private boolean activate(LibraryEntry e) {
        // an invalid config refuses the song, so nothing may go on to play the old one
        if (cfg.loadFailed) {
            setStatus(class_124.field_1061,
                    "config file on disk is invalid - fix it or delete it, then press Convert");
            return false;
        }
        // This must be worked out before SongLibrary.activate, because activate replaces the
        // configured source path.
        boolean other = !e.key.equals(SongLibrary.key(cfg.sourcePath()));
        SongLibrary.activate(cfg, e);
        if (other) {
            client.clearCursor();
        }
        return true;
    }

    /** Re-label and re-enable every live widget; the list may have shrunk, so scroll is clamped first. */
    private void relabel() {
        // Example: 15 songs in 12 rows allow scroll 0..3. With fewer songs than rows, scroll stays
        // 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, SongLibrary.entries().size() - rows));
        for (Runnable r : updaters) {
            r.run();
        }
    }

    /**
     * The newer-version case takes precedence over the read case.
     */
    private static String heldTip() {
        return SongLibrary.newerVersion() ? TIP_HELD_NEWER : TIP_HELD_READ;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_51439(field_22793, class_2561.method_43470("Metrognome library")
                .method_27692(class_124.field_1075), panelLeft, 4, 0xFFFFFFFF, true);
        ctx.method_51433(field_22793, "Sort:", panelLeft, SORT_Y + 6, 0xFFA0A0A0, false);

        List<LibraryEntry> all = SongLibrary.entries();
        if (SongLibrary.loadFailed()) {
            ctx.method_51433(field_22793, field_22793.method_27523(SongLibrary.newerVersion()
                    ? "library file is from a newer version of the mod - it is kept untouched this session"
                    : "library file can't be read right now - it will retry", panelWidth),
                    panelLeft, LIST_TOP + 6, 0xFFFF5555, false);
        } else if (all.isEmpty()) {
            ctx.method_51433(field_22793, field_22793.method_27523(
                    "No saved songs yet - open Settings, pick a song and press Save.", panelWidth),
                    panelLeft, LIST_TOP + 6, 0xFFA0A0A0, false);
        }
        // The loop stops at the last row or the last song, whichever comes first.
        for (int slot = 0; slot < rows && scroll + slot < all.size(); slot++) {
            LibraryEntry e = all.get(scroll + slot);
            int y = LIST_TOP + slot * ROW_H + 6;
            // The mark reflects the state read at the last relabel, not this frame.
            LibraryEntry.SourceState state = shownStates[slot];
            // a mark when the file changed (*) or is gone (!)
            if (state == LibraryEntry.SourceState.CHANGED) {
                ctx.method_51433(field_22793, "*", panelLeft, y, 0xFFFFFF55, false);
            } else if (state == LibraryEntry.SourceState.MISSING) {
                ctx.method_51433(field_22793, "!", panelLeft, y, 0xFFFF5555, false);
            }
            ctx.method_51433(field_22793, field_22793.method_27523(e.title, TITLE_W), panelLeft + TITLE_X, y,
                    0xFFFFFFFF, false);
            ctx.method_51433(field_22793, Fmt.mmss(e.durationSeconds),
                    panelLeft + LENGTH_X, y, 0xFFA0A0A0, false);
            ctx.method_51433(field_22793, e.coveragePct == null ? "--"
                    : Fmt.f0(e.coveragePct) + "%", panelLeft + COVERAGE_X, y, 0xFFA0A0A0, false);
            ctx.method_51433(field_22793, e.strikes + " strikes", panelLeft + STRIKES_X, y, 0xFFA0A0A0, false);
        }

        // The count line: "1 song", or "15 songs - scroll for more" when the songs outnumber the
        // rows. A set status replaces it.
        String line = status.isEmpty() ? all.size() + (all.size() == 1 ? " song" : " songs")
                + (all.size() > rows ? " - scroll for more" : "") : status;
        ctx.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(line, panelWidth))
                .method_27692(statusColour), panelLeft, field_22790 - 14, -1, false);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // One row per wheel event, whatever the delta's size. Example: scroll 2 with an upward
        // delta gives 1, kept within 0..size-rows.
        int next = Math.clamp(scroll - (long) Math.signum(vertical), 0,
                Math.max(0, SongLibrary.entries().size() - rows));
        // When the list can't move, the event goes on to the parent screen.
        if (next == scroll) {
            return super.method_25401(mouseX, mouseY, horizontal, vertical);
        }
        scroll = next;
        relabel();
        return true;
    }

    private void setStatus(class_124 colour, String text) {
        this.statusColour = colour;
        this.status = text;
    }

    /** Back to the instrument while its container is still open, else close. */
    private void leave() {
        // returnToInstrument reports false when it can't go back, and then the screen just closes.
        if (!MetrognomeScreen.returnToInstrument(instrumentScreen)) {
            super.method_25419();
        }
    }

    @Override
    public void method_25419() {
        // Esc closes through the same path as Back.
        leave();
    }

    @Override
    public boolean method_25421() {
        // False: the game keeps running while the library is open.
        return false;
    }
}
