package net.beldania.metrognome.play;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.MetrognomeClient;
import net.beldania.metrognome.config.MetrognomeConfig;
import net.beldania.metrognome.midi.ConvertDiag;
import net.beldania.metrognome.midi.ConvertStats;
import net.beldania.metrognome.midi.MidiConverter;
import net.beldania.metrognome.midi.Smf;
import net.beldania.metrognome.score.Score;
import net.beldania.metrognome.score.Scores;
import net.beldania.metrognome.score.SourceTimeMap;
import net.beldania.metrognome.score.Strike;
import net.beldania.metrognome.track.Track;
import net.beldania.metrognome.track.TrackText;
import net.beldania.metrognome.util.Fmt;
import net.minecraft.class_310;

/**
 * The playback coordinator. A small state machine, ticked from the client tick,
 * that validates the open instrument screen, then fires a strike on each frame
 * a note comes due.
 *
 * <p>Every timing decision this class makes is in <em>virtual seconds</em>: the
 * clock leaves out time spent paused, frozen, or in a stalled render frame,
 * instead of believing the wall clock. A wall-clock scheduler would read a
 * stalled frame as elapsed time and fire the whole backlog at once; virtual
 * time has no backlog, so the song resumes on the beat it had.
 *
 * <p>Everything runs on the client thread. Nothing blocks, nothing sleeps.
 */
@Environment(EnvType.CLIENT)
public final class PlayController {

    /** What {@link #preview()} found at the configured source. */
    @Environment(EnvType.CLIENT)
    public record Preview(Preview.Kind kind, String summary, Score score, ConvertStats stats, ConvertDiag diag,
                          double sourceBpm, SourceTimeMap timeMap) {
        /** {@link #PATH} and {@link #PARSE} mean the configured source did not load; {@link #MUTED} means it parsed but every track was muted. */
        @Environment(EnvType.CLIENT)
        public enum Kind { OK, PATH, PARSE, EMPTY, MUTED }

        public boolean ok() {
            return kind == Kind.OK;
        }
    }

    /** Where the coordinator is in its life cycle. */
    @Environment(EnvType.CLIENT)
    public enum State {
        IDLE, VALIDATING, PLAYING, FINISHING, DONE, FAILED
    }

    /** Ticks the open screen gets to settle before it is validated (0.3 s). */
    private static final int VALIDATE_TICKS = 6;

    /** How often debug mode reports progress, in strikes. */
    private static final int DEBUG_LOG_EVERY = 200;

    /** A render gap above this (0.4 s) is treated as the loop stalling, not as song time. */
    private static final long FREEZE_GAP_NANOS = 400_000_000L;

    /** Ceiling on strikes fired in one frame; the rest go out on the next frame. */
    private static final int MAX_STRIKES_PER_FRAME = 128;

    private final MetrognomeConfig cfg;

    // All of this is client-thread state; no locks.
    private State state = State.IDLE;
    private String status = "idle";
    private int timer;
    private Score score;
    private ConvertStats stats;
    private ConvertDiag diag;
    private SourceTimeMap timeMap;
    private InstrumentGui.Handle gui;
    private long startNanos;
    private long frozenNanos;
    private long freezeStartNanos;
    private boolean frozen;
    /**
     * {@code true} while the user has paused the run. This is a flag on top of
     * the state: the clock stays frozen while it is set, and only
     * {@link #resume()} clears it.
     */
    private boolean paused;
    private long lastFrameNanos;
    private double endSeconds;
    private int next;
    private int baseIndex;
    private int sent;
    private int lastLogged;

    public PlayController(MetrognomeConfig cfg) {
        this.cfg = cfg;
    }

    // ---------------------------------------------------------------- preview

    /**
     * Resolve what is currently configured to a note list without committing to
     * a run, including conversion stats.
     */
    public Preview preview() {
        try {
            if (cfg.trackPath != null && !cfg.trackPath.isBlank()) return previewTrack();
            return previewMidi();
        } catch (Exception e) {
            return new Preview(Preview.Kind.PARSE, "conversion failed: " + describe(e), null, null, null, 0, null);
        }
    }

