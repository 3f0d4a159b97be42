// Stand-in for Minecraft 1.21.11's TextFieldWidget (class_342); written for running the mod without the game.
package net.minecraft;

/** A one-line text field. */
public final class class_342 extends class_339 {
	private String text = "";
	/**
	 * Lowering the limit leaves longer text uncut here, where Minecraft truncates it.
	 */
	private int maxLength = 32;
	private boolean editable = true;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 narration) {
		super(x, y, width, height, narration);
	}

	/** setMaxLength */
	public void method_1880(int maxLength) { this.maxLength = maxLength; }

	/** setText */
	public void method_1852(String text) { this.text = text.length() > maxLength ? text.substring(0, maxLength) : text; }

	/** getText */
	public String method_1882() { return text; }

	/** setEditable */
	public void method_1888(boolean editable) { this.editable = editable; }

	public boolean isEditable() { return editable; }

	/** render: the field's text. */
	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		class_327 tr = class_310.method_1551().field_1772;
		ctx.method_51433(tr, tr.method_27523(text, getWidth() - 8), getX() + 4, getY() + (getHeight() - 8) / 2,
				editable ? 0xE0E0E0 : 0x707070, true);
	}
}
