package net.beldania.metrognome.play;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.beldania.metrognome.notes.Notes;
import net.minecraft.class_124;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_746;
import net.minecraft.class_9334;

/**
 * Finds the Instruments GUI this player has open and checks it is the layout this mod knows how
 * to drive.
 *
 * <p>It is found by its title, <em>Instruments: &lt;name&gt;</em>, on a 6-row chest. A title alone
 * is a string anyone can write, so {@link #validate} checks the names on all 24 tiles before
 * anything is played.
 */
@Environment(EnvType.CLIENT)
public final class InstrumentGui {

    /** Text the open chest's title must contain to be the Instruments GUI. */
    public static final String TITLE_PREFIX = "Instruments:";

    /** The only chest height the Instruments GUI comes in. */
    private static final int EXPECTED_ROWS = 6;

    private InstrumentGui() {}

    private static class_310 mc() {
        return class_310.method_1551();
    }

    /**
     * The open Instruments chest, or null.
     *
     * @return handler + syncId + instrument name, or null when the open screen is not the
     *         Instruments GUI
     */
    public static Handle find() {
        // Each check returns null rather than throwing, so find() is safe to call every frame.
        final class_746 p = mc().field_1724;
        if (p == null) return null;
        if (!(mc().field_1755 instanceof class_465<?> chest)) return null;
        if (!(chest.method_17577() instanceof class_1707 gh)) return null;
        // A chest of any other height cannot hold the 24 tile slots.
        if (gh.method_17388() != EXPECTED_ROWS) return null;
        // Clicks go to the player's open handler, so it must be this chest.
        if (p.field_7512 != gh) return null;
        // Formatting codes are removed so colour codes in the title cannot hide or break the
        // prefix match.
        final String title = class_124.method_539(chest.method_25440().getString());
        if (title == null || !title.contains(TITLE_PREFIX)) return null;
        // The instrument name is the text after the first colon. If a colon occurs earlier than
        // the prefix, that earlier colon is used.
        return new Handle(gh, gh.field_7763, title.substring(title.indexOf(':') + 1).trim());
    }

    /** True while this exact handler is still the player's open one and shown on screen. */
    public static boolean stillOpen(Handle h) {
        if (h == null) return false;
        final class_746 p = mc().field_1724;
        // Identity, not equality, is compared, so a reopened GUI counts as a different handle.
        if (p == null || p.field_7512 != h.handler) return false;
        return mc().field_1755 instanceof class_465<?> chest
                && chest.method_17577() == h.handler;
    }

    /**
     * The plain display name on a tile's glass pane, or empty when the slot holds no named pane.
     */
    public static String tileNote(class_1703 h, int rawSlot) {
        if (h == null || rawSlot < 0 || rawSlot >= h.field_7761.size()) return "";
        final class_1799 stack = h.method_7611(rawSlot).method_7677();
        // Only these two items count as tiles; any other item reads as empty.
        if (!stack.method_31574(class_1802.field_8736) && !stack.method_31574(class_1802.field_8157)) {
            return "";
        }
        final class_2561 name = stack.method_58694(class_9334.field_49631);
        if (name == null) return "";
        // The name is stripped of formatting and trimmed so it can be compared to plain pitch
        // names.
        final String plain = class_124.method_539(name.getString());
        return plain == null ? "" : plain.trim();
    }

    /**
     * Refuse to play unless every one of the 24 tiles carries the name expected for it.
     *
     * @return null when the layout is exactly what this mod expects, else the reason it is refused
     */
    public static String validate(class_1703 h) {
        if (h == null) return "no container is open";
        // This size check means every raw slot in the table lies inside the handler.
        if (h.field_7761.size() < EXPECTED_ROWS * 9) {
            return "the open container has only " + h.field_7761.size() + " slots - the instrument GUI is a 54-slot chest";
        }
        for (int idx = 0; idx <= Notes.MAX_IDX; idx++) {
            final int slot = Notes.rawSlot(idx);
            final String want = expectedTileName(idx);
            final String got = tileNote(h, slot);
            // Empty and wrong names get separate messages, since empty is usual just after
            // opening.
            if (got.isEmpty()) {
                return "slot " + slot + " should be the " + want + " key but is empty or not a named glass pane"
                        + " - if the GUI only just opened, its contents have not arrived yet";
            }
            // The first mismatch ends the check, so only one bad tile is reported.
            if (!got.equals(want)) {
                return "slot " + slot + " should be the " + want + " key but reads \"" + got + "\""
                        + " - this is not the Instruments layout Metrognome knows, so it will not play"
                        + " rather than play the wrong notes";
            }
        }
        return null;
    }

    /** The name a pitch's tile shows: the octave-up names without their {@code +}. */
    private static String expectedTileName(int idx) {
        final String name = Notes.indexToName(idx);
        if (name == null) return "";
        // Both octaves show the same tile names; the octave comes from the slot, not the label.
        return name.endsWith("+") ? name.substring(0, name.length() - 1) : name;
    }

    /** The open Instruments GUI: its handler, sync id, and the instrument named in its title. */
    @Environment(EnvType.CLIENT)
    public record Handle(class_1703 handler, int syncId, String instrumentName) {}
}
