// Stand-in for Fabric Loader's EnvType; written for running the mod without the game.
package net.fabricmc.api;

/** Which side a class belongs to. */
public enum EnvType { CLIENT, SERVER }
