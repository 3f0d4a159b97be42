package net.beldania.metrognome.midi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beldania.metrognome.notes.ChordKind;
import net.beldania.metrognome.notes.Notes;
import net.beldania.metrognome.score.Score;
import net.beldania.metrognome.score.Strike;
import net.beldania.metrognome.util.Numbers;

/**
 * Converts a parsed MIDI file into a playable {@link Score}.
 *
 * <p>Chords (opt-in): each voice clusters its notes into onset windows; a cluster whose distinct
 * pitch classes form a {@link ChordKind#MAJOR} or {@link ChordKind#AUG} triad is emitted as ONE
 * chord-tagged note on the root's lowest pitch, at the cluster's earliest onset and longest
 * duration. All other clusters fall back to per-note handling (fold/window).
 */
public final class MidiConverter {
  private MidiConverter() {
  }

  /** Minimum strike duration (s). */
  public static final double MIN_NOTE_S = 0.030;
  /**
   * Gap below which two strikes count as touching rather than separated by a rest.
   */
  public static final double REST_EPS_S = 0.012;
  /**
   * Extra time kept after the last strike so the final note can ring out.
   */
  public static final double FINAL_TAIL_S = 0.400;

  /** A matched note: MIDI-tick span + original key, with its closing order. */
  public record Span(long onsetTick, long offTick, int key, int ord) {
  }

  /** A note in seconds for the mapping stages. */
  public record RawNote(double onset, double dur, int midi, int ord) {
  }

  /** A note after shaping, optionally chord-tagged; group and seq order coincident notes. */
  public record Shaped(double onset, double dur, int midi, ChordKind chord, int ord, int group, int seq) {
  }

  /** A note that landed inside the playable window. */
  public record Mapped(double onset, double dur, int idx, ChordKind chord, int ord) {
  }

  /** A recognized triad: its root pitch class + kind. */
  public record ChordMatch(int rootPc, ChordKind kind) {
  }

  /** One track's note-ons joined with offs → spans. A note-on at velocity 0 is a note-off; a
   *  re-struck open note closes its previous instance; notes still on at end-of-track run to the
   *  last event's tick. */
  public static List<Span> decodeTrack(MidiTrack track) {
    List<Span> spans = new ArrayList<>();
    // Insertion order is kept so notes still open at end-of-track are emitted in the order they
    // were struck. Channel and key share one int, so the same key on two channels stays apart.
    LinkedHashMap<Integer, Long> active = new LinkedHashMap<>(); // (channel << 7 | key) → onset tick
    int ord = 0;
    long lastTick = 0;
    for (MidiEvent e : track.events()) {
      // Every event, not just note events, advances the end-of-track tick used to close stuck
      // notes.
      lastTick = e.tick();
      int hi = e.status() & 0xF0;
      // Only note-on (0x9n) and note-off (0x8n) matter; tempo and other events are skipped here.
      if (hi != 0x80 && hi != 0x90) continue;
      int k = (e.channel() << 7) | (e.key() & 0x7F);
      if (hi == 0x90 && e.velocity() > 0) {
        Long onset = active.remove(k); // re-struck while still open → close the previous instance
        if (onset != null) spans.add(new Span(onset, e.tick(), e.key(), ord++));
        active.put(k, e.tick());
      } else {
        // A note-off (or a note-on at velocity 0) with no open note is ignored.
        Long onset = active.remove(k);
        if (onset != null) spans.add(new Span(onset, e.tick(), e.key(), ord++));
      }
    }
    for (Map.Entry<Integer, Long> en : active.entrySet()) { // notes stuck open run to end-of-track
      // The low 7 bits of the map key recover the key number with the channel stripped.
      spans.add(new Span(en.getValue(), lastTick, en.getKey() & 0x7F, ord++));
    }
    // Ties in onset keep their order (ord).
    spans.sort((a, b) -> {
      int c = Long.compare(a.onsetTick(), b.onsetTick());
      return c != 0 ? c : Integer.compare(a.ord(), b.ord());
    });
    return spans;
  }

  /** First positive tempo anywhere (500000 µs, i.e. 120 bpm, if none). */
  public static int firstTempoUs(Smf smf) {
    for (MidiTrack tr : smf.tracks) {
      // Track order decides which tempo wins when several tracks carry one; a tempo of zero or
      // less is skipped.
      for (MidiEvent e : tr.events()) {
        if (e.isTempo() && e.tempoUs() > 0) return e.tempoUs();
      }
    }
    return 500000;
  }

