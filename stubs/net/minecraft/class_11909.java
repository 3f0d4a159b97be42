// Stand-in for Minecraft 1.21.11's Click (class_11909); written for running the mod without the game.
package net.minecraft;

/** A mouse click: where, and which button. */
public record class_11909(double comp_4798, double comp_4799, class_11910 input) {
	/** button */
	public int method_74245() { return input.comp_4801(); }
}
