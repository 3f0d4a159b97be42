/*
 * Draws a diagnostics panel in one of three modes, picked by whichever of setText, setData or
 * setRowsFailure ran last: colored text lines, a full view with register map, timeline and track
 * rows, or track rows under pinned header lines. Each setter clears the other modes' fields and
 * rebuilds the row and scale caches, so render, mouseClicked and mouseScrolled only branch on
 * textLines, diag and rowsFailure. setBounds must run before rendering or input, because viewTop,
 * contentHeight and rowsOriginY all read the bounds. Each render recomputes the pitch axis and
 * gathers at most one hover tooltip into tip, drawn last; clicks reuse the same geometry helpers
 * and go out through Actions.
 */
package net.beldania.metrognome.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.midi.ConvertDiag;
import net.beldania.metrognome.midi.ConvertStats;
import net.beldania.metrognome.midi.SourceSummary;
import net.beldania.metrognome.midi.TrackMutes;
import net.beldania.metrognome.notes.Notes;
import net.beldania.metrognome.util.Fmt;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * The diagnostics view's render surface. With {@link ConvertDiag} data it
 * draws the register map (per-pitch stacks of in-window, folded-in, folded and
 * dropped notes against the window band), the 96-bucket song timeline (click
 * sets the preview start, right-click clears it) and per-source-track rows
 * (click toggles mute, right-click solos). Without it ({@link #setRowsFailure})
 * only the track rows are shown, below pinned header lines. A plain text mode
 * shows a list of colored lines.
 */
@Environment(EnvType.CLIENT)
public final class DiagnosticsPanel {

    /* ---------- types ---------- */

    @Environment(EnvType.CLIENT)
    public interface Actions {
        /**
         * Receives the row's stored SMF track index (TrackSummary.index), not the row's position
         * in the list; called on a left-click over a track row.
         */
        void toggleMute(int smfTrackIndex);
        /**
         * Called on a right-click over a track row, with the same SMF track index as toggleMute.
         */
        void soloTrack(int smfTrackIndex);
        void nudgeTranspose(int delta);
        /** Timeline click: start position in source-file seconds. */
        void setCursor(double srcSeconds);
        /** Timeline right-click: clears the start position. */
        void clearCursor();
    }

    /**
     * The color is ARGB, but renderers OR in full alpha when drawing text and mask it to RGB for
     * tooltip styles, so any alpha byte passed here has no effect.
     */
    @Environment(EnvType.CLIENT)
    public record Line(String text, int color) { }

    /* ---------- layout / colour constants ---------- */

    private static final int VERDICT_H = 11;
    /**
     * Height of one text line, one pinned header line and one verdict-hover hit band.
     */
    private static final int LINE_H = 11;
    private static final int ROW_H = 10;
    /**
     * Full timeline strip height; the top TIMELINE_BAR_H pixels hold the stacked bucket bars and
     * the remaining 2 pixels hold the min-gap lane.
     */
    private static final int TIMELINE_H = 14;
    private static final int TIMELINE_BAR_H = 12;

    /** Panel width below which the compact layout is used. */
    private static final int COMPACT_BELOW = 380;

    /**
     * Pixels reserved at the left for row labels and note counts before the pitch axis starts, in
     * both the map and the track rows.
     */
    private static final int LABEL_W = 136;

    /** Label width below the breakpoint. */
    private static final int LABEL_W_COMPACT = 96;

    /** Width reserved for the scrollbar when the content scrolls. */
    private static final int SCROLL_GUTTER = 3;

    /**
     * Pixels scrolled per wheel unit: an amount of 1 (wheel up) lowers scrollY by 12.
     */
    private static final int WHEEL_STEP = 12;

    // ARGB colours.
    private static final int COL_IN         = 0xFF6FCF6F; // in-window notes
    private static final int COL_LAND       = 0x90CFD46A; // folder landings, translucent
    private static final int COL_FOLD       = 0xFFE0C24E; // folded notes
    private static final int COL_DROP       = 0xFFE06060; // dropped notes
    private static final int COL_TRACK      = 0xFF5A9BD4; // track row range bar
    private static final int COL_TRACK_OUT  = 0x80E06060; // out-of-window part of a track bar
    private static final int COL_SPACED     = 0xFFE08030; // notes pushed later by the min gap
    private static final int COL_CURSOR     = 0xFF55CCFF; // preview-start cursor
    private static final int BAND_FILL      = 0x22FFFFFF; // in-window band wash
    private static final int BAND_EDGE      = 0x60FFFFFF; // band border lines
    private static final int GRID_LINE      = 0x30FFFFFF; // one-octave divider
    private static final int TXT_GREY       = 0xFFA0A0A0;
    private static final int TXT_DIM        = 0xFF707070;

    /**
     * Indexed by floorMod(midi, 12) in midiName, so index 0 is C.
     */
    private static final String[] CHROMA = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * mouseClicked ignores rows of any other kind; every row built here gets this kind.
     */
    private static final int KIND_TRACK = 2; // the clickable row kind

    /* ---------- driven state ---------- */

    private final Actions actions;

    /**
     * bottom is an absolute y coordinate, not a height; view height is bottom minus viewTop().
     */
    private int left, top, width, bottom; // panel bounds

    /**
     * Non-null only in text mode; render, viewTop and contentHeight test it first, so it overrides
     * the other modes.
     */
    private List<Line> textLines;           // plain text mode
    private List<Line> verdict;              // verdict line segments
    private List<Line> verdictHover = List.of(); // verdict tooltip lines
    private ConvertStats st;                // conversion stats
    private ConvertDiag diag;               // full mode only
    /**
     * When true, viewTop moves below the pinned lines and contentHeight counts only the track
     * rows.
     */
    private boolean rowsFailure;            // per-track rows with no map
    private List<Line> pinnedLines = List.of(); // failure mode: unscrollable header
                                                // ahead of the rows

    private boolean interactive;            // rows clickable
    /**
     * When set, a folded column's tooltip appends the pitch that simpleLanding computes for it.
     */
    private boolean foldSimple;             // tooltips name the simple fold's landing
    /**
     * Divides source-file seconds into playback seconds for the displayed times; setData replaces
     * non-positive values with 1.0 so the division is never by zero or a negative, and
     * setRowsFailure leaves it unchanged.
     */
    private double tempoScale = 1.0;
    /**
     * SMF track indexes; drives checkbox state, dimming and each row's hover text through a sorted
     * copy.
     */
    private Set<Integer> muted = Set.of();
    /**
     * Lowest pitch of the playable window; the window spans windowBase through windowBase +
     * Notes.MAX_IDX inclusive.
     */
    private int windowBase = Notes.DEFAULT_MIDI_BASE;

    private List<TrackRow> trackRows = List.of();

    /* derived caches / map axis state */
    private int maxPitchColumn;
    /**
     * These two hold the largest column total and bucket total, used as full bar height when
     * scaling; a value of 0 skips bar drawing entirely.
     */
    private int maxTimeBucket;

    /* ---------- transient ---------- */

    private double scrollY;
    /**
     * Written by computeAxis during render, then read by xOf, the map and the track rows in the
     * same frame.
     */
    private int axisLeft, axisRight;        // shared map/label x axis, set per frame
    /**
     * pxPerSemi lies in 2..6; visLo and visHi are the inclusive pitch range that fits on the axis.
     */
    private int pxPerSemi, visLo, visHi;

    /** Hover tooltip for the current frame, rendered after scissor pops. */
    private List<class_2561> tip;

    /* =========================================================== */

    public DiagnosticsPanel(Actions actions) {
        this.actions = actions;
    }

    /** Panel bounds. */
    public void setBounds(int x, int y, int w, int bottom) {
        // scrollY is left alone here; the next render clamps it to the new content and view
        // heights.
        this.left = x;
        this.top = y;
        this.width = w;
        this.bottom = bottom;
    }

    /** Plain text mode: a list of colored lines. */
    public void setText(List<Line> lines) {
        // List.copyOf throws on a null list or null element; clearing diag and rowsFailure makes
        // every later branch take the text path.
        this.textLines = List.copyOf(lines);
        this.verdict = null;
        this.verdictHover = List.of();
        this.st = null;
        this.diag = null;
        this.rowsFailure = false;
        this.pinnedLines = List.of();
        this.trackRows = List.of();
    }

    /** Full mode: register map, timeline, and track rows when the source has
     *  two or more note tracks. */
    public void setData(ConvertStats st, ConvertDiag diag, SourceSummary src, List<Line> verdict,
            List<Line> verdictHover, int transpose, Set<Integer> muted, boolean autoFit, boolean foldSimple,
            double tempoScale, boolean interactive) {
        // diag must be non-null, since its windowBase is read below; verdict, verdictHover and
        // muted are copied, so later changes by the caller don't reach the panel.
        this.textLines = null;
        this.st = st;
        this.diag = diag;
        this.rowsFailure = false;
        this.pinnedLines = List.of();
        this.verdict = List.copyOf(verdict);
        this.verdictHover = List.copyOf(verdictHover);
        this.muted = Set.copyOf(muted);
        // In full mode the window base comes from the diagnostics, not from a caller argument.
        this.windowBase = diag.windowBase;
        this.foldSimple = foldSimple;
        this.tempoScale = tempoScale <= 0.0 ? 1.0 : tempoScale;
        this.interactive = interactive;

        // Order matters: rows need windowBase and muted already set, and the column maximum needs
        // diag and windowBase because landAt indexes relative to windowBase.
        this.trackRows = buildTrackRows(src, transpose, autoFit);
        this.maxPitchColumn = computeMaxPitchColumn();
        this.maxTimeBucket = computeMaxTimeBucket();
    }

    /** Failure mode: pinned header lines over the track rows, no map. */
    public void setRowsFailure(List<Line> pinned, SourceSummary src, Set<Integer> muted, int transpose,
            boolean autoFit, int windowBase, boolean interactive) {
        // Drops all map data, so render, viewTop and contentHeight switch to the
        // pinned-header-plus-rows layout.
        this.textLines = null;
        this.verdict = null;
        this.verdictHover = List.of();
        this.st = null;
        this.diag = null;
        this.rowsFailure = true;
        this.pinnedLines = List.copyOf(pinned);
        this.muted = Set.copyOf(muted);
        this.windowBase = windowBase;
        this.interactive = interactive;

        // src must be non-null here, as buildFailureRows reads it directly; unlike setData, rows
        // are built even for a single note track.
        this.trackRows = buildFailureRows(src, transpose, autoFit);
        // Zeroed so no bar scaling from a previous full-mode call carries over.
        this.maxPitchColumn = 0;
        this.maxTimeBucket = 0;
    }

    /* ---------- derived-data helpers ---------- */

    /** True when the diagnostics hold no pitch data. */
    private boolean binsEmpty() {
        // Requires diag to be non-null; used to fall back to the window-only range when the
        // diagnostics carry no pitch counts.
        return diag.effLo() == -1 && diag.pitchAt(ConvertDiag.IN, -1) == 0 && diag.pitchAt(ConvertDiag.FOLD, -1) == 0
                && diag.pitchAt(ConvertDiag.DROP, -1) == 0;
    }

    /**
     * Scans the union of the data range and the window, summing in-window, folded, dropped and
     * landed counts per pitch, the same four values renderRegisterMap stacks, so the tallest
     * column fills the whole bar height.
     */
    private int computeMaxPitchColumn() {
        if (diag == null || binsEmpty()) return 0;

        int m = 0;
        // Widening to the window keeps landings counted, since they sit only inside the window.
        int lo = Math.min(diag.effLo(), windowBase);
        int hi = Math.max(diag.effHi(), windowBase + Notes.MAX_IDX);

        for (int p = lo; p <= hi; p++) {
            int col = diag.pitchAt(ConvertDiag.IN, p) + diag.pitchAt(ConvertDiag.FOLD, p) + diag.pitchAt(ConvertDiag.DROP, p) + landAt(p);
            if (col > m) m = col;
        }
        return m;
    }

    /**
     * Spaced bins are excluded because they draw in their own lane below the bars rather than
     * stacking with them.
     */
    private int computeMaxTimeBucket() {
        if (diag == null) return 0;

        int m = 0;
        for (int b = 0; b < ConvertDiag.TIME_BUCKETS; b++) {
            int tot = diag.timeBins[ConvertDiag.IN][b] + diag.timeBins[ConvertDiag.FOLD][b] + diag.timeBins[ConvertDiag.DROP][b];
            if (tot > m) m = tot;
        }
        return m;
    }

    /* ---------- input ---------- */

    public boolean mouseScrolled(double mx, double my, double amount) {
        // The hit area includes the pinned header, so wheeling over the verdict line still scrolls
        // the content beneath.
        if (mx < left || mx >= left + width || my < top || my >= bottom) return false;

        int viewH = bottom - viewTop();
        int content = contentHeight();
        // Returning false when everything fits lets the caller pass the wheel event on.
        if (content <= viewH) return false;

        // Example: scrollY 30 and amount 1 gives 18; the upper clamp keeps the last content row at
        // the view's bottom edge.
        scrollY = clamp(scrollY - amount * WHEEL_STEP, 0, content - viewH);
        return true;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left (0) and right (1) buttons act; anything else is reported as unhandled.
        boolean leftClick = button == 0, rightClick = button == 1;
        if (!leftClick && !rightClick) return false;

        // Timeline takes input in full mode regardless of the track-row lock.
        if (diag != null) {
            int viewTop = viewTop();
            // The gutter is recomputed with the same test as render, so the clickable width
            // matches the drawn timeline width.
            int gutter = contentHeight() > bottom - viewTop ? SCROLL_GUTTER : 0;
            int barW = width - gutter;

            // rowsOriginY already subtracts scrollY, so this follows the timeline as it scrolls.
            int barTop = rowsOriginY() - TIMELINE_H;    // timeline sits directly above the rows
            // The vertical range is clipped to the scroll view, so a timeline scrolled up under
            // the verdict line takes no clicks there.
            if (mx >= this.left && mx < this.left + barW && my >= Math.max(barTop, viewTop)
                    && my < Math.min(barTop + TIMELINE_H, this.bottom)) {

                if (rightClick) {
                    actions.clearCursor();
                } else {
                    // mx is a double, so this is a floating fraction: barW 300, a click 75 px in
                    // and songSeconds 120 gives 30.0 source seconds, unscaled by tempoScale.
                    actions.setCursor((mx - this.left) / barW * diag.songSeconds);
                }
                return true;
            }
        }

        // Only the track rows honour the interactive lock; the timeline branch above has already
        // returned.
        if (!interactive) return false;
        // Also rejects clicks before any mode has been set, when textLines and diag are null and
        // rowsFailure is false.
        if (textLines != null || (diag == null && !rowsFailure) || trackRows.isEmpty()) return false;
        int row = rowAt(mx, my);
        if (row < 0) return false;

        TrackRow tr = trackRows.get(row);
        if (tr.kind() != KIND_TRACK) return false;

        if (rightClick) actions.soloTrack(tr.smfIndex());
        else actions.toggleMute(tr.smfIndex());

        return true;
    }

    /* ---------- render ---------- */

    public void render(class_332 ctx, class_327 tr, int mouseX, int mouseY,
            double playhead, double startCursor, boolean startCursorDead) {
        // Cleared each frame; the verdict, pinned and text renderers overwrite it directly and run
        // first, while the map, timeline and rows set it only if still null, so the earliest
        // hovered section wins.
        tip = null;

        int viewTop = viewTop();
        int viewH = bottom - viewTop;

        // Nothing draws, not even the pinned region, when the header fills the whole panel.
        if (viewH <= 0) return;

        int content = contentHeight();
        boolean scrolling = content > viewH;
        int gutter = scrolling ? SCROLL_GUTTER : 0;
        // Re-clamped every frame because content or bounds can shrink between frames, which would
        // otherwise leave scrollY past the end.
        scrollY = clamp(scrollY, 0, Math.max(0, content - viewH));

        // Pinned region stays put over the scrolling area.
        if (textLines == null && verdict != null) {
            // verdict is non-null only after setData, so this branch covers full mode.
            renderVerdict(ctx, tr, mouseX, mouseY, gutter);
        } else if (rowsFailure) {
            renderPinnedLines(ctx, tr, mouseX, mouseY, gutter);
        }

        // Everything between this call and method_44380 below uses the same rectangle, from
        // viewTop to bottom, and starts at y shifted up by the scroll offset.
        ctx.method_44379(left, viewTop, left + width, bottom);
        int y = viewTop - (int) scrollY;

        if (textLines != null) {
            renderTextLines(ctx, tr, y, gutter, mouseX, mouseY, viewTop);
        } else if (diag != null) {
            boolean compact = width < COMPACT_BELOW;
            // Must precede the map and row renderers, which place pitches through xOf with the
            // axis fields this sets.
            computeAxis(gutter);
            int mapH = mapHeight();

            renderRegisterMap(ctx, tr, y, compact, mouseX, mouseY, viewTop);
            // The timeline starts right after the map's height; rowsOriginY then equals y + mapH +
            // TIMELINE_H, matching the click hit tests.
            renderTimeline(ctx, tr, y + mapH, gutter, mouseX, mouseY, viewTop, playhead, startCursor, startCursorDead);
            renderTrackRows(ctx, tr, rowsOriginY(), gutter, mouseX, mouseY, viewTop);
        } else if (rowsFailure) {
            computeAxis(gutter);
            renderTrackRows(ctx, tr, rowsOriginY(), gutter, mouseX, mouseY, viewTop);
        }

        ctx.method_44380();

        if (scrolling) {    // 2px thumb in the right gutter
            int thumbX = left + width - 2;
            ctx.method_25294(thumbX, viewTop, thumbX + 2, bottom, 0x28FFFFFF);

            // Thumb height is the visible fraction, at least 8 px: viewH 100 over content 400
            // gives 25; at scrollY 150 of 300 the thumb top is viewTop + round(150 * 75 / 300) =
            // viewTop + 38.
            int thumbH = Math.max(8, viewH * viewH / content);
            int thumbY = viewTop + (int) Math.round(scrollY * (viewH - thumbH) / (content - viewH));
            ctx.method_25294(thumbX, thumbY, thumbX + 2, thumbY + thumbH, 0x90FFFFFF);
        }

        if (tip != null && !tip.isEmpty()) {
            // Wrap width follows the panel width but stays between 120 and 260 pixels.
            int wrapW = Math.max(120, Math.min(width, 260));
            List<class_5481> wrapped = new ArrayList<>();
            for (class_2561 t : tip) wrapped.addAll(tr.method_1728(t, wrapW));
            ctx.method_51447(tr, wrapped, mouseX, mouseY);
        }
    }

    /* ---------- section renderers ---------- */

    /** Failure-mode header lines, trimmed with an ellipsis; hovering a trimmed
     *  line shows it whole. */
    private void renderPinnedLines(class_332 ctx, class_327 tr, int mouseX, int mouseY, int gutter) {
        // Lines start at top + 1 and step by LINE_H; viewTop in this mode is top plus the line
        // count times LINE_H, so they fill exactly the unscrolled band.
        int lineY = top + 1;
        int avail = width - gutter;
        for (Line l : pinnedLines) {
            // When trimmed, the ellipsis width is reserved first so text plus ellipsis fits in
            // avail.
            boolean trimmed = tr.method_1727(l.text()) > avail;
            String shown = trimmed
                    ? tr.method_27523(l.text(), Math.max(0, avail - tr.method_1727("…"))) + "…"
                    : l.text();
            // Forces full alpha so a Line color given without an alpha byte still draws visibly.
            ctx.method_51433(tr, shown, left, lineY, l.color() | 0xFF000000, false);

            if (trimmed && mouseY >= lineY && mouseY < lineY + LINE_H
                    && mouseX >= left && mouseX < left + width) {
                // Only trimmed lines get a tooltip; the color is masked to RGB for the text style.
                tip = List.of(class_2561.method_43470(l.text()).method_54663(l.color() & 0xFFFFFF));
            }
            lineY += LINE_H;
        }
    }

    /** Verdict segments drawn left to right; the first one that doesn't fit is
     *  cut with an ellipsis. Hovering the line shows the verdict tooltip. */
    private void renderVerdict(class_332 ctx, class_327 tr, int mouseX, int mouseY, int gutter) {
        int x = left;
        // Unlike the other renderers, avail here is an absolute x limit, compared against the
        // running x.
        int avail = left + width - gutter;

        for (int i = 0; i < verdict.size(); i++) {
            Line seg = verdict.get(i);
            int w = tr.method_1727(seg.text());

            // The first segment that overflows is cut and drawing stops, so later short segments
            // are not shown even if they would fit.
            if (x + w > avail) {
                String cut = tr.method_27523(seg.text(), Math.max(0, avail - x - tr.method_1727("…"))) + "…";
                ctx.method_51433(tr, cut, x, top + 1, seg.color() | 0xFF000000, false);
                break;
            }

            ctx.method_51433(tr, seg.text(), x, top + 1, seg.color() | 0xFF000000, false);
            x += w;
        }

        // The hover band spans the full width including the gutter; an empty verdictHover yields
        // an empty list, which render skips.
        if (mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + VERDICT_H) {
            List<class_2561> lines = new ArrayList<>(verdictHover.size());
            for (Line l : verdictHover) {
                lines.add(class_2561.method_43470(l.text()).method_54663(l.color() & 0xFFFFFF));
            }
            tip = lines;
        }
    }

    /**
     * Draws every line from the scrolled y and leaves off-view ones to the clip region; lines
     * longer than the width are trimmed like the pinned lines.
     */
    private void renderTextLines(class_332 ctx, class_327 tr, int y, int gutter, int mouseX, int mouseY, int viewTop) {
        int avail = width - gutter;

        for (Line l : textLines) {
            boolean trimmed = tr.method_1727(l.text()) > avail;
            String shown = trimmed
                    ? tr.method_27523(l.text(), Math.max(0, avail - tr.method_1727("…"))) + "…"
                    : l.text();
            ctx.method_51433(tr, shown, left, y, l.color() | 0xFF000000, false);

            // The hover band is intersected with the view, so lines scrolled outside it show no
            // tooltip.
            if (trimmed && mouseY >= Math.max(y, viewTop) && mouseY < Math.min(y + LINE_H, bottom)
                    && mouseX >= left && mouseX < left + width) {
                tip = List.of(class_2561.method_43470(l.text()).method_54663(l.color() & 0xFFFFFF));
            }
            y += LINE_H;
        }
    }

    /** Lays out the shared pitch axis; called each frame before the map and
     *  the track rows are drawn. */
    private void computeAxis(int gutter) {
        axisLeft = left + (width < COMPACT_BELOW ? LABEL_W_COMPACT : LABEL_W);
        axisRight = left + width - gutter;
        // At least 24 px, so a very narrow panel still yields a positive axis width for the scale
        // below.
        int axisW = Math.max(24, axisRight - axisLeft);

        int base = windowBase;
        int lo, hi;
        // Failure mode has no pitch data, so the axis covers only the window.
        if (diag == null) {
            lo = base;
            hi = base + Notes.MAX_IDX;
        } else {
            lo = diag.effLo();
            hi = diag.effHi();
            // With empty diagnostics effLo and effHi carry no range, so the window is used
            // instead.
            if (binsEmpty()) {
                lo = base;
                hi = base + Notes.MAX_IDX;
            }
        }

        // Two semitones of margin on either side of data and window.
        lo = Math.min(lo, base) - 2;
        hi = Math.max(hi, base + Notes.MAX_IDX) + 2;
        int span = hi - lo + 1;

        // Whole pixels per semitone, clamped to 2..6: axisW 240 over a span of 40 gives 6; a span
        // of 150 gives 1, raised to 2, which no longer fits.
        pxPerSemi = Math.max(2, Math.min(6, axisW / span));

        if (span * pxPerSemi <= axisW) {
            visLo = lo;
            visHi = hi;
        } else {
            // Can't fit the whole span: center on the window.
            int vis = axisW / pxPerSemi;
            // Example: axisW 240 at 2 px shows 120 semitones, centred on the window's midpoint, so
            // visLo is base + MAX_IDX / 2 - 60.
            visLo = base + Notes.MAX_IDX / 2 - vis / 2;
            visHi = visLo + vis - 1;
        }
    }

    private int xOf(int pitch) {
        // Pitches outside visLo..visHi map outside the axis, so callers clamp before drawing.
        return axisLeft + (pitch - visLo) * pxPerSemi;
    }

    private void renderRegisterMap(class_332 ctx, class_327 tr, int y, boolean compact, int mouseX, int mouseY,
            int viewTop) {
        int base = windowBase;
        // Compact layout gives 2 + 16 px and full layout 8 + 24 px, leaving the rest of mapHeight
        // for the bottom labels.
        int headerH = compact ? 2 : 8;  // top inset for ×max + auto chip row
        int barH = compact ? 16 : 24;
        int barTop = y + headerH;
        int barBottom = barTop + barH;

        // Window band, its edges and the one-octave divider.
        int bx0 = Math.max(axisLeft, xOf(base));
        int bx1 = Math.min(axisRight, xOf(base + Notes.MAX_IDX) + pxPerSemi);
        if (bx1 > bx0) {
            ctx.method_25294(bx0, barTop, bx1, barBottom, BAND_FILL);
            ctx.method_25294(bx0, barTop, bx1, barTop + 1, BAND_EDGE);
            ctx.method_25294(bx0, barBottom - 1, bx1, barBottom, BAND_EDGE);
            ctx.method_25294(bx0, barTop, bx0 + 1, barBottom, BAND_EDGE);
            ctx.method_25294(bx1 - 1, barTop, bx1, barBottom, BAND_EDGE);

            // Divider one octave above the window base, drawn only when it falls strictly inside
            // the band.
            int gx = xOf(base + 12);
            if (gx > bx0 && gx < bx1) ctx.method_25294(gx, barTop, gx + 1, barBottom, GRID_LINE);
        }

        if (maxPitchColumn > 0) {
            // Columns are one pixel narrower than their spacing, leaving a gap, but never less
            // than 1 px wide.
            int bw = Math.max(1, pxPerSemi - 1);

            // Only visible pitches are drawn; counts beyond either side appear as the clip labels
            // below.
            for (int p = visLo; p <= visHi; p++) {
                int in = diag.pitchAt(ConvertDiag.IN, p);
                int fold = diag.pitchAt(ConvertDiag.FOLD, p);
                int drop = diag.pitchAt(ConvertDiag.DROP, p);
                int land = landAt(p);

                int col = in + fold + drop + land;
                if (col == 0) continue;

                // Column height relative to the tallest column: col 5 with max 20 and barH 24
                // gives round(6.0) = 6; any non-empty column gets at least 1 px.
                int h = Math.max(1, (int) Math.round(col * (double) barH / maxPitchColumn));
                int x0 = xOf(p);

                // Stacking order bottom-up is in-window, landed, folded, dropped; each call
                // returns the new top for the next segment.
                int yy = barBottom;
                yy = seg(ctx, x0, bw, yy, barTop, in, col, h, COL_IN);
                yy = seg(ctx, x0, bw, yy, barTop, land, col, h, COL_LAND);
                yy = seg(ctx, x0, bw, yy, barTop, fold, col, h, COL_FOLD);
                seg(ctx, x0, bw, yy, barTop, drop, col, h, COL_DROP);
            }
        }

        if (!compact) {
            // Shows the count that a full-height column stands for.
            ctx.method_51433(tr, "×" + maxPitchColumn, left, y, TXT_GREY, false);
            String chip = autoChip();

            if (chip != null) ctx.method_51433(tr, chip, left, barTop + 1, TXT_GREY, false);
        }

        // Bottom labels: the window's end notes and counts of notes beyond the
        // visible axis.
        int labelY = barBottom;
        // Labels name the window's end pitches, placed under the band's left edge and
        // right-aligned to its right edge.
        String lo = midiName(base);
        String hi = midiName(base + Notes.MAX_IDX);
        ctx.method_51433(tr, lo, Math.max(axisLeft, bx0), labelY, TXT_GREY, false);
        ctx.method_51433(tr, hi, Math.max(axisLeft, bx1 - tr.method_1727(hi)), labelY, TXT_GREY, false);

        // Note totals lying beyond the visible pitch range on each side; landings are not counted
        // since they lie inside the window.
        int clipLo = clippedCount(diag.effLo(), visLo - 1);
        int clipHi = clippedCount(visHi + 1, diag.effHi());

        if (clipLo > 0) {
            String m = "«" + clipLo;
            ctx.method_51433(tr, m, axisLeft - tr.method_1727(m) - 2, labelY, COL_DROP, false);
        }
        if (clipHi > 0) {
            String m = clipHi + "»";
            ctx.method_51433(tr, m, axisRight - tr.method_1727(m), labelY, COL_DROP, false);
        }

        // Column hover.
        if (tip == null && mouseY >= Math.max(barTop, viewTop) && mouseY < Math.min(barBottom, bottom)
                && mouseX >= axisLeft && mouseX < axisRight) {

            // Integer division maps the mouse x to the pitch column beneath it.
            int p = visLo + (mouseX - axisLeft) / pxPerSemi;
            String s = columnHover(p, base);
            if (s != null) tip = List.of(class_2561.method_43470(s));
        }
    }

    /** A stacked segment, bottom-up, proportional within the column. */
    private static int seg(class_332 ctx, int x0, int bw, int yy, int barTop, int v, int col, int h, int color) {
        // Zero-count categories draw nothing and leave the stack top unchanged.
        if (v == 0) return yy;

        // Share of the column height: v 2 of col 5 with h 6 gives round(2.4) = 2; at least 1 px
        // keeps small categories visible, and the cap stops rounding from pushing past barTop.
        int hk = Math.max(1, (int) Math.round(v * (double) h / col));
        hk = Math.min(hk, yy - barTop);

        if (hk <= 0) return yy;
        ctx.method_25294(x0, yy - hk, x0 + bw, yy, color);
        return yy - hk;
    }

    /** Notes the folder landed on pitch p. */
    private int landAt(int p) {
        // foldLanding is indexed from windowBase, so pitches below the window or past the array's
        // end count as 0.
        int i = p - windowBase;
        return (i >= 0 && i < diag.foldLanding.length) ? diag.foldLanding[i] : 0;
    }

    /**
     * Builds text such as "C4 ×3 (+2 folded in), ×1 dropped"; returns null for an empty column so
     * no tooltip is set.
     */
    private String columnHover(int p, int base) {
        int in = diag.pitchAt(ConvertDiag.IN, p);
        int fold = diag.pitchAt(ConvertDiag.FOLD, p);
        int drop = diag.pitchAt(ConvertDiag.DROP, p);
        int land = landAt(p);

        if (in + fold + drop + land == 0) return null;

        String name = midiName(p);
        StringBuilder s = new StringBuilder(name);
        if (in > 0) s.append(" ×").append(in);
        if (land > 0) s.append(" (+").append(land).append(" folded in)");

        if (fold > 0) {
            s.append(in > 0 || land > 0 ? ", " : " ").append("×").append(fold).append(" folded");
            if (foldSimple) s.append(" → ").append(midiName(simpleLanding(p, base)));
        }
        if (drop > 0) s.append(in > 0 || land > 0 || fold > 0 ? ", " : " ").append("×").append(drop).append(" dropped");
        return s.toString();
    }

    /** Where the simple folder lands pitch p: shifted by whole octaves into
     *  the window. */
    private static int simpleLanding(int p, int base) {
        while (p < base) p += 12;
        while (p > base + Notes.MAX_IDX) p -= 12;
        // Example: p = base - 14 rises to base - 2, then base + 10, where the first loop stops;
        // the second loop only lowers pitches above the window's top.
        return p;
    }

    /** Chip naming the per-voice octave shifts chosen by auto-fit; null when
     *  no voice was shifted. */
    private String autoChip() {
        // Returns null, so no chip is drawn, when every voice shift is zero.
        boolean any = false;
        for (int s : diag.voiceShifts) {
            if (s != 0) {
                any = true;
                break;
            }
        }
        if (!any) return null;

        // Shifts are semitones divided into whole octaves, truncated toward zero; shifts {12, 0,
        // -24} give "auto +1/0/-2 oct", and a fifth voice adds "/…" and stops.
        StringBuilder sb = new StringBuilder("auto ");
        int n = 0;
        for (int s : diag.voiceShifts) {
            if (n++ > 0) sb.append('/');
            if (n > 4) { sb.append('…'); break; }
            int oct = s / 12;
            sb.append(oct > 0 ? "+" : "").append(oct);
        }
        return sb.append(" oct").toString();
    }

    /**
     * Sums in-window, folded and dropped counts over the inclusive range; returns 0 when the range
     * is reversed, as when the data starts above visLo - 1.
     */
    private int clippedCount(int lo, int hi) {
        if (hi < lo || binsEmpty()) return 0;

        int sum = 0;
        for (int p = lo; p <= hi; p++) {
            sum += diag.pitchAt(ConvertDiag.IN, p) + diag.pitchAt(ConvertDiag.FOLD, p) + diag.pitchAt(ConvertDiag.DROP, p);
        }
        return sum;
    }

    private void renderTrackRows(class_332 ctx, class_327 tr, int rowsTop, int gutter, int mouseX, int mouseY,
            int viewTop) {
        // No rows means nothing to draw; buildTrackRows leaves the list empty for fewer than two
        // note tracks.
        if (trackRows.isEmpty()) return;

        int base = windowBase;

        for (int i = 0; i < trackRows.size(); i++) {
            TrackRow r = trackRows.get(i);
            int y = rowsTop + i * ROW_H;
            boolean rowMuted = muted.contains(r.smfIndex());
            boolean hovRow = mouseY >= Math.max(y, viewTop) && mouseY < Math.min(y + ROW_H, bottom)
                    && mouseX >= left && mouseX < left + width - gutter;

            // The hover wash appears only on unlocked rows; locked rows still show a tooltip
            // below.
            if (hovRow && interactive) ctx.method_25294(left, y, left + width - gutter, y + ROW_H, 0x18FFFFFF);

            // Checkbox: filled when the track plays, hollow when muted.
            int cx = left + 3;
            // A 4 by 4 px box, 3 px in from the row's top-left corner; the hollow form is drawn as
            // four 1 px edges.
            int cy = y + 3;
            boolean checked = !rowMuted;

            if (checked) {
                ctx.method_25294(cx, cy, cx + 4, cy + 4, interactive ? 0xFFFFFFFF : 0xFF909090);
            } else {
                int c = rowMuted ? 0xFF606060 : interactive ? 0xFF909090 : 0xFF606060;
                ctx.method_25294(cx, cy, cx + 4, cy + 1, c);       // top
                ctx.method_25294(cx, cy + 3, cx + 4, cy + 4, c);   // bottom
                ctx.method_25294(cx, cy + 1, cx + 1, cy + 3, c);   // left
                ctx.method_25294(cx + 3, cy + 1, cx + 4, cy + 3, c);
            }

            int textCol = rowMuted || !interactive ? TXT_DIM : 0xFFC0C0C0;

            // Counts right-align 6 px left of the axis, keeping them clear of the bar area.
            int countRight = axisLeft - 6;  // note count right-aligns, clear of the band

            // Label width leaves 34 px for the note count between the label and countRight.
            String label = tr.method_27523(r.label(), countRight - (left + 10) - 34);
            ctx.method_51433(tr, label, left + 10, y + 1, textCol, false);

            if (r.noteCount() >= 0) {
                // Grouped with commas under Locale.ROOT, so 12345 shows as 12,345 regardless of
                // the user's locale.
                String n = String.format(Locale.ROOT, "%,d", r.noteCount());
                ctx.method_51433(tr, n, countRight - tr.method_1727(n), y + 1,
                        rowMuted || !interactive ? TXT_DIM : TXT_GREY, false);
            }

            // A negative barLo means the row has no pitch range; the hover text, trimmed to the
            // axis width, fills the bar's place.
            if (r.barLo() < 0) {
                // No pitch range: the row's summary text takes the bar's place.
                ctx.method_51433(tr, tr.method_27523(r.hover(), axisRight - axisLeft),
                        axisLeft, y + 1, interactive ? TXT_GREY : TXT_DIM, false);
            } else {
                // The bar is clipped to the visible pitch range; if nothing of it is visible, no
                // bar is drawn.
                int lo = Math.max(r.barLo(), visLo);
                int hi = Math.min(r.barHi(), visHi);

                if (hi >= lo) {
                    int x0 = xOf(lo);
                    int x1 = xOf(hi) + pxPerSemi;
                    // Muted or locked rows use dim(), which keeps the hue at reduced alpha.
                    int barCol = interactive && !rowMuted ? COL_TRACK : dim(COL_TRACK);
                    ctx.method_25294(x0, y + 3, x1, y + ROW_H - 3, barCol);

                    int outCol = interactive && !rowMuted ? COL_TRACK_OUT : dim(COL_TRACK_OUT);    // out-of-window part
                    // The red overlay covers the part below the window: from the bar start up to
                    // the window base, or to the bar's end if it ends below the base.
                    if (lo < base) ctx.method_25294(x0, y + 3, Math.min(x1, xOf(Math.min(base, hi + 1))), y + ROW_H - 3, outCol);
                    if (hi > base + Notes.MAX_IDX) {
                        // Likewise above the window: from the first pitch past the window, or the
                        // bar start if later, to the bar's end.
                        ctx.method_25294(Math.max(x0, xOf(Math.max(base + Notes.MAX_IDX + 1, lo))), y + 3, x1, y + ROW_H - 3, outCol);
                    }
                }
            }

            if (hovRow && tip == null) {
                // Locked rows add a note that the track can't be changed while the run lasts.
                tip = List.of(class_2561.method_43470(interactive ? r.hover() : r.hover() + " (locked during the run)"));
            }
        }
    }

    /* ---------- geometry ---------- */

    private int rowsOriginY() {
        // The map and timeline sit above the rows only in full mode; in failure mode rows start at
        // the view top.
        int above = diag != null ? mapHeight() + TIMELINE_H : 0;
        return viewTop() - (int) scrollY + above;
    }

    /** Hit-test an absolute y into a rows index; -1 when outside. */
    private int rowAt(double mx, double my) {
        int viewTop = viewTop();
        int gutter = contentHeight() > bottom - viewTop ? SCROLL_GUTTER : 0;

        if (mx < left || mx >= left + width - gutter) return -1;
        if (my < viewTop || my >= bottom) return -1;

        // floor keeps points above the first row negative, so they return -1 rather than row 0.
        int i = (int) Math.floor((my - rowsOriginY()) / ROW_H);
        return i < 0 || i >= trackRows.size() ? -1 : i;
    }

    /* ---------- track rows ---------- */

    private List<TrackRow> buildTrackRows(SourceSummary src, int transpose, boolean autoFit) {
        // Rows appear only for sources with two or more note tracks; with one track there is
        // nothing to mute or solo.
        if (src == null || diag == null) return List.of();

        List<SourceSummary.TrackSummary> nts = src.noteTracks();
        if (nts.size() < 2) return List.of();

        int base = windowBase;
        List<TrackRow> rows = new ArrayList<>(nts.size());

        // Both lists go to every row so TrackMutes.isSolo can compare the muted set against all
        // note tracks.
        List<Integer> noteIdx = noteIndices(nts);
        List<Integer> mutedList = sortedMuted();

        for (SourceSummary.TrackSummary t : nts) {
            rows.add(trackRow(t, transpose, autoFit, base, noteIdx, mutedList));
        }

        return rows;
    }

    /** Rows-only builder for the failure mode. */
    private List<TrackRow> buildFailureRows(SourceSummary src, int transpose, boolean autoFit) {
        List<SourceSummary.TrackSummary> nts = src.noteTracks();
        List<TrackRow> rows = new ArrayList<>(nts.size());

        List<Integer> noteIdx = noteIndices(nts);
        List<Integer> mutedList = sortedMuted();

        for (SourceSummary.TrackSummary t : nts) {
            rows.add(trackRow(t, transpose, autoFit, windowBase, noteIdx, mutedList));
        }

        return rows;
    }

    /** One source track's row data at the current conversion settings. */
    private TrackRow trackRow(SourceSummary.TrackSummary t, int transpose, boolean autoFit, int base,
            List<Integer> noteIdx, List<Integer> mutedList) {

        // With auto-fit the row previews the shift bestShiftFor picks for this track's histogram;
        // otherwise no extra shift applies.
        int shift = autoFit ? SourceSummary.bestShiftFor(t.pitchHist(), transpose, base) : 0;

        String name = t.name().isBlank() ? "" : " '" + t.name() + "'";
        // A named track labels as "3 · Piano", an unnamed one as "Track 3".
        String label = t.name().isBlank() ? "Track " + t.index() : t.index() + " · " + t.name();
        // Example head: "Track 3 'Piano' - 1,204 notes, C3..C6 (3.0 oct), 82% in window at current
        // settings".
        String head = "Track " + t.index() + name + " - " + String.format(Locale.ROOT, "%,d", t.noteCount())
                + " notes, " + rangeText(t.minPitch(), t.maxPitch())
                + ", " + pctIn(t.pitchHist(), transpose, shift, base, t.noteCount()) + "% in window at current settings";

        String hover, state;
        // Muted is checked first, so a muted track never reads as solo.
        if (mutedList.contains(t.index())) {
            state = " - muted, not in this conversion - click to un-mute, right-click to solo";
        } else if (TrackMutes.isSolo(mutedList, t.index(), noteIdx)) {
            state = " (solo) - click to mute, right-click to un-mute all";
        } else {
            state = " - click to mute, right-click to solo";
        }
        hover = head + state;

        // The bar range includes transpose and shift, so it lines up with the window band on the
        // shared axis.
        return new TrackRow(KIND_TRACK, t.index(), label, t.noteCount(),
                t.minPitch() + transpose + shift, t.maxPitch() + transpose + shift, hover);
    }

    private static List<Integer> noteIndices(List<SourceSummary.TrackSummary> nts) {
        List<Integer> idx = new ArrayList<>(nts.size());
        for (SourceSummary.TrackSummary t : nts) idx.add(t.index());
        return idx;
    }

    private List<Integer> sortedMuted() {
        List<Integer> l = new ArrayList<>(muted);
        Collections.sort(l);
        return l;
    }

    private static String rangeText(int lo, int hi) {
        return midiName(lo) + ".." + midiName(hi) + " (" + Fmt.f1((hi - lo) / 12.0) + " oct)";
    }

    /** Percentage of a track's notes inside the window at the given shifts. */
    private static int pctIn(int[] hist, int transpose, int shift, int base, int noteCount) {
        // A zero or negative count returns 0 and avoids dividing by zero.
        if (noteCount <= 0) return 0;

        int in = 0;
        // Only the first 128 histogram entries, the MIDI pitch range, are considered.
        for (int k = 0; k < hist.length && k < 128; k++) {
            int e = k + transpose + shift;
            if (e >= base && e <= base + Notes.MAX_IDX) in += hist[k];
        }
        // Rounded percentage: 37 of 50 notes in the window gives 74.
        return (int) Math.round(100.0 * in / noteCount);
    }

    /* ---------- timeline ---------- */

    private static int histMin(int[] hist) {
        // Returns the lowest index with a positive count, or 0 when every count is zero, which
        // reads the same as index 0.
        for (int k = 0; k < hist.length; k++) if (hist[k] > 0) return k;
        return 0;
    }

    private static int histMax(int[] hist) {
        // Returns the highest index with a positive count, or 0 when every count is zero.
        for (int k = hist.length - 1; k >= 0; k--) if (hist[k] > 0) return k;
        return 0;
    }

    /** Song timeline: note counts per time bucket, min-gap pushes, the
     *  preview-start cursor and the playhead. */
    private void renderTimeline(class_332 ctx, class_327 tr, int y, int gutter, int mouseX, int mouseY, int viewTop,
            double playhead, double startCursor, boolean startCursorDead) {
        int tlLeft = left;
        int tlRight = left + width - gutter;
        int tlW = tlRight - tlLeft;
        int barBottom = y + TIMELINE_BAR_H;

        // A faint backdrop fills the bar area even when there are no notes.
        ctx.method_25294(tlLeft, y, tlRight, barBottom, 0x18000000);

        if (maxTimeBucket > 0) {
            for (int b = 0; b < ConvertDiag.TIME_BUCKETS; b++) {
                int in = diag.timeBins[ConvertDiag.IN][b];
                int fold = diag.timeBins[ConvertDiag.FOLD][b];
                int drop = diag.timeBins[ConvertDiag.DROP][b];

                int tot = in + fold + drop;
                if (tot == 0) continue;

                // Integer division spreads remainder pixels across buckets; with 96 buckets in 300
                // px, bucket 0 spans 0..3 and bucket 1 spans 3..6.
                int x0 = tlLeft + b * tlW / ConvertDiag.TIME_BUCKETS;
                int x1 = tlLeft + (b + 1) * tlW / ConvertDiag.TIME_BUCKETS;
                // A panel narrower than 96 px would give empty buckets, so each is widened to at
                // least 1 px.
                if (x1 <= x0) x1 = x0 + 1;

                // Bar height relative to the busiest bucket, at least 1 px for any non-empty one.
                int h = Math.max(1, (int) Math.round(tot * (double) TIMELINE_BAR_H / maxTimeBucket));

                int yy = barBottom;
                // The timeline stacks only in-window, folded and dropped counts; landings are
                // shown only in the register map.
                yy = segAt(ctx, x0, x1, yy, y, in, tot, h, COL_IN);
                yy = segAt(ctx, x0, x1, yy, y, fold, tot, h, COL_FOLD);
                segAt(ctx, x0, x1, yy, y, drop, tot, h, COL_DROP);
            }
        }

        // Buckets with notes pushed later by the minimum gap, in their own lane.
        for (int b = 0; b < ConvertDiag.TIME_BUCKETS; b++) {
            if (diag.spacedBins[b] == 0) continue;

            int x0 = tlLeft + b * tlW / ConvertDiag.TIME_BUCKETS;
            int x1 = tlLeft + (b + 1) * tlW / ConvertDiag.TIME_BUCKETS;
            if (x1 <= x0) x1 = x0 + 1;
            // Pushed buckets fill the 2 px lane between the bar bottom and the strip's end.
            ctx.method_25294(x0, barBottom, x1, y + TIMELINE_H, COL_SPACED);
        }

        // Start and end time labels.
        double playTotal = playbackTotalSeconds();
        if (playTotal > 0) {
            ctx.method_51433(tr, "0:00", tlLeft + 2, y + 2, TXT_GREY, false);
            String end = Fmt.mmss(playTotal);
            ctx.method_51433(tr, end, tlRight - tr.method_1727(end) - 2, y + 2, TXT_GREY, false);
        }

        // Preview-start cursor, dimmed when it lies past everything in the
        // conversion.
        if (startCursor >= 0 && diag.songSeconds > 0) {
            // Clamped to the bar so a cursor past the song end sits at the last column; the 3 px
            // cap on top marks it.
            double frac = clamp(startCursor / diag.songSeconds, 0, 1);
            int cx = Math.min(tlLeft + (int) Math.round(frac * tlW), tlRight - 1);
            int col = startCursorDead ? dim(COL_CURSOR) : COL_CURSOR;
            ctx.method_25294(cx, y, cx + 1, y + TIMELINE_H, col);
            ctx.method_25294(Math.max(tlLeft, cx - 1), y, Math.min(tlRight, cx + 2), y + 3, col);
        }

        // Playhead marker: one white column.
        if (playhead >= 0 && diag.songSeconds > 0) {
            // Also in source seconds; drawn only across the bar area, not the min-gap lane.
            double frac = clamp(playhead / diag.songSeconds, 0, 1);
            int x = tlLeft + (int) Math.round(frac * tlW);
            ctx.method_25294(Math.min(x, tlRight - 1), y, Math.min(x, tlRight - 1) + 1, barBottom, 0xFFFFFFFF);
        }

        if (tip == null && mouseY >= Math.max(y, viewTop) && mouseY < Math.min(y + TIMELINE_H, bottom)
                && mouseX >= tlLeft && mouseX < tlRight && playTotal > 0) {

            List<class_2561> lines = new ArrayList<>(3);
            // The hover time is in playback seconds, and the cursor line divides by tempoScale to
            // match, while a click stores source seconds.
            double tUnder = (mouseX - tlLeft) / (double) tlW * playTotal;
            lines.add(class_2561.method_43470("at " + Fmt.mmss(tUnder) + " - click: start here · right-click: clear start"));

            if (startCursor >= 0) {
                lines.add(class_2561.method_43470("start cursor at " + Fmt.mmss(startCursor / tempoScale)
                        + (startCursorDead ? " - past everything in this conversion" : "")));
            }

            // Clamped so the rightmost pixel still maps to the last bucket.
            int b = Math.min(ConvertDiag.TIME_BUCKETS - 1, Math.max(0, (mouseX - tlLeft) * ConvertDiag.TIME_BUCKETS / tlW));
            int in = diag.timeBins[ConvertDiag.IN][b];
            int fold = diag.timeBins[ConvertDiag.FOLD][b];
            int drop = diag.timeBins[ConvertDiag.DROP][b];

            int tot = in + fold + drop;
            int pushed = diag.spacedBins[b];
            if (tot > 0 || pushed > 0) {
                // Bucket times use playback seconds: with playTotal 192 and 96 buckets, bucket 10
                // covers 0:20 to 0:22.
                double t0 = b * playTotal / ConvertDiag.TIME_BUCKETS;
                double t1 = (b + 1) * playTotal / ConvertDiag.TIME_BUCKETS;
                StringBuilder s = new StringBuilder(Fmt.mmss(t0)).append("\u2013").append(Fmt.mmss(t1));

                if (tot > 0) {
                    s.append(" · ").append(tot).append(tot == 1 ? " note: " : " notes: ").append(in).append(" in");
                    if (fold > 0) s.append(", ").append(fold).append(" folded");
                    if (drop > 0) s.append(", ").append(drop).append(" dropped");
                }
                if (pushed > 0) s.append(" · ").append(pushed).append(" pushed later by min gap");

                lines.add(class_2561.method_43470(s.toString()));
            }
            tip = lines;
        }
    }

    /** A timeline stacked-bar segment, bottom-up, proportional within the
     *  bucket (same shape as the column bars' seg). */
    private static int segAt(class_332 ctx, int x0, int x1, int yy, int barTop, int v, int tot, int h, int color) {
        // Same rounding and clamping as seg, but across a pixel range instead of a column width.
        if (v == 0) return yy;

        int hk = Math.max(1, (int) Math.round(v * (double) h / tot));
        hk = Math.min(hk, yy - barTop);

        if (hk <= 0) return yy;
        ctx.method_25294(x0, yy - hk, x1, yy, color);
        return yy - hk;
    }

    /** The song's duration at the current tempo scale. */
    private double playbackTotalSeconds() {
        // Returns 0 when there are no diagnostics or no song length, which hides the time labels
        // and tooltip.
        if (diag == null || diag.songSeconds <= 0) return 0;
        return diag.songSeconds / tempoScale;
    }

    /* ---------- shared geometry ---------- */

    /** Top of the scrollable region: below the verdict line or the pinned
     *  lines; plain text lists scroll whole. */
    private int viewTop() {
        // Text mode scrolls from the panel top; failure mode drops below its pinned lines; full
        // mode drops below the single verdict line.
        if (textLines != null) return top;
        if (rowsFailure) return top + pinnedLines.size() * LINE_H;
        return top + VERDICT_H;
    }

    private int mapHeight() {
        // Compact: 2 + 16 px of header and bar plus 10 px for labels; full: 8 + 24 plus 8.
        return width < COMPACT_BELOW ? 28 : 40;
    }

    private int contentHeight() {
        // Must match the stacking the renderers use, or scrolling and the thumb would misreport
        // the end of the content.
        if (textLines != null) return textLines.size() * LINE_H;
        if (rowsFailure) return trackRows.size() * ROW_H;
        if (diag == null) return 0;
        return mapHeight() + trackRows.size() * ROW_H + TIMELINE_H;
    }

    /* ---------- helpers ---------- */

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** The same colour at reduced alpha. */
    private static int dim(int argb) {
        // Replaces the alpha with 0x50 and keeps the RGB.
        return (argb & 0x00FFFFFF) | 0x50000000;
    }

    private static String midiName(int midi) {
        // Octave numbering puts pitch 60 at C4; floorMod and floorDiv keep negatives consistent,
        // so -1 names B-2.
        return CHROMA[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
    }

    /* ---------- record ---------- */

    @Environment(EnvType.CLIENT)
    private record TrackRow(int kind, int smfIndex, String label, int noteCount, int barLo, int barHi, String hover) { }
}