  /** One track's notes: tick spans → seconds + transpose. */
  public static List<RawNote> trackNotes(MidiTrack tr, TempoMap map, int transpose) {
    return notesFromSpans(decodeTrack(tr), map, transpose);
  }

  private static List<RawNote> notesFromSpans(List<Span> spans, TempoMap map, int transpose) {
    List<RawNote> out = new ArrayList<>(spans.size());
    for (Span s : spans) {
      double onset = map.secondsAt(s.onsetTick());
      // Clamped at zero so an off mapped before its onset never yields a negative duration.
      double dur = Math.max(map.secondsAt(s.offTick()) - onset, 0.0);
      out.add(new RawNote(onset, dur, s.key() + transpose, s.ord()));
    }
    return out;
  }

  /** Cluster by onset proximity: anchor to cluster START, not the last note. */
  public static List<List<RawNote>> clusterNotes(List<RawNote> notes, double windowS) {
    List<List<RawNote>> clusters = new ArrayList<>();
    if (notes.isEmpty()) return clusters;
    double curT = notes.get(0).onset();
    List<RawNote> cur = new ArrayList<>();
    cur.add(notes.get(0));
    for (int i = 1; i < notes.size(); i++) {
      RawNote n = notes.get(i);
      // Measured from the cluster's first onset, so a slow roll cannot chain into one endless
      // cluster. With a 50 ms window, onsets at 0, 40 and 80 ms make two clusters: {0, 40} and
      // {80}.
      if (n.onset() - curT < windowS) {
        cur.add(n);
      } else {
        clusters.add(cur);
        cur = new ArrayList<>();
        curT = n.onset();
        cur.add(n);
      }
    }
    clusters.add(cur);
    return clusters;
  }

  /** Keep the highest pitch per near-simultaneous cluster → one note per strike (strict >). */
  public static List<RawNote> collapseChords(List<RawNote> notes, double windowS) {
    List<RawNote> merged = new ArrayList<>();
    if (notes.isEmpty()) return merged;
    RawNote first = notes.get(0);
    double curT = first.onset();
    double curD = first.dur();
    int curP = first.midi();
    int curOrd = first.ord();
    for (int i = 1; i < notes.size(); i++) {
      RawNote n = notes.get(i);
      if (n.onset() - curT < windowS) {
        // Strict >: on equal pitches the earlier note keeps its duration.
        if (n.midi() > curP) {
          curP = n.midi();
          curD = n.dur();
        }
      } else {
        // The cluster keeps its first onset and ord even when a later note supplied the pitch.
        merged.add(new RawNote(curT, curD, curP, curOrd));
        curT = n.onset();
        curD = n.dur();
        curP = n.midi();
        curOrd = n.ord();
      }
    }
    merged.add(new RawNote(curT, curD, curP, curOrd));
    return merged;
  }

  /** Spread each cluster low→high at spacingS from its first onset. */
  public static List<RawNote> arpeggiate(List<RawNote> notes, double windowS, double spacingS) {
    List<RawNote> out = new ArrayList<>();
    for (List<RawNote> cl : clusterNotes(notes, windowS)) {
      // Every member is offset from the cluster's first onset. Three notes at 20 ms spacing land
      // at t, t+20 and t+40 ms.
      double t = cl.get(0).onset();
      List<RawNote> members = new ArrayList<>(cl);
      members.sort((a, b) -> {
        int c = Integer.compare(a.midi(), b.midi());
        // Equal pitches keep their original order through ord.
        return c != 0 ? c : Integer.compare(a.ord(), b.ord());
      });
      for (int i = 0; i < members.size(); i++) {
        RawNote m = members.get(i);
        out.add(new RawNote(t + i * spacingS, m.dur(), m.midi(), m.ord()));
      }
    }
    return out;
  }

