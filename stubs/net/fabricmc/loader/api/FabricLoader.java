// Stand-in for Fabric Loader's FabricLoader; written for running the mod without the game.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The loader: where the game dir is. The host sets it with the system property {@code fabric.gameDir}. */
@FunctionalInterface
public interface FabricLoader {
	static FabricLoader getInstance() {
		return () -> Path.of(System.getProperty("fabric.gameDir", "."));
	}

	Path getGameDir();

	/** {@code <gameDir>/config} */
	default Path getConfigDir() { return getGameDir().resolve("config"); }
}
