package net.beldania.metrognome.midi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Track solo/mute helpers over sets of raw SMF track indices.
 *
 * SOLO maps to a full mute-set over the file's note tracks (complement of the kept one).
 * MUTE toggles one track.
 */
public final class TrackMutes {

  private TrackMutes() {}

  /** Normalise a raw track-index list to a sorted, distinct, non-negative set (null-safe). */
  public static List<Integer> normalise(List<Integer> raw) {
    TreeSet<Integer> set = new TreeSet<>();
    if (raw != null) for (Integer i : raw) if (i != null && i >= 0) set.add(i);
    return new ArrayList<>(set);
  }

  /**
   * Toggle {@code smfIndex} in the mute set: present -> removed (un-muted),
   * absent -> added (muted). Returns a NEW sorted list; negative index is a no-op. Null-safe.
   */
  public static List<Integer> toggle(List<Integer> muted, int smfIndex) {
    TreeSet<Integer> set = new TreeSet<>(normalise(muted));
    // remove returns false for absent indices, so only those are added; a negative index is never
    // added.
    if (!set.remove(smfIndex) && smfIndex >= 0) set.add(smfIndex);
    return new ArrayList<>(set);
  }

  /**
   * The full mute-set realising SOLO of {@code keep} over the file's note tracks (complement:
   * every note track EXCEPT the kept one).
   */
  public static List<Integer> soloSet(int keep, List<Integer> noteTracks) {
    List<Integer> out = new ArrayList<>();
    // A keep index not among the note tracks mutes every note track.
    for (Integer t : normalise(noteTracks)) if (t != keep) out.add(t);
    return out;
  }

  /**
   * True iff {@code muted} is EXACTLY the solo-of-{@code keep} set over {@code noteTracks}, i.e.
   * {@code keep} is currently soloed. Set equality, ignoring non-note indices in {@code muted}.
   */
  public static boolean isSolo(List<Integer> muted, int keep, List<Integer> noteTracks) {
    Set<Integer> notes = new HashSet<>(normalise(noteTracks));
    Set<Integer> effective = new HashSet<>();
    // Mutes on non-note tracks are dropped so they do not break solo detection.
    for (Integer m : normalise(muted)) if (notes.contains(m)) effective.add(m);
    return effective.equals(new HashSet<>(soloSet(keep, noteTracks)));
  }
}
