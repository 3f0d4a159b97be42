package net.beldania.metrognome.widget;

import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

/**
 * A cycle button: left-click advances, right-click steps back.
 */
@Environment(EnvType.CLIENT)
public final class CycleCell extends class_4185.class_12231 {
    private final IntConsumer step;

    public CycleCell(int x, int y, int width, int height, class_2561 label, IntConsumer step) {
        // The press action always steps forward; the back step is handled in method_25348, so
        // keyboard activation only ever advances.
        super(x, y, width, height, label, b -> step.accept(1), field_40754);
        this.step = step;
    }

    /**
     * Without accepting button 1 here the right click would never reach method_25348.
     */
    @Override
    protected boolean method_25351(class_11910 input) {
        // Accept both the left (0) and the right (1) mouse button.
        return input.comp_4801() == 0 || input.comp_4801() == 1;
    }

    @Override
    public void method_25348(class_11909 event, boolean doubleClick) {
        // Right mouse button steps back; anything else goes through the normal press.
        if (event.method_74245() == 1) {
            // The super press is skipped, so a right click fires only the back step, never also
            // the forward action.
            step.accept(-1);
        } else {
            super.method_25348(event, doubleClick);
        }
    }
}
