package net.beldania.metrognome.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.beldania.metrognome.MetrognomeClient;

/**
 * Per-song memory: each song remembers its own transpose, tempo scale, muted tracks,
 * fold mode and autofit flag. The blocks persist in a separate file
 * ({@code config/metrognome-songs.json}) so metrognome.json keeps only the current
 * working settings.
 *
 * Reconciliation runs when the song changes: the settings in metrognome.json are
 * captured into the outgoing song, and the incoming song's block is loaded on top.
 * The very first song ever seen is seeded from the current settings; any other song
 * opened for the first time starts from defaults.
 */
@Environment(EnvType.CLIENT)
public final class SongMemory {

  /**
   * Cap on remembered songs; saveFile prunes to this many by most recent use, though the active
   * song is always kept, so one extra entry can survive.
   */
  private static final int MAX_SONGS = 500;

  /** The persisted shape of the memory file. */
  @Environment(EnvType.CLIENT)
  private static final class MemoryFile {
    /** Format version. */
    int version = 1;
    /** Key of the song metrognome.json currently reflects (null until the first song). */
    String activeSong;
    /**
     * Insertion-ordered, so the JSON keeps a stable order between saves; prune rebuilds it newest
     * first.
     */
    Map<String, SongSettings> songs = new LinkedHashMap<>();
  }

  private SongMemory() {
  }

  /**
   * Pretty-printed so the file stays hand-editable; hand edits are clamped later by
   * SongSettings.applyTo.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /** The cached file; null until first use. */
  private static MemoryFile file;

  /** {@code config/metrognome-songs.json}. */
  public static Path path() {
    return FabricLoader.getInstance().getConfigDir().resolve("metrognome-songs.json");
  }

  /**
   * The stable key for a song source: the absolute, normalised path with forward-slash
   * separators, case folded on Windows (its filesystem is case-insensitive, so
   * "Song.mid" and "song.mid" must be one block). Other platforms stay case-sensitive.
   */
  public static String key(String source) {
    String norm;
    try {
      // Absolute-normalise so a relative and an absolute path to the same file share one key.
      norm = Path.of(source.trim()).toAbsolutePath().normalize().toString().replace('\\', '/');
    } catch (Exception e) {
      // not a parseable path - keep the separator-normalised form
      norm = source.trim().replace('\\', '/');
    }
    // Case folding uses Locale.ROOT so keys don't change with the user's locale.
    return File.separatorChar == '\\' ? norm.toLowerCase(Locale.ROOT) : norm;
  }

  /**
   * Reconcile metrognome.json with the current song. A no-op unless the effective
   * source changed since the last call. On a switch, capture the outgoing song's
   * settings, then load the incoming song's block (or create one).
   */
  public static void reconcile(MetrognomeConfig cfg) {
    // A failed load leaves defaults in memory; saving them here would overwrite the
    // user's unreadable settings file.
    if (cfg.loadFailed) return;
    String src = sourceOf(cfg);
    if (src.isBlank()) return;
    ensureLoaded(cfg);
    // ensureLoaded leaves file null only when the memory file exists but can't be read, or is
    // invalid and can't be moved aside.
    if (file == null) return; // memory unreadable right now - retry on the next call
    String key = key(src);
    // Runs on every call, so repeat calls for the same song cost one key comparison and no disk
    // writes.
    if (key.equals(file.activeSong)) return; // same song
    long now = Instant.now().getEpochSecond();
    String previous = file.activeSong;
    if (previous != null) {
      // Capture the outgoing song before applying the incoming block, since applyTo overwrites the
      // live settings.
      SongSettings old = SongSettings.captureFrom(cfg);
      old.lastUsed = now;
      file.songs.put(previous, old);
    }
    SongSettings block = file.songs.get(key);
    boolean known = block != null;
    // Unknown song: the first song ever seen keeps the current settings, later ones start from defaults.
    if (!known) block = previous == null ? SongSettings.captureFrom(cfg) : SongSettings.defaults();
    // Stamped on every switch so prune keeps recently opened songs.
    block.lastUsed = now;
    block.applyTo(cfg);
    file.songs.put(key, block);
    file.activeSong = key;
    MetrognomeClient.LOGGER.info(
        "[Metrognome] song switch: saved settings under {}, loaded {}",
        previous == null ? "(no previous song)" : previous,
        known ? key
            : previous == null ? key + " (seeded from the current working settings)"
            : key + " (first open - defaults)");
    // Song memory is written before metrognome.json; if the second write fails, the next reconcile
    // still sees the new active song.
    saveFile();
    cfg.save();
  }

  /**
   * Reset the current song to the defaults: drop its block (so reopening it also
   * starts from defaults) and apply the defaults to metrognome.json.
   */
  public static void resetSong(MetrognomeConfig cfg) {
    // Same guard as reconcile: never write back over a config that failed to load.
    if (cfg.loadFailed) return;
    // Reconcile first so activeSong names the current source before its block is dropped.
    reconcile(cfg);
    SongSettings.defaults().applyTo(cfg);
    if (file != null && file.activeSong != null) {
      file.songs.remove(file.activeSong);
      saveFile();
    }
    cfg.save();
  }

