package net.beldania.metrognome.config;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.midi.FoldMode;
import net.beldania.metrognome.midi.TrackMutes;

/**
 * One song's remembered settings, captured from and applied to the live
 * {@link MetrognomeConfig}.
 */
@Environment(EnvType.CLIENT)
public final class SongSettings {

  /** Epoch seconds of the last time this song was used. */
  public long lastUsed;
  /**
   * Defaults match a fresh MetrognomeConfig only as far as these initialisers agree with it.
   */
  public int transpose = Limits.TRANSPOSE.def();
  public double tempoScale = Limits.TEMPO_SCALE_DEFAULT;
  public List<Integer> mutedTracks = new ArrayList<>();
  public String fold = FoldMode.SMART.label();
  /** Autofit flag; on by default. */
  public boolean autoFit = true;

  /** Default settings. The {@code lastUsed} of a default block is 0. */
  public static SongSettings defaults() {
    return new SongSettings();
  }

  /** Capture the current settings (transpose/tempo/mutes/fold/autofit) from the live config. */
  public static SongSettings captureFrom(MetrognomeConfig cfg) {
    SongSettings s = new SongSettings();
    s.transpose = cfg.transpose;
    s.tempoScale = cfg.tempoScale;
    // Copied so later edits to the live list don't change the stored block.
    s.mutedTracks = new ArrayList<>(cfg.mutedTracks);
    s.fold = cfg.fold;
    s.autoFit = cfg.autoFit;
    return s;
  }

  /**
   * Apply these settings onto {@code cfg}, clamped and normalised: this is where a
   * hand-edited metrognome-songs.json enters the live config. Unknown folds become
   * SMART, transpose and tempo scale are clamped, mute indices go through
   * {@link TrackMutes#normalise}.
   */
  public void applyTo(MetrognomeConfig cfg) {
    cfg.transpose = Limits.TRANSPOSE.clamp(this.transpose);
    cfg.tempoScale = Limits.clampTempoScale(this.tempoScale);
    cfg.mutedTracks = TrackMutes.normalise(this.mutedTracks);
    // A null or unrecognised label falls back to SMART rather than failing the load.
    cfg.fold = (this.fold != null && FoldMode.fromLabel(this.fold) != null)
        ? this.fold : FoldMode.SMART.label();
    // No normalising needed; Gson leaves a missing boolean at its field default, true.
    cfg.autoFit = this.autoFit;
  }
}
