package net.beldania.metrognome.widget;

import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_357;

/** A percentage slider labelled {@code "<prefix> <n>%"}, driven by an apply/commit pair:
 * {@code apply} gets every value change, {@code commit} runs on mouse release. */
@Environment(EnvType.CLIENT)
public final class PercentSlider extends class_357 {
    private final String prefix;
    private final DoubleConsumer apply;
    private final Runnable commit;

    /**
     * @param apply  receives the {@code [0, 1]} slider value whenever it changes
     * @param commit called on mouse release
     */
    public PercentSlider(final int x, final int y, final int w, final int h, final String prefix,
                         final double initial, final DoubleConsumer apply, final Runnable commit) {
        // The initial value is clamped to [0, 1] before the superclass stores it.
        super(x, y, w, h, class_2561.method_43473(), Math.max(0.0, Math.min(1.0, initial)));
        this.prefix = prefix;
        this.apply = apply;
        this.commit = commit;
        // Called once here since the superclass constructor ran before prefix was set.
        method_25346();
    }

    @Override
    protected void method_25346() {
        // Rounded percent, so 0.005 reads "1%" and 0.994 reads "99%".
        method_25355(class_2561.method_43470(prefix + " " + Math.round(field_22753 * 100) + "%"));
    }

    @Override
    protected void method_25344() {
        // Fires on every drag step, so apply should stay cheap; heavier work belongs in commit.
        apply.accept(field_22753);
    }

    @Override
    public void method_25357(class_11909 event) {
        super.method_25357(event);
        // Runs after the superclass handles the release.
        commit.run();
    }
}