  /** Exactly three pitch classes forming a major triad (checked first) or an augmented triad →
   *  its root and kind; anything else → null. Pitch classes are compared as a 12-bit set. */
  public static ChordMatch detectChord(int[] pcs) {
    // Callers pass distinct pitch classes, so a doubled root or octave still counts as three.
    // Dyads and four-note sets never match.
    if (pcs.length != 3) return null;
    int set = 0;
    for (int p : pcs) set |= 1 << Numbers.mod12(p);
    for (int p : pcs) {
      int r = Numbers.mod12(p);
      // Major triad: root, +4 and +7 semitones. C-E-G gives set bits {0,4,7}, so the root is 0.
      int maj = 1 << r | 1 << Numbers.mod12(r + 4) | 1 << Numbers.mod12(r + 7);
      if (maj == set) return new ChordMatch(r, ChordKind.MAJOR);
    }
    for (int p : pcs) {
      int r = Numbers.mod12(p);
      // Augmented is symmetric, so every member fits as root. The first array element that matches
      // wins; with sorted input that is the lowest pitch class.
      int aug = 1 << r | 1 << Numbers.mod12(r + 4) | 1 << Numbers.mod12(r + 8);
      if (aug == set) return new ChordMatch(r, ChordKind.AUG);
    }
    return null;
  }

  /** One shaped note per note, after the optional arpeggio or melody collapse; never
   *  chord-tagged. */
  public static List<Shaped> shapePlain(List<RawNote> raw, ConvertOptions o, ConvertStats st) {
    double windowS = o.chordWindowMs / 1000.0;
    List<RawNote> base;
    if (o.arpeggiate) {
      base = arpeggiate(raw, windowS, o.arpSpacingMs / 1000.0);
    } else if (o.melody) {
      base = collapseChords(raw, windowS);
      // Counts notes swallowed by the melody collapse; max() guards against a negative count.
      st.collapsed += Math.max(0, raw.size() - base.size());
    } else {
      base = raw;
    }
    List<Shaped> out = new ArrayList<>(base.size());
    for (int i = 0; i < base.size(); i++) {
      RawNote n = base.get(i);
      // Plain notes are group 0; seq is their shaping order, used as a tie-breaker when chords are
      // merged in.
      out.add(new Shaped(n.onset(), n.dur(), n.midi(), null, n.ord(), 0, i));
    }
    return out;
  }

  /** Per-voice shaping: cluster → classify → per-cluster chord or residual notes. Non-chord
   *  notes flow through shapePlain (so arp/melody still work). */
  public static List<Shaped> shapeVoice(List<RawNote> raw, ConvertOptions o, ConvertStats st) {
    if (!o.chords) return shapePlain(raw, o, st); // chords off → plain path
    double windowS = o.chordWindowMs / 1000.0;
    List<Shaped> chordNotes = new ArrayList<>();
    List<RawNote> leftover = new ArrayList<>();
    for (List<RawNote> cl : clusterNotes(raw, windowS)) {
      ChordMatch m = detectChord(distinctPitchClasses(cl));
      if (m == null) { // no triad → per-note
        leftover.addAll(cl);
        continue;
      }
      int rootMidi = Integer.MAX_VALUE;
      double onset = Double.POSITIVE_INFINITY, dur = 0;
      for (RawNote n : cl) {
        // Lowest MIDI pitch among the root-class notes. A match guarantees at least one, so
        // MAX_VALUE never survives.
        if (Numbers.mod12(n.midi()) == m.rootPc()) rootMidi = Math.min(rootMidi, n.midi());
        onset = Math.min(onset, n.onset());
        dur = Math.max(dur, n.dur());
      }
      // Chords take group 1 and their own seq, so they sort after plain notes at the same onset.
      chordNotes.add(new Shaped(onset, dur, rootMidi, m.kind(), cl.get(0).ord(), 1, chordNotes.size()));
      st.chordsEmitted++;
    }
    // Leftovers from all non-chord clusters are shaped together, so arpeggio and melody re-cluster
    // them across cluster gaps.
    List<Shaped> out = new ArrayList<>(shapePlain(leftover, o, st));
    out.addAll(chordNotes);
    // Onset order; at equal onsets plain notes (group 0) precede chords, then shaping order.
    out.sort((a, b) -> { int c = Numbers.cmpF64(a.onset(), b.onset());
      if (c != 0) return c;
      c = Integer.compare(a.group(), b.group());
      return c != 0 ? c : Integer.compare(a.seq(), b.seq()); });
    return out;
  }

  /** The cluster's distinct pitch classes, sorted. */
  private static int[] distinctPitchClasses(List<RawNote> cluster) {
    int[] pcs = new int[cluster.size()];
    for (int i = 0; i < cluster.size(); i++) pcs[i] = Numbers.mod12(cluster.get(i).midi());
    Arrays.sort(pcs);
    int n = 0;
    for (int i = 0; i < pcs.length; i++) {
      if (i == 0 || pcs[i] != pcs[i - 1]) pcs[n++] = pcs[i];
    }
    return Arrays.copyOf(pcs, n);
  }

