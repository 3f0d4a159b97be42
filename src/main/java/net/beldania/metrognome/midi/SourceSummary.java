package net.beldania.metrognome.midi;

import java.util.ArrayList;
import java.util.List;

import net.beldania.metrognome.notes.Notes;

/**
 * Per-track pitch data over a parsed {@link Smf}: note counts, pitch ranges and pitch histograms,
 * plus the octave-shift placement a pitch decision needs.
 */
public final class SourceSummary {

  /** Per-track pitch summary. pitchHist is indexed by raw MIDI note number 0..127. */
  public record TrackSummary(int index, String name, int noteCount,
                             int minPitch, int maxPitch, int[] pitchHist) {}

  public final List<TrackSummary> tracks; // ALL tracks (incl. tempo-only)

  private SourceSummary(List<TrackSummary> tracks) {
    this.tracks = List.copyOf(tracks);
  }

  /** Summarize every track of {@code smf}: raw pitch histogram + min/max + note count. */
  public static SourceSummary of(Smf smf) {
    List<TrackSummary> out = new ArrayList<>(smf.tracks.size());
    for (int ti = 0; ti < smf.tracks.size(); ti++) {
      int[] hist = new int[128];
      // min and max stay -1 for a track with no notes.
      int count = 0, min = -1, max = -1;
      for (MidiEvent e : smf.tracks.get(ti).events()) {
        // Only note-on with velocity above 0 counts; a note-on with velocity 0 acts as note-off
        // and is skipped.
        if ((e.status() & 0xF0) != 0x90 || e.velocity() <= 0) continue;
        // Masking keeps the index inside the 128-slot histogram.
        int key = e.key() & 0x7F;
        hist[key]++;
        count++;
        if (min < 0 || key < min) min = key;
        if (key > max) max = key;
      }
      String name = (ti < smf.trackNames.size()) ? smf.trackNames.get(ti) : "";
      out.add(new TrackSummary(ti, name, count, min, max, hist));
    }
    return new SourceSummary(out);
  }

  /** The tracks that actually carry notes (each keeps its original index; empty when none). */
  public List<TrackSummary> noteTracks() {
    List<TrackSummary> out = new ArrayList<>();
    for (TrackSummary t : tracks) if (t.noteCount() > 0) out.add(t);
    return List.copyOf(out);
  }

  /** Best integer shift K*12 so the track's notes cover the MOST of the window {@code [base,
   *  base+MAX_IDX]} (ties -> fewest octaves, then the lower shift). */
  public static int bestShiftFor(int[] pitchHist, int transpose, int base) {
    // Shift 0 is the starting candidate, so a shift only wins by covering strictly more notes or
    // the same count with a smaller magnitude.
    int bestShift = 0, bestCount = inWindow(pitchHist, transpose, base, 0);
    // Candidates span ±5 octaves (±60 semitones).
    for (int k = -5; k <= 5; k++) {
      int shift = k * 12;
      int c = inWindow(pitchHist, transpose, base, shift);
      if (c > bestCount || (c == bestCount && Math.abs(shift) < Math.abs(bestShift))) {
        bestCount = c;
        bestShift = shift;
      }
    }
    return bestShift;
  }

  private static int inWindow(int[] pitchHist, int transpose, int base, int shift) {
    int n = 0;
    for (int key = 0; key < pitchHist.length; key++) {
      // r is the key's offset into the window after transpose and shift; e.g. key 60, transpose 2,
      // shift -12, base 48 gives r = 2.
      int r = key + transpose + shift - base;
      if (r >= 0 && r <= Notes.MAX_IDX) n += pitchHist[key];
    }
    return n;
  }
}
