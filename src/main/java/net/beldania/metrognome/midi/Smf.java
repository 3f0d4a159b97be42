package net.beldania.metrognome.midi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * MIDI 1.0 Standard MIDI File (SMF Format 0/1/2) parser.
 */
public final class Smf {

  /** Maximum length kept of a track name. */
  private static final int MAX_NAME_CHARS = 48;

  /** Meta type of a track's name (FF 03). */
  private static final int META_NAME = 0x03;

  public final int format;          // 0, 1 or 2
  public final Division division;
  public final List<MidiTrack> tracks;
  /** Per-track display label (the FF 03 Sequence/Track Name), index-aligned with {@link #tracks}; "" when unnamed. */
  public final List<String> trackNames;

  public Smf(int format, Division division, List<MidiTrack> tracks) {
    this(format, division, tracks, List.of());
  }

  public Smf(int format, Division division, List<MidiTrack> tracks, List<String> trackNames) {
    this.format = format;
    this.division = division;
    this.tracks = List.copyOf(tracks);
    // Align names to tracks (pad with "" / truncate) so callers can index either list blindly.
    List<String> names = new ArrayList<>(this.tracks.size());
    for (int i = 0; i < this.tracks.size(); i++) {
      // Missing or null names become "", so trackNames always has exactly tracks.size() entries.
      String n = (i < trackNames.size()) ? trackNames.get(i) : null;
      names.add(n == null ? "" : n);
    }
    this.trackNames = List.copyOf(names);
  }

  /**
   * Parse a whole .mid. Throws IllegalArgumentException on structurally invalid input
   * (missing MThd, chunk lengths overrunning the file).
   */
  public static Smf parse(byte[] data) {
    if (data.length < 14 || !isChunk(data, 0, 'M', 'T', 'h', 'd'))
      throw new IllegalArgumentException("not a MIDI file: missing MThd header");
    long headerLen = u32(data, 4);
    // The header must hold at least format, ntrks and division (6 bytes); any extra header bytes
    // are skipped because pos starts at 8 + headerLen.
    if (headerLen < 6 || 8 + headerLen > data.length)
      throw new IllegalArgumentException("MThd chunk length " + headerLen + " does not fit the file");
    int format = u16(data, 8);
    int ntrks = u16(data, 10);
    int divisionRaw = u16(data, 12);
    Division division;
    if ((divisionRaw & 0x8000) == 0) {
      // Bit 15 clear means ticks per quarter note; a zero value is raised to 1 so later division
      // by ticksPerBeat never hits zero.
      division = new Division.Metrical(Math.max(divisionRaw & 0x7FFF, 1));
    } else {
      // The high byte is a signed two's-complement frame rate, so negating the byte gives fps;
      // e.g. 0xE728 gives fps=25, sub=40, 1000 ticks per second.
      int fps = -(byte) (divisionRaw >> 8);  // high byte = negative frames-per-second (24/25/29/30)
      int sub = divisionRaw & 0xFF;           // ticks per frame
      double tps = fps * sub;
      // Guard against a malformed header (sub=0) producing Infinity/NaN downstream in the
      // tick->second conversion (Division.Timecode.ticksPerSecond) -- fall back to 1.
      division = new Division.Timecode(tps > 0 ? tps : 1);
    }
    List<MidiTrack> tracks = new ArrayList<>(Math.max(ntrks, 0));
    List<String> names = new ArrayList<>(Math.max(ntrks, 0));
    int pos = 8 + (int) headerLen;
    // Only whole 8-byte chunk headers are read; trailing bytes shorter than a header are ignored
    // rather than rejected.
    while (pos + 8 <= data.length) {
      long len = u32(data, pos + 4);
      // Computed in long so a huge declared length cannot wrap to a small int before the bounds
      // check.
      long end = pos + 8L + len;
      if (end > data.length) {
        throw new IllegalArgumentException("chunk at " + pos + " declares " + len
            + " bytes but only " + (data.length - pos - 8) + " remain");
      }
      // Tracks are collected in file order regardless of ntrks, so a header that over- or
      // under-counts tracks does not fail the parse.
      if (isChunk(data, pos, 'M', 'T', 'r', 'k')) {
        ParsedTrack t = parseTrack(data, pos + 8, (int) end);
        tracks.add(t.track());
        names.add(t.name());
      }
      // unknown chunk ids are skipped
      pos = (int) end;
    }
    return new Smf(format, division, tracks, names);
  }

