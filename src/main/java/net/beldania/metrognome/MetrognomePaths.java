package net.beldania.metrognome;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Game-dir paths Metrognome writes to.
 */
@Environment(EnvType.CLIENT)
public final class MetrognomePaths {

	private MetrognomePaths() {}

	/**
	 * Our own cache dir: {@code <gameDir>/metrognome-cache}, created if missing.
	 */
	public static Path cacheDir() {
		Path d = FabricLoader.getInstance().getGameDir().resolve("metrognome-cache");
		// A failure to create the directory is swallowed, so callers can receive a path that does
		// not exist.
		try { Files.createDirectories(d); } catch (IOException ignored) {}
		return d;
	}

	/** A file in {@link #cacheDir()}. */
	public static Path cacheFile(String name) {
		return cacheDir().resolve(name);
	}

	/**
	 * Delete the files in the cache dir; failures are ignored.
	 */
	public static void clearCache() {
		Path d = cacheDir();
		// Only the directory's direct entries are deleted; a non-empty subdirectory fails to
		// delete and is left in place.
		try (Stream<Path> s = Files.list(d)) {
			s.forEach(p -> {
				try { Files.deleteIfExists(p); } catch (IOException ignored) {}
			});
		} catch (IOException ignored) {}
	}
}
