package net.beldania.metrognome.play;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.MetrognomeClient;
import net.beldania.metrognome.config.MetrognomeConfig;
import net.beldania.metrognome.notes.Notes;
import net.beldania.metrognome.score.Score;
import net.beldania.metrognome.score.SourceTimeMap;
import net.beldania.metrognome.score.Strike;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Audition: plays a score locally through the client's sound engine, without clicking anything,
 * timed by the score's own strike times. Each strike is played with {@link #playIdx}.
 */
@Environment(EnvType.CLIENT)
public final class Audition {

    private final MetrognomeConfig cfg;

    private Score score;
    /** The sound the current score is played with. */
    private class_3414 sound = class_3417.field_15114.comp_349();
    private long startNanos;
    /** Real time of the last frame, kept so a pause can be charged against the start time. */
    private long lastFrameNanos;
    /** Next strike to play. */
    private int next;
    /** The strike that started the run, kept so its progress measures only what it was asked to play. */
    private int base;
    private boolean playing;

    public Audition(MetrognomeConfig cfg) {
        this.cfg = cfg;
    }

    /** Start playback from the first strike of the score, discarding any run in progress. */
    public void start(Score score, String instrumentName) {
        startFrom(score, instrumentName, 0);
    }

    /**
     * Start playback at {@code startIndex} rather than the beginning. The clock starts as if the
     * strikes before it had already played.
     */
    public void startFrom(Score score, String instrumentName, int startIndex) {
        // Stopping first means that a rejected start still ends any earlier run.
        stop();
        if (score == null || score.strikes().isEmpty()) return;
        // This range check also guarantees base is below the strike count, so progress() never
        // divides by zero.
        if (startIndex < 0 || startIndex >= score.strikes().size()) return;
        this.score = score;
        this.sound = soundFor(instrumentName);
        this.next = startIndex;
        this.base = startIndex;
        final long now = System.nanoTime();
        // The start is backdated by the strike's time, so that strike falls due on the first
        // frame.
        this.startNanos = startIndex == 0 ? now
                : now - SourceTimeMap.nanosAtLeast(score.strikes().get(startIndex).time());
        this.lastFrameNanos = now;
        this.playing = true;
        MetrognomeClient.LOGGER.info("[Metrognome] auditioning {} locally: {} strikes, {} s{}",
                score.name(), score.strikes().size(), score.durationSeconds(),
                startIndex == 0 ? "" : " (from strike " + startIndex + ")");
    }

    /**
     * Jump to a strike while playing; the clock is moved to that strike's time.
     */
    public void seek(int index) {
        if (!playing || score == null || index < 0 || index >= score.strikes().size()) return;
        next = index;
        // Seeking backwards lowers base so progress stays between 0 and 100. Seeking forward keeps
        // the original base.
        base = Math.min(base, index);
        // Strikes between the old and new positions are skipped without sounding, or replayed when
        // seeking back.
        startNanos = System.nanoTime()
                - SourceTimeMap.nanosAtLeast(score.strikes().get(index).time());
    }

    public void stop() {
        playing = false;
        score = null;
        next = 0;
        base = 0;
    }