  /** A parsed chunk track: its events plus its FF 03 name (empty if none). */
  private record ParsedTrack(MidiTrack track, String name) {}

  private static ParsedTrack parseTrack(byte[] d, int start, int end) {
    List<MidiEvent> events = new ArrayList<>();
    String name = null;
    int p = start;
    long abs = 0;
    int running = -1;
    int seq = 0;
    while (p < end) {
      long[] vlq = readVlq(d, p, end);
      abs += vlq[0];
      p = (int) vlq[1];
      // A delta time with no following status byte ends the track.
      if (p >= end) break;
      int b = d[p] & 0xFF;
      int status;
      if (b < 0x80) {
        if (running < 0) break;  // data byte without running status: corrupt, stop the track
        status = running;
      } else {
        status = b;
        p++;
        // Only channel messages (0x80..0xEF) may be repeated by running status; a later data byte
        // after a meta or sysex stops the track.
        running = (status <= 0xEF) ? status : -1;  // meta/sysex clear running status
      }
      if (status == 0xFF) {
        if (p >= end) break;
        int type = d[p++] & 0xFF;
        long[] ml = readVlq(d, p, end);
        int len = (int) ml[0];
        p = (int) ml[1];
        int payload = p;
        // A meta length past the chunk end is clamped, so the payload read never leaves the chunk.
        p = Math.min(p + len, end);
        int usPerBeat = -1;
        // Tempo is kept only when all three payload bytes lie inside the chunk; otherwise the
        // event carries -1, which the tempo map skips.
        if (type == MidiEvent.META_TEMPO && len >= 3 && payload + 3 <= end)
          usPerBeat = ((d[payload] & 0xFF) << 16) | ((d[payload + 1] & 0xFF) << 8) | (d[payload + 2] & 0xFF);
        if (type == META_NAME && name == null) {
          // FF 03 Sequence/Track Name. First occurrence wins;
          // decode as UTF-8 without throwing on invalid bytes.
          name = new String(d, payload, p - payload, StandardCharsets.UTF_8).trim();
          if (name.length() > MAX_NAME_CHARS) name = name.substring(0, MAX_NAME_CHARS);
        }
        events.add(new MidiEvent(abs, seq++, status, -1, -1, -1, type, usPerBeat));
      } else if (status == 0xF0 || status == 0xF7) {
        long[] sl = readVlq(d, p, end);
        // The sysex length and the skip are both clamped to the chunk end, like meta events.
        p = Math.min((int) sl[1] + (int) sl[0], end);  // skip sysex payload
        events.add(new MidiEvent(abs, seq++, status, -1, -1, -1, -1, -1));
      } else {
        int hi = status & 0xF0;
        int channel = status & 0x0F;
        // Missing data bytes at the chunk end read as 0 instead of failing.
        int d1 = (p < end) ? (d[p++] & 0xFF) : 0;
        // Program change (0xC0) and channel pressure (0xD0) take one data byte; all other channel
        // messages take two.
        int d2 = (hi == 0xC0 || hi == 0xD0) ? -1 : ((p < end) ? (d[p++] & 0xFF) : 0);
        boolean isNote = (hi == 0x80 || hi == 0x90);
        // Key and velocity are kept only for note on/off; seq gives each event a stable order
        // within its track.
        events.add(new MidiEvent(abs, seq++, status, channel,
            isNote ? d1 : -1, isNote ? d2 : -1, -1, -1));
      }
    }
    return new ParsedTrack(new MidiTrack(events), name == null ? "" : name);
  }

  /** Read one variable-length quantity (up to 4 bytes). Returns {value, newPos}. */
  private static long[] readVlq(byte[] d, int p, int end) {
    long value = 0;
    int read = 0;
    // At most 4 bytes are read, so a value never exceeds 28 bits; a truncated VLQ returns what was
    // read so far.
    while (p < end && read < 4) {
      int b = d[p++] & 0xFF;
      value = (value << 7) | (b & 0x7F);
      read++;
      if ((b & 0x80) == 0) break;
    }
    return new long[] {value, p};
  }

  private static boolean isChunk(byte[] d, int off, char a, char b, char c, char e) {
    return off + 4 <= d.length && d[off] == a && d[off + 1] == b
        && d[off + 2] == c && d[off + 3] == e;
  }

  private static long u32(byte[] d, int off) {
    return ((long) (d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16)
        | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
  }

  private static int u16(byte[] d, int off) {
    return ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
  }
}
