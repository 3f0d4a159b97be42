// Stand-in for Minecraft 1.21.11's DefaultedList (class_2371); written for running the mod without the game.
package net.minecraft;

import java.util.ArrayList;

/** A list of a container's slots. */
public final class class_2371<E> extends ArrayList<E> {}