  /** Smart candidate: the pitch class in the lowest two octaves of the playable run nearest the
   *  previous note (or the grid center) — a folded leap lands near where the line is heading; -1
   *  with nothing in range. */
  public static int smartFold(int raw, int prev) {
    int pc = Numbers.mod12(raw);
    // Only the lowest two octaves are tried, whatever the original octave.
    int[] candidates = { pc, pc + 12 };
    // With no previous placed note, the middle of the grid is the anchor.
    int anchor = prev >= 0 ? prev : Notes.MAX_IDX / 2;
    int best = -1;
    int bestDist = Integer.MAX_VALUE;
    for (int c : candidates) {
      if (c < 0 || c > Notes.MAX_IDX) continue;
      int d = Math.abs(c - anchor);
      // Strict <: at equal distance the lower candidate wins.
      if (d < bestDist) {
        bestDist = d;
        best = c;
      }
    }
    return best;
  }

  /** Place one voice's notes into the playable window under {@code fold}. */
  public static List<Mapped> mapVoice(List<Shaped> notes, int base, FoldMode fold, ConvertStats st) {
    return mapVoice(notes, base, fold, st, null);
  }

  public static List<Mapped> mapVoice(List<Shaped> notes, int base, FoldMode fold, ConvertStats st,
      ConvertDiag diag) {
    List<Mapped> out = new ArrayList<>(notes.size());
    // Only notes actually placed update prev, so dropped notes never steer later smart folds.
    int prev = -1;
    for (Shaped s : notes) {
      int raw = s.midi() - base;
      int idx;
      if (raw >= 0 && raw <= Notes.MAX_IDX) {
        idx = raw;
        if (diag != null) diag.count(ConvertDiag.IN, s.midi(), s.onset());
      } else {
        idx = switch (fold) {
          case NONE -> {
            // A dropped note is counted as low or high by which side of the window it fell off.
            if (raw < 0) st.droppedLow++;
            else st.droppedHigh++;
            if (diag != null) diag.count(ConvertDiag.DROP, s.midi(), s.onset());
            yield -1;
          }
          case SIMPLE -> {
            // Shift by octaves into the run keeping the pitch class; off the run → drop.
            int r = raw;
            while (r < 0) r += 12;
            while (r > Notes.MAX_IDX) r -= 12;
            // This holds whenever the window spans at least 12 indices; otherwise a note can step
            // over it and be dropped.
            if (r >= 0 && r <= Notes.MAX_IDX) {
              st.folded++;
              if (diag != null) {
                diag.count(ConvertDiag.FOLD, s.midi(), s.onset());
                diag.foldLanding[r]++;
              }
              yield r;
            }
            yield -1;
          }
          case SMART -> {
            int r = smartFold(raw, prev);
            if (r >= 0) {
              st.folded++;
              if (diag != null) {
                diag.count(ConvertDiag.FOLD, s.midi(), s.onset());
                diag.foldLanding[r]++;
              }
              yield r;
            }
            if (raw < 0) st.droppedLow++;
            else st.droppedHigh++;
            if (diag != null) diag.count(ConvertDiag.DROP, s.midi(), s.onset());
            yield -1;
          }
        };
      }
      if (idx >= 0) {
        out.add(new Mapped(s.onset(), s.dur(), idx, s.chord(), s.ord()));
        prev = idx;
      }
    }
    return out;
  }

  /** The octave shift (-60..60 in semitones, step 12) pulling the most notes inside the playable
   *  window; ties prefer the smallest |shift|. */
  public static int bestOctaveShift(List<RawNote> notes, int base) {
    int bestShift = 0;
    // Shift 0 is the baseline, so a nonzero shift wins only by strictly more notes or equal count
    // with smaller |shift|. With equal counts at -12 and +12, whichever is met first (-12) is
    // kept.
    int bestCount = inWindow(notes, base, 0);
    for (int k = -5; k <= 5; k++) {
      int shift = k * 12;
      int c = inWindow(notes, base, shift);
      if (c > bestCount || (c == bestCount && Math.abs(shift) < Math.abs(bestShift))) {
        bestCount = c;
        bestShift = shift;
      }
    }
    return bestShift;
  }

