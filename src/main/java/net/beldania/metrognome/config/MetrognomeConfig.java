package net.beldania.metrognome.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.beldania.metrognome.MetrognomeClient;
import net.beldania.metrognome.midi.ConvertOptions;
import net.beldania.metrognome.midi.FoldMode;
import net.beldania.metrognome.midi.TrackMutes;

/** The persisted conversion settings. */
@Environment(EnvType.CLIENT)
public final class MetrognomeConfig {
	/** Path of a source .mid/.midi; the legacy single-source field. */
	public String midiPath = "";
	/**
	 * A .txt track source; when non-empty it overrides {@link #midiPath}
	 * everywhere a path is needed (see {@link #sourcePath()}).
	 */
	public String trackPath = "";
	public int transpose = Limits.TRANSPOSE.def();
	public String fold = "smart"; // none | simple | smart
	public boolean autoFit = true;
	// muted tracks (see TrackMutes)
	public List<Integer> mutedTracks = new ArrayList<>();
	public double tempoScale = Limits.TEMPO_SCALE_DEFAULT;
	/** Audition output level (0.0-1.0). */
	public double auditionVolume = Limits.VOLUME_DEFAULT;
	/** Verbose diagnostics. */
	public boolean debug = false;
	/**
	 * Set when the on-disk file had invalid JSON on load. The in-memory fallback is defaults,
	 * and writing those defaults back would destroy the user's paths — so while this is set,
	 * {@link #save()} refuses to write.
	 */
	public transient boolean loadFailed;

	/** The active source: {@link #trackPath} when set, else the legacy {@link #midiPath}. */
	public String sourcePath() {
		// A blank trackPath falls through, so whitespace alone never selects the track source.
		if (trackPath != null && !trackPath.isBlank()) return trackPath;
		return midiPath == null ? "" : midiPath;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("metrognome.json");
	}

	/** Load or create. Missing file → defaults + write. <b>Invalid file → defaults, unwritten</b>: the user's paths survive. */
	public static MetrognomeConfig load() {
		Path p = path();
		if (Files.exists(p)) {
			String text = null;
			try {
				// On a read error text stays null, which leads to the guarded defaults below
				// without the invalid-JSON warning.
				text = Files.readString(p);
			} catch (IOException e) {
				MetrognomeClient.LOGGER.warn("[Metrognome] could not read config", e);
			}
			MetrognomeConfig c = text == null ? null : tryParse(text);
			if (c == null && text != null) {
				// Common mistake: copying a Windows path with single backslashes into JSON.
				c = tryParse(text.replace("\\", "/"));
			}
			if (c == null) {
				if (text != null)
					MetrognomeClient.LOGGER.warn("[Metrognome] config JSON is invalid - use forward slashes in midiPath (e.g. C:/Users/you/song.mid). Keeping your file; using defaults this run.");
				MetrognomeConfig guarded = new MetrognomeConfig();
				// The flag makes save() a no-op so the unreadable file is left as it is; reconcile
				// is skipped on this path too.
				guarded.loadFailed = true;
				return guarded;
			}
			// Normalise before reconcile so SongMemory sees clamped values and forward-slash
			// paths.
			c.normalise();
			SongMemory.reconcile(c);
			return c;
		}
		MetrognomeConfig c = new MetrognomeConfig();
		// A missing file is written with defaults at once, then reconciled.
		c.save();
		SongMemory.reconcile(c);
		return c;
	}

	private static MetrognomeConfig tryParse(String text) {
		try {
			// fromJson returns null for empty input, which is handled the same as a parse error.
			return GSON.fromJson(text, MetrognomeConfig.class);
		} catch (Exception e) {
			return null;
		}
	}

	public void save() {
		// Blocks writes while the on-disk file could not be parsed, so defaults never overwrite
		// it.
		if (loadFailed) {
			MetrognomeClient.LOGGER.warn("[Metrognome] not saving - the config file on disk is invalid; fix it or delete it, then reopen the menu");
			return;
		}
		try {
			Files.createDirectories(path().getParent());
			try (Writer w = Files.newBufferedWriter(path())) { GSON.toJson(this, w); }
		} catch (IOException e) {
			MetrognomeClient.LOGGER.warn("[Metrognome] could not write config", e);
		}
	}

	/** Adopt another config's values. */
	public void copyFrom(MetrognomeConfig o) {
		midiPath = o.midiPath;
		trackPath = o.trackPath;
		transpose = o.transpose;
		fold = o.fold;
		autoFit = o.autoFit;
		// Copies the list so later edits to one config do not change the other.
		mutedTracks = new ArrayList<>(o.mutedTracks);
		tempoScale = o.tempoScale;
		auditionVolume = o.auditionVolume;
		debug = o.debug;
		// Carries the flag across, so a copy of a failed load also refuses to save.
		loadFailed = o.loadFailed;
	}

	/* ===== normalisation: clamp + migrate ===== */
	private void normalise() {
		if (midiPath == null) midiPath = "";
		else midiPath = midiPath.replace("\\", "/"); // tolerate Windows-pasted paths
		if (trackPath == null) trackPath = "";
		else trackPath = trackPath.replace("\\", "/");
		// An unknown label is replaced with smart and logged, so toConvertOptions normally finds a
		// valid mode.
		if (fold == null || FoldMode.fromLabel(fold) == null) {
			MetrognomeClient.LOGGER.warn("[Metrognome] unknown fold \"{}\" in config - using smart (valid: none, simple, smart)", fold);
			fold = FoldMode.SMART.label();
		}
		transpose = Limits.TRANSPOSE.clamp(transpose);
		mutedTracks = TrackMutes.normalise(mutedTracks);
		tempoScale = Limits.clampTempoScale(tempoScale);
		auditionVolume = Limits.clampVolume(auditionVolume);
	}

	/** Build the conversion options the pipeline needs. */
	public ConvertOptions toConvertOptions() {
		ConvertOptions o = new ConvertOptions();
		o.transpose = transpose;
		o.trackIdx = null;
		// An immutable copy; Set.copyOf also drops duplicate track numbers.
		o.mutedTracks = Set.copyOf(mutedTracks);
		o.separateTracks = true;
		FoldMode f = FoldMode.fromLabel(fold);
		o.fold = f != null ? f : FoldMode.SMART;
		o.auto = autoFit;
		return o;
	}
}