    private Preview previewTrack() throws Exception {
        Path p = Path.of(cfg.trackPath);
        if (!Files.isRegularFile(p)) {
            return new Preview(Preview.Kind.PATH, "track not found: " + cfg.trackPath, null, null, null, 0, null);
        }
        List<String> warnings = new ArrayList<>();
        Track t = TrackText.parse(Files.readString(p, StandardCharsets.UTF_8), stem(p), warnings);
        for (String w : warnings) MetrognomeClient.LOGGER.warn("[Metrognome] {}: {}", stem(p), w);
        Score raw = Scores.fromTrack(t);
        double sourceBpm = raw.tempoBpm();
        Score deduped = Scores.dedupe(raw);
        Score s = retempo(deduped);
        if (s.strikes().isEmpty()) {
            return new Preview(Preview.Kind.EMPTY, "no playable notes in " + stem(p), null, null, null, sourceBpm, null);
        }
        // The time map pairs the deduped score with its retempoed copy, so the strike indexes of
        // the two line up one to one.
        return new Preview(Preview.Kind.OK, summarise(s, null), s, null, null, sourceBpm,
                SourceTimeMap.of(deduped, s));
    }

    private Preview previewMidi() throws Exception {
        if (cfg.midiPath == null || cfg.midiPath.isBlank()) {
            return new Preview(Preview.Kind.PATH, "set a MIDI file first", null, null, null, 0, null);
        }
        Path p = Path.of(cfg.midiPath);
        if (!Files.isRegularFile(p)) {
            return new Preview(Preview.Kind.PATH, "MIDI not found: " + cfg.midiPath, null, null, null, 0, null);
        }
        Smf smf = Smf.parse(Files.readAllBytes(p));
        ConvertDiag diag = new ConvertDiag();
        MidiConverter.Result r;
        try {
            r = MidiConverter.convert(smf, stem(p), cfg.toConvertOptions(), diag);
        } catch (MidiConverter.AllTracksMutedException e) {
            // 6.0e7 microseconds per minute divided by the first tempo in microseconds per quarter
            // gives BPM; for example, 500000 gives 120.
            return new Preview(Preview.Kind.MUTED, e.getMessage(), null, null, null, 6.0e7 / MidiConverter.firstTempoUs(smf), null);
        }
        double sourceBpm = r.stats().sourceBpm;
        Score deduped = Scores.dedupe(r.score());
        Score s = retempo(deduped);
        if (s.strikes().isEmpty()) {
            return new Preview(Preview.Kind.EMPTY, "no playable notes in " + stem(p), null, null, null, sourceBpm, null);
        }
        return new Preview(Preview.Kind.OK, summarise(s, r.stats()), s, r.stats(), diag, sourceBpm,
                SourceTimeMap.of(deduped, s));
    }

    // ---------------------------------------------------------------- control

    /**
     * Convert the configured source and begin playing it on the instrument
     * screen that must already be open. Starts from the beginning; see
     * {@link #start(double)} for starting at the timeline cursor.
     */
    public void start() {
        start(Double.NaN);
    }

