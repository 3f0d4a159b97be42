package net.beldania.metrognome.play;

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.notes.ChordKind;
import net.minecraft.class_10938;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_2813;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * Raw container clicks on the open chest, sent as vanilla's own click packet.
 */
@Environment(EnvType.CLIENT)
public final class Actions {

    /** Chest slot that is never clicked. */
    private static final int SCALES_SLOT = 8;
    /** Last slot of the 54-slot chest; higher raw slots are the player's own inventory. */
    private static final int LAST_CONTAINER_SLOT = 53;

    private Actions() {}

    private static class_310 mc() {
        return class_310.method_1551();
    }

    /**
     * Strike one tile: a plain click for a single note, or a shift-click for a chord, with button
     * 0 for major and 1 for augmented. Returns whether a click was sent.
     */
    public static boolean strike(int rawSlot, ChordKind chord) {
        // With no chord, a plain click with button 0 is sent.
        if (chord == null) {
            return send(rawSlot, false, 0);
        }
        // Any non-null kind other than MAJOR is sent as button 1.
        return send(rawSlot, true, chord == ChordKind.MAJOR ? 0 : 1);
    }

    /** Send one click on a chest slot of the open container. Slots outside the chest and
     *  {@code SCALES_SLOT} are refused, as is any button other than 0 or 1. Returns whether the
     *  click was sent. */
    public static boolean send(int rawSlot, boolean shift, int button) {
        // The bounds check comes before any client state is read, so refused slots never touch the
        // connection.
        if (rawSlot < 0 || rawSlot > LAST_CONTAINER_SLOT || rawSlot == SCALES_SLOT) {
            return false;
        }
        if (button != 0 && button != 1) return false;
        final class_746 p = mc().field_1724;
        final class_634 conn = mc().method_1562();
        // Either can be null outside a world or while disconnected; nothing is sent then.
        if (p == null || conn == null) return false;
        final class_1703 h = p.field_7512;
        // The slot must also exist in the handler actually open, not just in the 54-slot range.
        if (h == null || rawSlot >= h.field_7761.size()) return false;

        // The packet carries the handler's own sync id and revision. The changed-slot map is
        // empty.
        conn.method_52787(new class_2813(
                h.field_7763, h.method_37421(), (short) rawSlot, (byte) button,
                shift ? class_1713.field_7794 : class_1713.field_7790,
                Int2ObjectMaps.emptyMap(),
                class_10938.method_68853(h.method_34255(), conn.method_68823())));
        return true;
    }
}
