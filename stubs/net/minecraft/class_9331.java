// Stand-in for Minecraft 1.21.11's ComponentType (class_9331); written for running the mod without the game.
package net.minecraft;

/** A kind of data component an item stack can carry. */
public final class class_9331<T> {}