    /**
     * Convert the configured source and begin playing it on the instrument
     * screen that must already be open.
     *
     * <p>A non-NaN {@code cursorSourceSeconds} starts playback at the first
     * resolved note onset at or after that instant. The cursor is in
     * <em>source</em> seconds, so it does not depend on the tempo scale.
     */
    public void start(double cursorSourceSeconds) {
        Preview p = preview();
        if (!p.ok()) { fail(p.summary()); return; }
        int idx = 0;
        if (!Double.isNaN(cursorSourceSeconds) && p.timeMap() != null) {
            idx = p.timeMap().firstIndexAtOrAfterSource(cursorSourceSeconds);
            // A negative index means no note onset lies at or after the cursor.
            if (idx < 0) {
                // The cursor is past every kept note this run.
                double scale = cfg.tempoScale > 0 ? cfg.tempoScale : 1.0;
                fail("nothing to play at or after " + Fmt.mmss(cursorSourceSeconds / scale)
                        + " - right-click the timeline to clear the start cursor, or un-mute a track");
                return;
            }
        }
        // start(Score) calls reset(), so stats, diag, timeMap and the cursor are set only
        // afterwards, and only when it did not fail.
        start(p.score());
        if (isRunning()) {
            stats = p.stats();
            diag = p.diag();
            timeMap = p.timeMap();
            // baseIndex is set after start(Score) but before validation ends, so tickValidating()
            // sees it when anchoring the clock.
            baseIndex = idx;
            next = idx;
        }
    }

