// Stand-in for Fabric Loader's ClientModInitializer; written for running the mod without the game.
package net.fabricmc.api;

/** The client entrypoint named in fabric.mod.json. */
public interface ClientModInitializer {
	void onInitializeClient();
}