    /** Called every frame: play whatever strikes are now due, and stop when the last one has
     *  finished ringing. */
    public void onFrame() {
        if (!playing || score == null) return;
        final class_310 mc = class_310.method_1551();
        final long realNow = System.nanoTime();
        // Paused: shift the start instead of advancing the clock, so playback resumes where it
        // left off.
        if (mc.method_1493()) {
            // The time spent paused is added to the start, so elapsed score time is unchanged on
            // resume.
            startNanos += realNow - lastFrameNanos;
            lastFrameNanos = realNow;
            return;
        }
        lastFrameNanos = realNow;
        // The volume is clamped to 0 to 1. At 0 the strikes still advance but make no sound.
        final float volume = (float) Math.max(0.0, Math.min(1.0, cfg.auditionVolume));

        final long now = realNow - startNanos;
        final List<Strike> strikes = score.strikes();
        // Every overdue strike plays in one frame, so a slow frame bunches notes rather than
        // dropping them.
        while (next < strikes.size() && nanosOf(strikes.get(next).time()) <= now) {
            if (volume > 0) sound(strikes.get(next), volume);
            next++;
        }
        if (next >= strikes.size()) {
            // The strike list is non-empty while playing, so this index is valid.
            final Strike last = strikes.get(strikes.size() - 1);
            // Stopping waits for the last strike's ring time, not just its start.
            if (now >= nanosOf(last.time() + last.ring())) stop();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public Score score() {
        return score;
    }

    /** Progress through the run, 0-100: strikes played since the run's starting strike out of
     *  those from it to the end. */
    public int progress() {
        if (score == null || score.strikes().isEmpty()) return 0;
        // For example, base 10, 30 strikes and next 20 gives 10 * 100 / 20 = 50.
        return Math.min(100, Math.max(0, next - base) * 100 / (score.strikes().size() - base));
    }

    /** Time since playback started, or 0 when nothing is playing. */
    public double elapsedSeconds() {
        if (!playing || score == null) return 0;
        return (System.nanoTime() - startNanos) / 1e9;
    }

    /** Map an instrument name ({@code "bass drum"}, ...) to its sound. Unknown or blank names get
     *  the default sound. */
    public static class_3414 soundFor(String instrumentName) {
        // The name is normalised so "Bass Drum", "bass-drum" and "bass_drum" all match the same
        // case.
        final String key = instrumentName == null ? "" : instrumentName.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '_').replace('-', '_');
        return switch (key) {
            case "bass_drum" -> class_3417.field_15047.comp_349();
            case "snare_drum" -> class_3417.field_14708.comp_349();
            case "sticks" -> class_3417.field_15204.comp_349();
            case "bass_guitar" -> class_3417.field_14624.comp_349();
            case "flute" -> class_3417.field_14989.comp_349();
            case "bell" -> class_3417.field_14793.comp_349();
            case "guitar" -> class_3417.field_14903.comp_349();
            case "chime" -> class_3417.field_14725.comp_349();
            case "xylophone" -> class_3417.field_14776.comp_349();
            case "iron_xylophone" -> class_3417.field_18308.comp_349();
            case "cow_bell" -> class_3417.field_18309.comp_349();
            case "didgeridoo" -> class_3417.field_18310.comp_349();
            case "bit" -> class_3417.field_18311.comp_349();
            case "banjo" -> class_3417.field_18312.comp_349();
            case "pling" -> class_3417.field_14622.comp_349();
            default -> class_3417.field_15114.comp_349();
        };
    }

    /**
     * Play one tone at pitch index {@code idx}, pitched by {@link Notes#pitchMultiplier}.
     */
    public static void playIdx(class_3414 sound, int idx, float volume) {
        // Invalid sounds or indices play nothing, so a bad strike cannot throw mid-playback.
        if (sound == null || idx < 0 || idx > Notes.MAX_IDX) return;
        final class_310 mc = class_310.method_1551();
        if (mc.method_1483() == null) return;
        mc.method_1483().method_4873(new class_1109(
                sound.comp_3319(), class_3419.field_15247, volume, Notes.pitchMultiplier(idx),
                class_1113.method_43221(), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
    }

    public MetrognomeConfig config() { return cfg; }

    /** One strike: a single tone, or each tone of its chord. */
    private void sound(Strike s, float volume) {
        if (s.chord() == null) {
            playIdx(sound, s.idx(), volume);
            return;
        }
        // Each chord member is played at full volume, so chords sound louder than single tones.
        for (int idx : Notes.chordMemberIndices(s.idx(), s.chord())) {
            playIdx(sound, idx, volume);
        }
    }

    private static long nanosOf(double seconds) {
        // The cast truncates toward zero, so a fraction of a nanosecond never delays a strike.
        return (long) (seconds * 1e9);
    }
}