    /** Play a prepared score from the beginning. */
    public void start(Score s) {
        reset();
        if (s == null || s.strikes().isEmpty()) { fail("nothing to play - load a MIDI or a track first"); return; }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) { fail("not in a world"); return; }
        InstrumentGui.Handle h = InstrumentGui.find();
        if (h == null) {
            fail("no instrument GUI open - right-click the instrument, then start playback with the screen still open");
            return;
        }
        score = s;
        gui = h;
        endSeconds = endSeconds(s);
        state = State.VALIDATING;
        timer = VALIDATE_TICKS;
        status = "checking the " + h.instrumentName() + " keys";
    }

    /**
     * Per client tick: check the world and the instrument screen are still
     * there, and run the validation countdown.
     */
    public void tick() {
        if (!isRunning()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) { fail("left world"); return; }
        // Paused runs skip the GUI-open check here; resume() checks it instead, so closing the
        // screen while paused only fails on resume.
        if (paused) return;
        if (!InstrumentGui.stillOpen(gui)) {
            fail("the instrument GUI closed - reopen it and start again");
            return;
        }
        if (state == State.VALIDATING) tickValidating();
    }

    private void tickValidating() {
        // Post-decrement: with VALIDATE_TICKS = 6 the check runs on the seventh tick after start,
        // once the counter has reached zero.
        if (timer-- > 0) return;
        String bad = InstrumentGui.validate(gui.handler());
        if (bad != null) { fail(bad); return; }
        state = State.PLAYING;
        // Resuming partway in back-dates the origin by the base strike's time, so virtualSeconds()
        // starts at that strike's onset and it comes due on the first frame instead of after a
        // silent lead-in.
        startNanos = (baseIndex == 0) ? System.nanoTime()
                : System.nanoTime() - SourceTimeMap.nanosAtLeast(score.strikes().get(baseIndex).time());
        frozenNanos = 0;
        frozen = false;
        lastFrameNanos = 0;
        status = "playing " + score.name() + fromTag();
        MetrognomeClient.LOGGER.info("[Metrognome] playing {} on the {} - {} strikes, {} s{}",
                score.name(), gui.instrumentName(), runTotal(), String.format(Locale.ROOT, "%.1f", endSeconds), fromTag());
    }

    /**
     * Drive the song to the virtual clock. Called once per rendered frame.
     *
     * <p>A frame gap above {@link #FREEZE_GAP_NANOS} is added to the frozen time
     * rather than counted as song time, so a stalled frame does not fire the
     * backlog at once.
     */
    public void onFrame() {
        if (state != State.PLAYING && state != State.FINISHING) return;
        class_310 mc = class_310.method_1551();
        long nowNanos = System.nanoTime();
        // The first frame of a run has no predecessor, so its gap reads as zero rather than the
        // whole time since nanoTime's origin, which would look like a huge stall.
        long sinceLastFrame = (lastFrameNanos == 0) ? 0 : nowNanos - lastFrameNanos;
        lastFrameNanos = nowNanos;
        // The pause and freeze check comes before thaw() and the GUI check, so a paused run
        // neither advances its clock nor fails because the screen is hidden.
        if (paused || mc.method_1493()) {
            freeze();
            return;
        }
        boolean wasFrozen = frozen;
        thaw();
        // wasFrozen is checked because the gap since the last frame during a pause or freeze is
        // already counted by thaw(); adding it again would push the schedule back twice.
        if (!wasFrozen && sinceLastFrame > FREEZE_GAP_NANOS) {
            frozenNanos += sinceLastFrame;
            MetrognomeClient.LOGGER.warn("[Metrognome] the render loop stalled for {} ms - holding the schedule there"
                    + " rather than firing the backlog into one tick", sinceLastFrame / 1_000_000);
        }
        mc.method_61964().method_61939();
        if (!InstrumentGui.stillOpen(gui)) {
            fail("the instrument GUI closed mid-song - reopen it and start again");
            return;
        }

        double now = virtualSeconds();
        if (state == State.PLAYING) {
            List<Strike> strikes = score.strikes();
            int thisFrame = 0;
            // Fire every strike that has come due, up to the per-frame cap.
            while (next < strikes.size() && strikes.get(next).time() <= now) {
                // The cap is checked before consuming a strike, so at most 128 go out per frame
                // and the cursor stays on the first unsent one.
                if (thisFrame >= MAX_STRIKES_PER_FRAME) {
                    // Leave the rest for the next frame.
                    MetrognomeClient.LOGGER.warn("[Metrognome] more than {} strikes came due in one frame"
                            + " - capping, the rest go next frame", MAX_STRIKES_PER_FRAME);
                    break;
                }
                Strike s = strikes.get(next);
                next++;
                thisFrame++;
                int slot = s.rawSlot();
                // A strike without a slot advances the cursor but sends nothing.
                if (slot < 0) continue;
                if (!Actions.strike(slot, s.chord())) {
                    fail("the click could not be sent - the instrument screen went away mid-song");
                    return;
                }
                sent++;
            }
            if (cfg.debug && sent - lastLogged >= DEBUG_LOG_EVERY) {
                lastLogged = sent;
                MetrognomeClient.LOGGER.info("[Metrognome] {}/{} strikes at {} s",
                        sent, strikes.size(), String.format(Locale.ROOT, "%.1f", now));
            }
            // Reaching the end of the list moves to FINISHING rather than DONE, so the last notes
            // can ring out until endSeconds.
            if (next >= strikes.size()) {
                state = State.FINISHING;
                status = "finishing - " + sent + " strikes sent";
            }
        }
        // This is not an else branch, so a run that just entered FINISHING can reach DONE on the
        // same frame if endSeconds has already passed.
        if (state == State.FINISHING && now >= endSeconds) {
            state = State.DONE;
            status = "done - " + sent + " strikes in " + String.format(Locale.ROOT, "%.1f", now) + " s";
            MetrognomeClient.LOGGER.info("[Metrognome] {}", status);
        }
    }

    /** Stop now; whatever was sent stays sent. */
    public void cancel() {
        // Calling cancel when not running also clears a DONE or FAILED state back to IDLE.
        if (!isRunning()) { state = State.IDLE; status = "idle"; return; }
        int done = position();
        int all = runTotal();
        // Progress is read before reset() zeroes the cursor and the score.
        reset();
        status = "stopped at " + done + "/" + all;
    }

    /** Stop because the precondition broke. */
    public void abort(String why) {
        // reset() sets IDLE first; FAILED is set after it, so the failure state persists. Unlike
        // fail(), this does not log.
        reset();
        state = State.FAILED;
        status = "failed: " + why;
    }

    /**
     * Hold the song where it is. The converted score, the strike cursor and the
     * clock are preserved, and no strikes are sent while paused.
     */
    public void pause() {
        if (!isRunning() || paused) return;
        paused = true;
        freeze();
        status = "paused - " + position() + "/" + runTotal() + fromTag();
    }

    /**
     * Carry on from where the song was paused, provided the instrument screen
     * is still open. The clock did not advance while paused. This does not
     * re-validate the keys.
     */
    public void resume() {
        if (!paused) return;
        if (!isRunning()) return;
        if (!InstrumentGui.stillOpen(gui)) {
            fail("the instrument GUI is no longer open - reopen it and start again");
            return;
        }
        paused = false;
        status = "playing " + score.name() + fromTag();
    }

    /**
     * Move a paused run to strike {@code index}. Ignored when not paused or
     * when the index is out of range.
     */
    public void seek(int index) {
        if (!isRunning() || !paused || score == null) return;
        if (index < 0 || index >= total()) return;
        // During VALIDATING the clock is anchored only when validation ends, from baseIndex, so
        // moving the cursor is enough.
        if (state == State.VALIDATING) {
            // The clock has not started yet; just move the cursor.
            baseIndex = index;
            next = index;
            status = "paused - " + position() + "/" + runTotal() + fromTag();
            return;
        }
        next = index;
        // A seek before the run's start extends the run back to it.
        baseIndex = Math.min(baseIndex, index);
        // A seek from FINISHING back into the list has to fire strikes again, so the state returns
        // to PLAYING.
        if (state == State.FINISHING) state = State.PLAYING;
        // Move the clock origin so this strike's time reads as "now".
        long tNanos = SourceTimeMap.nanosAtLeast(score.strikes().get(index).time());
        // While frozen, virtualSeconds() reads freezeStartNanos - startNanos - frozenNanos, so
        // anchoring on freezeStartNanos makes it read exactly tNanos; the freeze time still to
        // accrue is subtracted later by thaw().
        if (frozen) startNanos = freezeStartNanos - frozenNanos - tNanos;
        else startNanos = System.nanoTime() - frozenNanos - tNanos;
        status = "paused - " + position() + "/" + runTotal() + fromTag();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return state != State.IDLE && state != State.DONE && state != State.FAILED;
    }

    public State state() {
        return state;
    }

    public String status() {
        return status;
    }

    public int progress() {
        int all = runTotal();
        // position() can pass runTotal() only if the cursor ran past the end; min caps the
        // percentage at 100.
        return all <= 0 ? 0 : 100 * Math.min(position(), all) / all;
    }

    /** Notes played <em>this run</em>. */
    public int position() {
        return Math.max(0, next - baseIndex);
    }

    /** Notes in this run. Equals {@link #total()} unless a start cursor was set. */
    public int runTotal() {
        return total() - baseIndex;
    }

    public int strikesSent() {
        return sent;
    }

    public int total() {
        return score == null ? 0 : score.strikes().size();
    }

    public Score score() {
        return score;
    }

    public ConvertStats stats() {
        return stats;
    }

    public ConvertDiag diag() {
        return diag;
    }

    /** The active run's source-timeline map, or null when there is none. */
    public SourceTimeMap timeMap() {
        return timeMap;
    }

    /** The song clock in virtual seconds. Zero outside a playing run. */
    public double elapsedSeconds() {
        if (state != State.PLAYING && state != State.FINISHING) return 0;
        return virtualSeconds();
    }

    /**
     * The instrument this would play on: the run's own handle while a run holds
     * one, otherwise whatever screen is open right now; empty if neither.
     */
    public String instrumentName() {
        if (gui != null) return gui.instrumentName();
        InstrumentGui.Handle h = InstrumentGui.find();
        return h == null ? "" : h.instrumentName();
    }

    /** The config this coordinator reads. */
    public MetrognomeConfig config() {
        return cfg;
    }

    /** Status suffix naming the start point when the run began partway in. */
    private String fromTag() {
        if (baseIndex == 0 || timeMap == null) return "";
        double scale = cfg.tempoScale > 0 ? cfg.tempoScale : 1.0;
        return " from " + Fmt.mmss(timeMap.sourceOnsetAt(baseIndex) / scale);
    }

    // ---------------------------------------------------------------- internals

    /**
     * Seconds since the song began, minus all frozen time. While frozen this
     * reads the instant the freeze began.
     */
    private double virtualSeconds() {
        long now = System.nanoTime();
        long elapsed = now - startNanos - frozenNanos;
        // While frozen, the running freeze has not yet been added to frozenNanos, so it is
        // subtracted here to keep the clock still.
        if (frozen) elapsed -= now - freezeStartNanos;
        return elapsed / 1e9;
    }

    private void freeze() {
        if (frozen) return;
        frozen = true;
        freezeStartNanos = System.nanoTime();
    }

    private void thaw() {
        if (!frozen) return;
        frozenNanos += System.nanoTime() - freezeStartNanos;
        frozen = false;
    }

    /**
     * Song length in seconds: the latest strike end, including its ring, plus
     * 0.4 s.
     */
    public static double endSeconds(Score s) {
        double end = 0;
        for (Strike st : s.strikes()) end = Math.max(end, st.time() + st.ring());
        // 0.4 s of tail after the last ring ends before the run counts as done.
        return end + MidiConverter.FINAL_TAIL_S;
    }

    private Score retempo(Score s) {
        double scale = cfg.tempoScale;
        // With scale 1, a non-positive scale or an unknown tempo, the score is returned as is.
        // Otherwise times and ring lengths are divided and the BPM multiplied; for example, scale
        // 2 turns a strike at 3 s into 1.5 s and 100 BPM into 200.
        if (scale == 1.0 || scale <= 0 || s.tempoBpm() <= 0) return s;
        List<Strike> out = new ArrayList<>(s.strikes().size());
        for (Strike st : s.strikes()) {
            out.add(new Strike(st.time() / scale, st.ring() / scale, st.idx(), st.chord(), st.ord()));
        }
        return new Score(s.name(), scale * s.tempoBpm(), out);
    }

    private String summarise(Score s, ConvertStats st) {
        StringBuilder b = new StringBuilder();
        b.append(s.name()).append(": ").append(s.strikes().size()).append(" strikes, ")
                .append(Fmt.f0(s.tempoBpm())).append(" BPM, ~")
                .append(Fmt.f1(endSeconds(s))).append(" s");
        if (st != null) {
            b.append(" | ").append(Fmt.f0(st.inWindowPct())).append("% in-octave, ")
                    .append(Fmt.f0(st.foldedPct())).append("% folded, ")
                    .append(Fmt.f0(st.droppedPct())).append("% dropped");
            // 24 semitones is the two-octave range the message names; larger spans are reported in
            // octaves.
            if (st.spanSemitones > 24) {
                b.append(" (spans ").append(Fmt.f1(st.spanSemitones / 12.0))
                        .append(" octaves, the instrument has 2)");
            }
            if (st.spaced > 0) b.append(" (").append(st.spaced).append(" spaced by the min-gap throttle)");
        }
        return b.toString();
    }

    private static String stem(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mid" whole instead of returning an empty
        // stem.
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static String describe(Exception e) {
        String m = e.getMessage();
        // A blank message falls back to the exception's simple class name, so the summary is never
        // empty.
        return m == null || m.isBlank() ? e.getClass().getSimpleName() : m;
    }

    private void reset() {
        state = State.IDLE;
        status = "idle";
        timer = 0;
        score = null;
        stats = null;
        diag = null;
        timeMap = null;
        gui = null;
        startNanos = 0;
        frozenNanos = 0;
        freezeStartNanos = 0;
        frozen = false;
        paused = false;
        lastFrameNanos = 0;
        endSeconds = 0;
        next = 0;
        baseIndex = 0;
        sent = 0;
        lastLogged = 0;
    }

    private void fail(String why) {
        state = State.FAILED;
        status = "failed: " + why;
        MetrognomeClient.LOGGER.warn("[Metrognome] {}", why);
    }
}
