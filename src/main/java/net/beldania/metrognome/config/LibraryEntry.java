package net.beldania.metrognome.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One saved song: the source path (the identity, see {@link #key}), display data, the cached
 * source freshness stamp, and a full {@link SongSettings} snapshot.
 */
@Environment(EnvType.CLIENT)
public final class LibraryEntry {
	/** {@link SongMemory#key} of {@link #path}; rewritten on load so hand-edits self-heal. */
	public String key;
	/** The source path exactly as loaded. */
	public String path;
	/** Display name, stem of the path. */
	public String title;
	/**
	 * When this entry was captured, as epoch seconds — feeds the library's <i>saved</i> sort.
	 */
	public long finalizedAt;
	/** Freshness stamp: file length at capture time. */
	public long sourceSize;
	/** Freshness stamp: last-modified time, epoch ms. */
	public long sourceMtime;
	/** Length of the song's run, in seconds. */
	public double durationSeconds;
	/** Recorded coverage of this song, as a percentage — <code>null</code> = never checked. */
	public Double coveragePct;
	/** Strikes recorded for this song. */
	public int strikes;
	/** The full remembered settings; lastUsed is zeroed. */
	public SongSettings settings;

	/** Build a fresh entry for {@link MetrognomeConfig#sourcePath()}, or null without a readable path. */
	public static LibraryEntry capture(MetrognomeConfig cfg, double durationSeconds,
			Double coveragePct, int strikes) {
		String src = cfg.sourcePath();
		// A blank source means nothing is loaded, so there is nothing to capture or stamp.
		if (src.isBlank()) return null;
		BasicFileAttributes attrs;
		// Any failure to read attributes, including a missing file or a malformed path, yields
		// null rather than an entry with a zero stamp.
		try { attrs = Files.readAttributes(Path.of(src), BasicFileAttributes.class); }
		catch (Exception e) { return null; }
		LibraryEntry e = new LibraryEntry();
		e.key = SongMemory.key(src);
		// Keeping the loaded spelling lets activate write it straight back into midiPath or
		// trackPath.
		e.path = src; // as loaded, not the resolved form
		e.title = stemOf(src);
		e.finalizedAt = Instant.now().getEpochSecond();
		e.sourceSize = attrs.size();
		e.sourceMtime = attrs.lastModifiedTime().toMillis();
		e.durationSeconds = durationSeconds;
		e.coveragePct = coveragePct;
		e.strikes = strikes;
		e.settings = SongSettings.captureFrom(cfg);
		// Zeroing lastUsed keeps a re-capture of unchanged settings identical to the stored
		// snapshot.
		e.settings.lastUsed = 0; // unused in the library
		return e;
	}

	@Environment(EnvType.CLIENT)
	public enum SourceState { MATCHES, CHANGED, MISSING }

	/** Compare the live file against the cached freshness stamp. */
	public SourceState sourceState() {
		try {
			BasicFileAttributes attrs = Files.readAttributes(Path.of(path), BasicFileAttributes.class);
			// Both size and mtime must match; an edit that keeps the length still changes the
			// mtime and reads as CHANGED.
			boolean same = attrs.size() == sourceSize
					&& attrs.lastModifiedTime().toMillis() == sourceMtime;
			return same ? SourceState.MATCHES : SourceState.CHANGED;
		} catch (Exception e) {
			// Any read failure counts as missing, not only a deleted file.
			return SourceState.MISSING;
		}
	}

	/** Does the stored snapshot match the live settings? */
	public boolean settingsMatch(MetrognomeConfig cfg) {
		return settingsMatch(SongSettings.captureFrom(cfg));
	}

	public boolean settingsMatch(SongSettings other) {
		SongSettings s = settings;
		// A missing snapshot on either side never matches, so callers treat it as changed.
		if (s == null || other == null) return false;
		// Only these five fields are compared; lastUsed and other snapshot fields never affect the
		// result.
		return s.transpose == other.transpose && s.tempoScale == other.tempoScale
				&& Objects.equals(s.mutedTracks, other.mutedTracks)
				&& Objects.equals(s.fold, other.fold) && s.autoFit == other.autoFit;
	}

	/** Display title: the filename stem (after either separator, before the last dot). */
	static String stemOf(String path) {
		// Takes the later of either separator so mixed-separator paths still give the filename.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String name = path.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps dotfiles whole: ".mid" stays ".mid" rather than becoming empty, and
		// "a/song.mid" gives "song".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
