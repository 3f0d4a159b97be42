package net.beldania.metrognome.widget;

import java.util.List;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

/**
 * A [-][ value ][+] stepper cell.
 *
 * <p><b>-/+</b> call {@code adjust} with {@code -1}/{@code +1}. The middle button shows the label;
 * clicking it runs {@code reset}.</p>
 */
@Environment(EnvType.CLIENT)
public final class StepperCell {
    /** Width of each of the two step buttons flanking the middle value; the cells are separated
     * by 3px gaps. */
    public static final int STEP_W = 20;

    private final class_4185 minus;
    private final class_4185 value;
    private final class_4185 plus;

    /** @param cellW  total width of the three-cell cluster */
    public StepperCell(final int x, final int y, final int cellW, final int h,
                       final class_2561 label, final IntConsumer adjust, final Runnable reset) {
        minus = class_4185.method_46430(class_2561.method_43470("-"), b -> adjust.accept(-1))
                .method_46434(x, y, STEP_W, h).method_46431();
        value = class_4185.method_46430(label, b -> reset.run())
                .method_46434(x + STEP_W + 3, y, cellW - 2 * STEP_W - 6, h).method_46431();
        plus = class_4185.method_46430(class_2561.method_43470("+"), b -> adjust.accept(1))
                .method_46434(x + cellW - STEP_W, y, STEP_W, h).method_46431();
    }

    /** The three widgets, in add order (left, middle, right). */
    public List<class_4185> widgets() {
        return List.of(minus, value, plus);
    }

    public void setMessage(final class_2561 label) {
        value.method_25355(label);
    }

    /** Enable/disable the whole cluster. */
    public void setActive(final boolean active) {
        // All three share one active flag; the reset button is disabled along with the steps.
        minus.field_22763 = active;
        value.field_22763 = active;
        plus.field_22763 = active;
    }

    public void setTooltip(final class_7919 tip) {
        minus.method_47400(tip);
        value.method_47400(tip);
        plus.method_47400(tip);
    }
}
