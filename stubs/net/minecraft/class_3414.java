// Stand-in for Minecraft 1.21.11's SoundEvent (class_3414); written for running the mod without the game.
package net.minecraft;

/** A sound, by its id. */
public record class_3414(class_2960 comp_3319) {}