  private static int inWindow(List<RawNote> notes, int base, int shift) {
    int n = 0;
    for (RawNote note : notes) {
      int r = note.midi() + shift - base;
      if (r >= 0 && r <= Notes.MAX_IDX) n++;
    }
    return n;
  }

  /** Thrown when every note sits on a muted track — a user choice, kept apart from the genuine
   *  "no notes" case so the UI can say so calmly. */
  public static final class AllTracksMutedException extends IllegalArgumentException {
    public AllTracksMutedException(String msg) {
      super(msg);
    }
  }

  public static Result convert(Smf smf, String name, ConvertOptions o) {
    return convert(smf, name, o, null);
  }

  /** One MIDI → playable {@link Score} (decode → pick voices → octave shift → shape → fold →
   *  sustain → min-gap). */
  public static Result convert(Smf smf, String name, ConvertOptions o, ConvertDiag diag) {
    Division division = smf.division;
    int initTempo = firstTempoUs(smf);
    // Microseconds per quarter to bpm: 500000 µs gives 120.
    double sourceBpm = 60_000_000.0 / initTempo;
    TempoMap map = TempoMap.build(smf, division, initTempo);
    ConvertStats st = new ConvertStats();
    st.sourceBpm = sourceBpm;

    // 1. Decode source tracks once (shared by every voicing mode).
    List<List<Span>> spans = new ArrayList<>(smf.tracks.size());
    for (MidiTrack tr : smf.tracks) spans.add(decodeTrack(tr));
    // Counted before muting, so the error can tell "all muted" apart from "truly empty".
    int preFilterSpans = 0;
    for (List<Span> s : spans) preFilterSpans += s.size();
    // Muted tracks drop out before voices are picked.
    if (!o.mutedTracks.isEmpty()) {
      for (int i = 0; i < spans.size(); i++) {
        // Muted tracks are emptied, not removed, so track indices stay valid for trackIdx and
        // voice order.
        if (o.mutedTracks.contains(i)) spans.set(i, List.of());
      }
    }

    // 2. Pick voices: separate → one per non-empty track; trackIdx → that one track; default →
    //    every track TIME-MERGED into one stream (ord renumbered so ties keep track order).
    List<List<RawNote>> voices = new ArrayList<>();
    if (o.separateTracks) {
      for (List<Span> s : spans) {
        List<RawNote> v = notesFromSpans(s, map, o.transpose);
        if (!v.isEmpty()) voices.add(v);
      }
    } else if (o.trackIdx != null) {
      int idx = o.trackIdx;
      if (idx < 0 || idx >= smf.tracks.size()) {
        throw new IllegalArgumentException(
            "track index " + idx + " out of range (0.." + Math.max(0, smf.tracks.size() - 1) + ")");
      }
      voices.add(notesFromSpans(spans.get(idx), map, o.transpose));
    } else {
      List<RawNote> merged = new ArrayList<>();
      int globalOrd = 0;
      for (List<Span> s : spans) {
        for (RawNote n : notesFromSpans(s, map, o.transpose)) {
          // Global ord follows track order, so equal onsets from different tracks keep track order
          // after the sort.
          merged.add(new RawNote(n.onset(), n.dur(), n.midi(), globalOrd++));
        }
      }
      merged.sort((a, b) -> {
        int c = Numbers.cmpF64(a.onset(), b.onset());
        return c != 0 ? c : Integer.compare(a.ord(), b.ord());
      });
      voices.add(merged);
    }
    for (List<RawNote> v : voices) st.rawNotes += v.size();
    if (st.rawNotes == 0) {
      if (!o.mutedTracks.isEmpty() && preFilterSpans > 0) {
        throw new AllTracksMutedException("every note in " + name + " is on a muted track");
      }
      throw new IllegalArgumentException("No notes found in " + name);
    }
    st.voices = voices.size();
    for (List<Span> s : spans) if (!s.isEmpty()) st.sourceTracks++;
    int lo = Integer.MAX_VALUE;
    int hi = Integer.MIN_VALUE;
    for (List<RawNote> v : voices) {
      for (RawNote n : v) {
        lo = Math.min(lo, n.midi());
        hi = Math.max(hi, n.midi());
      }
    }
    if (lo <= hi) st.spanSemitones = hi - lo;
    if (diag != null) {
      diag.windowBase = o.midiBase;
      double maxOnset = 0;
      for (List<RawNote> v : voices) {
        for (RawNote n : v) maxOnset = Math.max(maxOnset, n.onset());
      }
      // Kept above zero so later division by song length never divides by zero.
      diag.songSeconds = Math.max(maxOnset, 1e-9);
    }

    // 3. Per-voice: octave shift → shape (chord/arp/melody/plain) → fold into the playable window;
    //    then merge the voices onto one timeline.
    record Voiced(Mapped note, int voice, int pos) {
    }
    List<Voiced> placed = new ArrayList<>();
    for (int vi = 0; vi < voices.size(); vi++) {
      List<RawNote> raw = voices.get(vi);
      int shift = o.auto ? bestOctaveShift(raw, o.midiBase) : 0;
      st.autoShifts.add(shift);
      if (diag != null) diag.voiceShifts.add(shift);
      List<RawNote> shifted = new ArrayList<>(raw.size());
      for (RawNote n : raw) shifted.add(new RawNote(n.onset(), n.dur(), n.midi() + shift, n.ord()));
      List<Shaped> shaped = shapeVoice(shifted, o, st);
      st.shaped += shaped.size();
      List<Mapped> mapped = mapVoice(shaped, o.midiBase, o.fold, st, diag);
      for (int i = 0; i < mapped.size(); i++) placed.add(new Voiced(mapped.get(i), vi, i));
    }
    // onset, then voice order, then per-voice position.
    placed.sort((a, b) -> {
      int c = Numbers.cmpF64(a.note().onset(), b.note().onset());
      if (c != 0) return c;
      c = Integer.compare(a.voice(), b.voice());
      return c != 0 ? c : Integer.compare(a.pos(), b.pos());
    });
    if (placed.isEmpty()) {
      throw new IllegalArgumentException("All " + st.rawNotes + " notes in " + name
          + " fell outside the playable range; try a different transpose, base, or fold mode");
    }
    st.kept = placed.size();
    // Roll is floored at 1 ms so the sustain loop always advances.
    double roll = Math.max(o.rollMs, 1) / 1000.0;
    List<Strike> strikes = new ArrayList<>();
    int ord = 0;
    for (Voiced v : placed) {
      Mapped m = v.note();
      double dur = Math.max(m.dur(), MIN_NOTE_S);
      // Notes up to 1.25 rolls play as a single strike, so a slightly long note is not split into
      // a stub. With a 100 ms roll, a 300 ms note becomes strikes at 0, 100 and 200 ms.
      if (o.sustain && dur > roll * 1.25) {
        double end = m.onset() + dur; // hold long notes: re-strike every roll for the full length
        // The epsilon stops float drift from adding a near-zero trailing strike.
        for (double t = m.onset(); t < end - 1e-9; t += roll) {
          strikes.add(new Strike(t, Math.min(end - t, roll), m.idx(), m.chord(), ord++));
        }
      } else {
        strikes.add(new Strike(m.onset(), dur, m.idx(), m.chord(), ord++));
      }
    }
    // Time order; ties keep minting order.
    strikes.sort((a, b) -> {
      int c = Numbers.cmpF64(a.time(), b.time());
      return c != 0 ? c : Integer.compare(a.ord(), b.ord());
    });

    // Min-gap: push any strike closer than the floor to the previous one later so dense runs stay
    // readable.
    double floor = o.minGapMs / 1000.0;
    if (floor > 0) {
      List<Strike> spaced = new ArrayList<>(strikes.size());
      double last = Double.NEGATIVE_INFINITY;
      for (Strike s : strikes) {
        // Each push carries forward, so a dense run moves later as a whole. With a 50 ms floor,
        // strikes at 0, 10 and 20 ms land at 0, 50 and 100 ms.
        double pushed = Math.max(s.time(), last + floor);
        // Only pushes beyond the epsilon are counted as spaced.
        if (pushed > s.time() + 1e-9) {
          st.spaced++;
          if (diag != null) {
            diag.spacedBins[diag.bucketOf(s.time())]++;
            diag.maxPushSeconds = Math.max(diag.maxPushSeconds, pushed - s.time());
          }
        }
        spaced.add(s.at(pushed));
        last = pushed;
      }
      strikes = spaced;
    }
    return new Result(new Score(name, sourceBpm, strikes), st);
  }

  public record Result(Score score, ConvertStats stats) {
  }
}
