package net.beldania.metrognome.midi;

import java.util.Set;

import net.beldania.metrognome.notes.Notes;

/**
 * The conversion flags gathered into one object, with the shared defaults.
 */
public final class ConvertOptions {

  public int transpose = 0;
  /**
   * Base midi of the reachable window; folding and dropping are measured against it.
   */
  public int midiBase = Notes.DEFAULT_MIDI_BASE;
  public boolean melody = false;
  /**
   * Null means all tracks; a value selects one source track.
   */
  public Integer trackIdx = null;
  /** Source tracks excluded from emission. */
  public Set<Integer> mutedTracks = Set.of();
  /** Keep each track as its own line instead of interleaving them. */
  public boolean separateTracks = false;
  /** Spread simultaneous stacks into arpeggios. */
  public boolean arpeggiate = false;
  /** Simultaneity window for chord detection, in milliseconds. */
  public int chordWindowMs = 15;
  /** Gap between successive notes of an arpeggio, in milliseconds. */
  public int arpSpacingMs = 28;
  /** Fold mode for out-of-window notes. */
  public FoldMode fold = FoldMode.SMART;
  public boolean sustain = false;
  /** Roll width in milliseconds. */
  public int rollMs = 150;
  /**
   * Automatic shifting, recorded as autoShifts in ConvertStats; on by default.
   */
  public boolean auto = true;
  /** Minimum emitted gap in milliseconds; 0 = off. */
  public int minGapMs = 0;
  /** Concurrent (chord) emission. */
  public boolean chords = false;

  /** The plain defaults. */
  public static ConvertOptions defaults() {
    return new ConvertOptions();
  }

  /** Defaults with melody, a 22 ms gap floor and chords enabled. */
  public static ConvertOptions goldenDefaults() {
    ConvertOptions o = new ConvertOptions();
    o.melody = true;
    // A 22 ms floor here; plain defaults use 0, which turns it off.
    o.minGapMs = 22;
    o.chords = true;
    return o;
  }

  /** Field-by-field copy (the muted-track set is shared, not copied). */
  public ConvertOptions copy() {
    ConvertOptions o = new ConvertOptions();
    o.transpose = transpose;
    o.midiBase = midiBase;
    o.melody = melody;
    o.trackIdx = trackIdx;
    // Shared by reference: mutating the set through either copy affects both, so assign a new set
    // instead.
    o.mutedTracks = mutedTracks;
    o.separateTracks = separateTracks;
    o.arpeggiate = arpeggiate;
    o.chordWindowMs = chordWindowMs;
    o.arpSpacingMs = arpSpacingMs;
    o.fold = fold;
    o.sustain = sustain;
    o.rollMs = rollMs;
    o.auto = auto;
    o.minGapMs = minGapMs;
    o.chords = chords;
    return o;
  }
}
