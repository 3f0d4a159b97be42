// Stand-in for Minecraft 1.21.11's SliderWidget (class_357); written for running the mod without the game.
package net.minecraft;

/** A slider over 0..1: a click sets the value from where it lands. */
public abstract class class_357 extends class_339 {
	/** value */
	protected double field_22753;

	public class_357(int x, int y, int width, int height, class_2561 text, double value) {
		super(x, y, width, height, text);
		this.field_22753 = value;
	}

	/** updateMessage */
	protected abstract void method_25346();

	/** applyValue */
	protected abstract void method_25344();

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		double old = field_22753;
		field_22753 = Math.clamp((click.comp_4798() - (getX() + 4)) / (getWidth() - 8), 0.0, 1.0);
		if (old != field_22753) method_25344();
		method_25346();
	}
}