  /**
   * Read a song's remembered settings without touching live state: the block is applied
   * to a scratch config and captured back out, so the copy is clamped and normalised.
   * Null means the song has no block.
   */
  public static SongSettings peek(String key) {
    // Only reads; it never migrates or moves a garbled file aside, and a failed read is retried on
    // the next peek.
    if (file == null) tryLoadReadOnly();
    if (file == null) return null;
    SongSettings block = file.songs.get(key);
    if (block == null) return null;
    // Going through a fresh config reuses applyTo's clamping, so callers never see raw hand-edited
    // values.
    MetrognomeConfig scratch = new MetrognomeConfig();
    block.applyTo(scratch);
    SongSettings copy = SongSettings.captureFrom(scratch);
    copy.lastUsed = block.lastUsed;
    return copy;
  }

  /** Best-effort cache load for {@link #peek} when nothing has reconciled yet. */
  private static void tryLoadReadOnly() {
    try {
      Path memPath = path();
      if (!Files.exists(memPath)) return;
      MemoryFile parsed = GSON.fromJson(Files.readString(memPath), MemoryFile.class);
      if (parsed == null) return;
      if (parsed.songs == null) parsed.songs = new LinkedHashMap<>();
      // Without this, a null block would throw on applyTo.
      parsed.songs.values().removeIf(Objects::isNull);
      file = parsed; // cache it too - the next peek skips the file entirely
    } catch (Exception e) {
      // best-effort: peek reports no block
    }
  }

  /** The effective song source: the track path if set, otherwise the MIDI path. */
  private static String sourceOf(MetrognomeConfig cfg) {
    if (cfg.trackPath != null && !cfg.trackPath.isBlank()) return cfg.trackPath;
    // A null MIDI path gives "", which reconcile treats as "no song".
    return cfg.midiPath == null ? "" : cfg.midiPath;
  }

  /**
   * Load the memory file on first use, migrating when it doesn't exist yet: the
   * current song is seeded with the user's existing settings. A file that exists but
   * cannot be read is left alone and retried later. A file whose content does not
   * parse is moved aside and memory starts fresh; if it can't be moved, it is left alone too.
   */
  private static void ensureLoaded(MetrognomeConfig cfg) {
    if (file != null) return;
    Path memPath = path();
    if (!Files.exists(memPath)) {
      // No file yet: seed the current song from the existing settings and write the file at once.
      migrate(cfg);
      return;
    }
    String text;
    MemoryFile parsed = null;
    try {
      text = Files.readString(memPath);
    } catch (IOException e) {
      MetrognomeClient.LOGGER.warn("[Metrognome] could not read song memory - per-song"
          + " settings are on hold until it reads (will retry)", e);
      return; // file stays null: no reconcile, no save, retry on the next lookup
    }
    try {
      parsed = GSON.fromJson(text, MemoryFile.class);
    } catch (Exception e) {
      // garbled content - falls through to the move-aside below
    }
    if (parsed == null) {
      try {
        // Moving aside rather than deleting keeps the bad content; REPLACE_EXISTING overwrites any
        // earlier .bad copy.
        Files.move(memPath, memPath.resolveSibling("metrognome-songs.json.bad"),
            StandardCopyOption.REPLACE_EXISTING);
        MetrognomeClient.LOGGER.warn(
            "[Metrognome] song memory JSON is invalid - moved it to metrognome-songs.json.bad and starting fresh");
      } catch (IOException e) {
        MetrognomeClient.LOGGER.warn(
            "[Metrognome] song memory JSON is invalid and could not be moved aside - per-song"
            + " settings are on hold until it can be (will retry)", e);
        return; // file stays null: no reconcile, no save, so the unmoved file is never overwritten
      }
      // Starting fresh with a null activeSong means the next song is seeded from the current
      // settings.
      file = new MemoryFile();
      return;
    }
    if (parsed.songs == null) parsed.songs = new LinkedHashMap<>();
    // A hand-nulled block would break every later access, so drop null entries.
    parsed.songs.values().removeIf(Objects::isNull);
    file = parsed;
  }

  /**
   * Called only before any song memory exists, so this song takes over the user's prior settings.
   */
  private static void migrate(MetrognomeConfig cfg) {
    file = new MemoryFile();
    SongSettings seed = SongSettings.captureFrom(cfg);
    seed.lastUsed = Instant.now().getEpochSecond();
    String key = key(sourceOf(cfg));
    file.songs.put(key, seed);
    file.activeSong = key;
    saveFile();
  }

  private static void saveFile() {
    // Pruning only on save bounds the file size; the in-memory map can exceed the cap only until
    // the next write.
    if (file.songs.size() > MAX_SONGS) prune();
    try {
      Files.createDirectories(path().getParent());
      // Writes in place, so a crash mid-write leaves a partial file, which the next load moves
      // aside as invalid.
      try (Writer w = Files.newBufferedWriter(path())) {
        GSON.toJson(file, w);
      }
    } catch (IOException e) {
      MetrognomeClient.LOGGER.warn("[Metrognome] could not write song memory", e);
    }
  }

  /** Keep the most recently used entries up to the cap. The active song never drops. */
  private static void prune() {
    List<Map.Entry<String, SongSettings>> entries = new ArrayList<>(file.songs.entrySet());
    // Newest first; equal timestamps keep insertion order because the list sort is stable.
    entries.sort(Comparator.comparingLong((Map.Entry<String, SongSettings> e) -> e.getValue().lastUsed).reversed());
    Map<String, SongSettings> kept = new LinkedHashMap<>();
    for (Map.Entry<String, SongSettings> e : entries) {
      // The active song is kept even past the cap, so it always keeps its settings.
      if (kept.size() >= MAX_SONGS && !e.getKey().equals(file.activeSong)) continue;
      kept.put(e.getKey(), e.getValue());
    }
    file.songs = kept;
  }
}
