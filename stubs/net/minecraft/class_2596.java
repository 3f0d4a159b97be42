// Stand-in for Minecraft 1.21.11's Packet (class_2596); written for running the mod without the game.
package net.minecraft;

/** Something sent to the server. */
public interface class_2596 {}
