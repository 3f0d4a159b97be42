package net.beldania.metrognome.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The song library: a persistent, user-arranged list of {@link LibraryEntry}
 * (name + length + coverage + a full settings snapshot). Sibling of
 * {@code metrognome.json}, not a section of it.
 *
 * <p>All mutations go through a versioned read-modify-write inside this class: an unreadable or
 * newer-version file refuses to save and says why ({@link #loadFailed}, {@link #newerVersion}).
 * Gson ignores unknown JSON fields and defaults missing ones, so per-entry field changes need
 * no migration code here.
 */
@Environment(EnvType.CLIENT)
public final class SongLibrary {
	private SongLibrary() {}

	/** The on-disk format version this build writes and understands. Bump on breaking changes. */
	private static final int VERSION = 1;

	private static final Logger LOGGER = LoggerFactory.getLogger("metrognome");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** The in-memory file: entries exactly as users arranged them. */
	@Environment(EnvType.CLIENT)
	private static final class LibraryFile {
		int version = VERSION;
		List<LibraryEntry> entries = new ArrayList<>();
	}

	/** Null until loaded, and while a load has failed. */
	private static LibraryFile file;
	/** A newer-version file was seen: the library stays unavailable this session. */
	private static boolean futureVersion;
	/** Retry backoff after a read failure, so a stuck file can't hammer the disk per frame. */
	private static long retryAfterNanos;
	/** Test hook: {@link #resetForTests} re-roots the file without poking FabricLoader. */
	private static Path configDirOverride;

	public static Path path() {
		Path dir = configDirOverride != null ? configDirOverride
				: FabricLoader.getInstance().getConfigDir();
		return dir.resolve("metrognome-library.json");
	}

	/** Candidate key for a source path — {@link SongMemory}'s normalisation, re-exported. */
	public static String key(String path) { return SongMemory.key(path); }

	/** All entries in display order (load-on-demand). */
	public static List<LibraryEntry> entries() {
		ensureLoaded();
		return file == null ? List.of() : Collections.unmodifiableList(file.entries);
	}

	public static LibraryEntry find(String key) {
		for (LibraryEntry e : entries())
			if (e.key.equals(key)) return e;
		return null;
	}

	public static boolean isEmpty() { return entries().isEmpty(); }

	/** True when the library file could not be loaded (unreadable or newer version): writes are refused. */
	public static boolean loadFailed() { ensureLoaded(); return file == null; }

	/** True when the file on disk is from a newer mod version. */
	public static boolean newerVersion() { return futureVersion; }

	/** Append, or replace the entry with the same source identity (re-capture keeps its spot). */
	public static void put(LibraryEntry e) {
		// Incomplete entries are dropped silently, matching what scrub would discard on load.
		if (e == null || e.settings == null || e.path == null || e.path.isBlank()) return;
		ensureLoaded();
		if (file == null) { LOGGER.warn("[Metrognome] not saving to the library - {}", refusalWords()); return; }
		// The key is always recomputed from the path, ignoring any key the caller set.
		e.key = key(e.path);
		for (int i = 0; i < file.entries.size(); i++) {
			// Replacing in place keeps the entry's position in the user's arrangement.
			if (file.entries.get(i).key.equals(e.key)) { file.entries.set(i, e); saveFile(); return; }
		}
		file.entries.add(e);
		saveFile();
	}

	/** Delete the entry with this key, if any. */
	public static void remove(String key) {
		ensureLoaded();
		if (file == null) { LOGGER.warn("[Metrognome] not removing from the library - {}", refusalWords()); return; }
		// Saves only when something was removed; an unknown key writes nothing.
		if (file.entries.removeIf(e -> e.key.equals(key))) saveFile();
	}

	/** Display orders for {@link #arrange}. */
	@Environment(EnvType.CLIENT)
	public enum Order { NAME, LENGTH, SAVED }

	/**
	 * Move the entry with this key to {@code toIndex} (clamped to the list). Returns false for
	 * unknown keys, when nothing moves, or when the library is unavailable.
	 */
	public static boolean move(String key, int toIndex) {
		ensureLoaded();
		if (file == null) { LOGGER.warn("[Metrognome] not reordering the library - {}", refusalWords()); return false; }
		int from = -1;
		for (int i = 0; i < file.entries.size(); i++) {
			if (file.entries.get(i).key.equals(key)) { from = i; break; }
		}
		if (from < 0) return false;
		// An empty list has returned already, so the upper bound is never below zero; index 99 in
		// a list of 3 becomes 2.
		int to = Math.clamp(toIndex, 0, file.entries.size() - 1);
		if (to == from) return false;
		// Remove-then-add at the clamped index: moving index 0 to 2 in [A,B,C] gives [B,C,A].
		file.entries.add(to, file.entries.remove(from));
		saveFile();
		return true;
	}

	/**
	 * Sort the stored order. Manual arrangement does not survive a sort.
	 */
	public static boolean arrange(Order order) {
		ensureLoaded();
		if (file == null) { LOGGER.warn("[Metrognome] not arranging the library - {}", refusalWords()); return false; }
		if (file.entries.size() < 2) return false;
		Comparator<LibraryEntry> cmp = switch (order) {
			case NAME -> (a, b) -> a.title.compareToIgnoreCase(b.title);
			case LENGTH -> (a, b) -> Double.compare(a.durationSeconds, b.durationSeconds);
			// Arguments are swapped for descending order; List.sort is stable, so ties keep their
			// current relative order.
			case SAVED -> (a, b) -> Long.compare(b.finalizedAt, a.finalizedAt); // newest first
		};
		List<LibraryEntry> sorted = new ArrayList<>(file.entries);
		sorted.sort(cmp);
		// Compares element by element; an already-sorted list causes no write and returns false.
		if (sorted.equals(file.entries)) return false;
		file.entries.clear();
		file.entries.addAll(sorted);
		saveFile();
		return true;
	}

	/**
	 * Arm an entry as the active song: swap in its source path (.txt → trackPath, else
	 * midiPath with trackPath cleared), reconcile, apply its settings snapshot and save.
	 */
	public static void activate(MetrognomeConfig cfg, LibraryEntry e) {
		if (cfg.loadFailed) {
			LOGGER.warn("[Metrognome] not loading \"{}\" - the config file on disk is invalid; fix it or delete it, then try again", e.title);
			return;
		}
		// The check ignores case, so ".TXT" also goes to trackPath; midiPath is left as it was
		// then.
		if (e.path.toLowerCase(Locale.ROOT).endsWith(".txt")) cfg.trackPath = e.path;
		else { cfg.midiPath = e.path; cfg.trackPath = ""; }
		// Reconcile runs before the snapshot is applied so the entry's settings win over
		// remembered ones.
		SongMemory.reconcile(cfg);
		e.settings.applyTo(cfg);
		cfg.save();
	}

	private static String refusalWords() {
		return futureVersion ? "the library file is from a newer version of the mod"
				: "the library file could not be read (will retry)";
	}

	/** Load (or create empty) on first use; a read failure backs off and leaves the library unavailable. */
	private static void ensureLoaded() {
		if (file != null || futureVersion) return;
		// During the one-second backoff after a read failure, file stays null and every caller
		// sees the library as unavailable.
		if (retryAfterNanos != 0 && System.nanoTime() < retryAfterNanos) return;
		retryAfterNanos = 0;
		Path p = path();
		// No file yet means an empty library in memory; nothing is written until the first change.
		if (!Files.exists(p)) { file = new LibraryFile(); return; } // first use: nothing to refuse

		String text;
		try {
			text = Files.readString(p);
		} catch (IOException e) {
			LOGGER.warn("[Metrognome] could not read the library - saved songs are on hold until it reads (will retry)", e);
			// Backoff is one second (1e9 ns) from the failure.
			retryAfterNanos = System.nanoTime() + 1_000_000_000L;
			return; // writes refuse with "could not be read"
		}

		int version = readVersion(text);
		// A file with no version field or an unreadable one reads as 0 and is parsed as current.
		if (version > VERSION) {
			// A newer build owns this file and knows fields we'd drop. Leave it untouched.
			LOGGER.warn("[Metrognome] the library file is version {} and this build reads up to {} - leaving it untouched; saved songs are unavailable this session", version, VERSION);
			// futureVersion is never cleared outside resetForTests, so ensureLoaded returns early
			// for the rest of the session.
			futureVersion = true;
			return;
		}

		LibraryFile parsed = null;
		try {
			parsed = GSON.fromJson(text, LibraryFile.class);
		} catch (Exception ignored) {
		}
		if (parsed == null) {
			// Invalid JSON: move it aside for inspection and start fresh.
			try {
				Path bad = p.resolveSibling("metrognome-library.json.bad");
				// REPLACE_EXISTING means only the most recent bad file is kept.
				Files.move(p, bad, StandardCopyOption.REPLACE_EXISTING);
				LOGGER.warn("[Metrognome] library JSON is invalid - moved it to metrognome-library.json.bad and starting fresh");
			} catch (IOException e) {
				LOGGER.warn("[Metrognome] library JSON is invalid and could not be moved aside - saved songs are on hold until it can be (will retry)", e);
				retryAfterNanos = System.nanoTime() + 1_000_000_000L;
				return; // writes refuse, so the unmoved file is never overwritten
			}
			// Starting fresh here means the next save overwrites the library path with an empty
			// list; the old content is in the .bad file.
			file = new LibraryFile();
			return;
		}
		file = parsed;
		scrub();
	}

	/** The "version" field value, or 0 when absent/unreadable. */
	private static int readVersion(String text) {
		try {
			JsonObject o = JsonParser.parseString(text).getAsJsonObject();
			return o.has("version") ? o.get("version").getAsInt() : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Clean entries on load: drop incomplete ones, normalise paths, re-key, fill titles,
	 * re-capture settings through a scratch config, and keep only the first entry per key.
	 */
	private static void scrub() {
		// A file with "entries": null loads as empty.
		if (file.entries == null) { file.entries = new ArrayList<>(); return; }
		file.entries.removeIf(e -> e == null || e.settings == null || e.path == null || e.path.isBlank());
		Set<String> seen = new HashSet<>();
		List<LibraryEntry> kept = new ArrayList<>(file.entries.size());
		for (LibraryEntry e : file.entries) {
			e.path = e.path.replace('\\', '/'); // same tolerance as config paths
			e.key = key(e.path); // re-key: a hand-edited wrong key heals
			if (e.title == null || e.title.isBlank()) e.title = LibraryEntry.stemOf(e.path);
			// The round-trip through a fresh config normalises the stored settings to what capture
			// would produce now.
			MetrognomeConfig scratch = new MetrognomeConfig();
			e.settings.applyTo(scratch);
			e.settings = SongSettings.captureFrom(scratch);
			e.settings.lastUsed = 0;
			// Duplicates are checked after re-keying, so two paths that differ only in separators
			// collapse to one.
			if (seen.add(e.key)) kept.add(e); // first occurrence per source wins (file order = display order)
		}
		file.entries = kept;
	}

	private static void saveFile() {
		// Always writes the current version, so an older file becomes version 1 on its first save.
		file.version = VERSION;
		try {
			Files.createDirectories(path().getParent());
			// Writes straight over the file; a failure partway through can leave it truncated, and
			// then it is moved aside on the next load.
			try (Writer w = Files.newBufferedWriter(path())) { GSON.toJson(file, w); }
		} catch (IOException e) {
			LOGGER.warn("[Metrognome] could not write the library", e);
		}
	}

	/** Test-only: forget the in-memory state and re-root the file (unloaded until first use). */
	static void resetForTests(Path configDir) {
		configDirOverride = configDir;
		file = null;
		futureVersion = false;
		retryAfterNanos = 0;
	}
}
