// Stands in for the Minecraft client (with Fabric Loader) and the server's Instruments GUI: it loads
// the mod from fabric.mod.json and drives it in real time from commands on standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.beldania.metrognome.notes.Notes;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1109;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1144;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2813;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

/**
 * The game's part and no more: a player in a world with a connection, ticks 20 times a second and
 * about 60 frames a second, keys and clicks, and the server's Instruments chest. What the game
 * would show, play or send is printed and kept in {@link #chat}, {@link #packets} and
 * {@link #sounds}.
 */
public final class Host {
	private static final long TICK_NANOS = 50_000_000L;
	private static final long FRAME_NANOS = 16_666_667L;
	private static final class_9779 TICK_COUNTER = new class_9779() {};

	public final class_310 mc = class_310.method_1551();
	/** The client entrypoints fabric.mod.json names, as started. */
	public final List<ClientModInitializer> entrypoints = new ArrayList<>();
	public final List<String> chat = new ArrayList<>();
	public final List<class_2813> packets = new ArrayList<>();
	public final List<class_1109> sounds = new ArrayList<>();

	/** Keys pressed with {@link #key}: down for one tick, then released. */
	private final Set<Integer> releaseAfterTick = new HashSet<>();
	private class_332 lastFrame = new class_332();
	private int mouseX, mouseY;
	private int nextSyncId = 1;
	private long nextTick, nextFrame, ticks;

	/** Sets the game dir, starts the mod from fabric.mod.json, then joins a world. */
	public Host(Path gameDir) throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toAbsolutePath().toString());
		try (Reader r = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			// Only the "client" entrypoints are started, each by its class name and no-argument
			// constructor. Fabric Loader also runs the "main" entrypoints first and accepts
			// "Class::member" references; a value in that form would fail Class.forName here.
			for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject()
					.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
				ClientModInitializer mod = (ClientModInitializer) Class.forName(e.getAsString())
						.getDeclaredConstructor().newInstance();
				mod.onInitializeClient();
				entrypoints.add(mod);
			}
		}
		join();
		nextTick = nextFrame = System.nanoTime();
	}

	/** Puts the player in a world, connected to the server. */
	public void join() {
		mc.field_1687 = new class_638();
		mc.field_1724 = new class_746(text -> {
			chat.add(text.getString());
			System.out.println("[chat] " + text.getString());
		});
		mc.networkHandler = new class_634(packet -> {
			if (packet instanceof class_2813 click) {
				packets.add(click);
				System.out.println("[packet] click slot " + click.slot() + " button " + click.button() + " "
						+ click.action().readable());
			}
		});
		mc.soundManager = new class_1144(sound -> {
			class_1109 s = (class_1109) sound;
			sounds.add(s);
			System.out.printf(Locale.ROOT, "[sound] %s pitch %.3f volume %.2f%n", s.id(), s.pitch(), s.volume());
		});
	}

	// ---------------------------------------------------------------- driving

	/** Keeps the game running in real time: ticks at 20 Hz, frames at about 60 Hz. */
	public void run(double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (true) {
			long now = System.nanoTime();
			if (now >= nextTick) {
				tick();
				nextTick = Math.max(nextTick + TICK_NANOS, now - TICK_NANOS);
			}
			if (now >= nextFrame) {
				frame();
				nextFrame = Math.max(nextFrame + FRAME_NANOS, now - FRAME_NANOS);
			}
			long wake = Math.min(Math.min(nextTick, nextFrame), end);
			if (now >= end) return;
			LockSupport.parkNanos(wake - now);
		}
	}

	private void tick() {
		ticks++;
		mc.runTasks();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
		mc.window.keysDown.removeAll(releaseAfterTick);
		releaseAfterTick.clear();
	}

	private void frame() {
		class_332 ctx = new class_332();
		HudRenderCallback.EVENT.invoker().onHudRender(ctx, TICK_COUNTER);
		if (mc.field_1755 != null) mc.field_1755.method_25394(ctx, mouseX, mouseY, 0);
		lastFrame = ctx;
	}

	/** Press and release a key: to the open screen, else to the key bindings; it reads as down for a tick. */
	public void key(String name) {
		int code = keyCode(name);
		if (mc.field_1755 != null) {
			mc.field_1755.method_25404(new class_11908(code));
		} else {
			for (class_304 kb : KeyBindingHelper.REGISTERED) {
				if (kb.boundKey().method_1444() == code) kb.press();
			}
		}
		if (mc.window.keysDown.add(code)) releaseAfterTick.add(code);
		// one tick sees the key down, the next sees it up again
		long until = ticks + 2;
		while (ticks < until) run(0.01);
	}

	/** Keep a key down until {@link #release}. */
	public void hold(String name) { mc.window.keysDown.add(keyCode(name)); }

	public void release(String name) { mc.window.keysDown.remove(keyCode(name)); }

	/** Click at a point of the open screen, the left button or the right one. */
	public void click(int x, int y, boolean right) {
		mouseX = x;
		mouseY = y;
		class_437 s = mc.field_1755;
		if (s == null) {
			System.out.println("no screen open");
			return;
		}
		class_11909 click = new class_11909(x, y, new class_11910(right ? 1 : 0));
		s.method_25402(click, false);
		s.mouseReleased(click);
		run(0.06);
	}

	/** Click the first widget whose label starts with {@code label}. */
	public void button(String label, boolean right) {
		class_339 w = widget(label);
		if (w == null) {
			System.out.println("no widget labelled " + label);
			return;
		}
		if (!w.field_22763) System.out.println("(" + label + " is off)");
		click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2, right);
	}

	/** The first visible widget of the open screen whose label starts with {@code label}, or null. */
	public class_339 widget(String label) {
		if (mc.field_1755 == null) return null;
		for (class_339 w : mc.field_1755.children()) {
			if (w.field_22764 && w.getMessage().getString().startsWith(label)) return w;
		}
		return null;
	}

	public void scroll(int x, int y, double amount) {
		mouseX = x;
		mouseY = y;
		if (mc.field_1755 != null) mc.field_1755.method_25401(x, y, 0, amount);
		run(0.06);
	}

	/** Set the text of the focused text field, or of the first one, and focus it. */
	public void type(String text) {
		if (mc.field_1755 == null) return;
		class_342 field = null;
		for (class_339 w : mc.field_1755.children()) {
			if (w instanceof class_342 f && (field == null || f.method_25370())) field = f;
		}
		if (field == null || !field.isEditable()) {
			System.out.println("no editable text field");
			return;
		}
		field.method_1852(text);
		mc.field_1755.setFocused(field);
	}

	/** The server opens "Instruments: NAME": a 6-row chest with the 24 named note tiles. */
	public void instrument(String name) {
		class_1707 chest = new class_1707(nextSyncId++, 6);
		for (int idx = 0; idx <= Notes.MAX_IDX; idx++) {
			String tile = Notes.indexToName(idx).replace("+", "");
			class_1799 pane = new class_1799(tile.contains("#") ? class_1802.field_8157 : class_1802.field_8736);
			pane.set(class_9334.field_49631, class_2561.method_43470(tile));
			chest.method_7611(Notes.rawSlot(idx)).stack = pane;
		}
		mc.field_1724.field_7512 = chest;
		mc.method_1507(new class_465<>(chest, class_2561.method_43470("Instruments: " + name)));
		run(0.06);
	}

	/** Leave the server. */
	public void disconnect() {
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.networkHandler, mc);
		mc.method_1507(null);
		mc.field_1724 = null;
		mc.field_1687 = null;
		mc.networkHandler = null;
		run(0.06);
	}

	/** The open screen's title and widgets, and every text drawn in the last frame. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		class_437 s = mc.field_1755;
		b.append(s == null ? "no screen open" : "screen: " + s.method_25440().getString()).append('\n');
		if (s != null) {
			for (class_339 w : s.children()) {
				if (!w.field_22764) continue;
				String label = w instanceof class_342 f ? "[" + f.method_1882() + "]" : w.getMessage().getString();
				b.append(String.format(Locale.ROOT, "  widget %-24s %s at %d,%d %dx%d%s%n", label,
						w.field_22763 ? "on " : "off", w.getX(), w.getY(), w.getWidth(), w.getHeight(),
						w.getTooltip() == null ? "" : " - " + w.getTooltip().content().getString()));
			}
		}
		for (class_332.Drawn d : lastFrame.drawn) {
			b.append(String.format(Locale.ROOT, "  text %d,%d #%06X %s%n", d.x(), d.y(), d.color(), d.text()));
		}
		return b.toString();
	}

	/** The texts drawn in the last frame. */
	public List<class_332.Drawn> drawn() { return lastFrame.drawn; }

	/** The first text drawn in the last frame that starts with {@code prefix}, or null. */
	public class_332.Drawn text(String prefix) {
		for (class_332.Drawn d : lastFrame.drawn) {
			if (d.text().startsWith(prefix)) return d;
		}
		return null;
	}

	/** A GLFW key code by name: a letter or digit, or a name such as ESCAPE or LEFT_SHIFT. */
	static int keyCode(String name) {
		String n = name.toUpperCase(Locale.ROOT);
		if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return n.charAt(0);
		return switch (n) {
			case "ESCAPE", "ESC" -> 256;
			case "ENTER" -> 257;
			case "TAB" -> 258;
			case "BACKSPACE" -> 259;
			case "SPACE" -> 32;
			case "LEFT_SHIFT", "SHIFT" -> 340;
			case "RIGHT_SHIFT" -> 344;
			default -> throw new IllegalArgumentException("unknown key " + name);
		};
	}

	// ---------------------------------------------------------------- standard input

	/** Runs one command line; false once the game should quit. */
	public boolean command(String line) {
		String[] w = line.trim().split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.split("\\s+");
		boolean right = a[a.length - 1].equalsIgnoreCase("right");
		try {
			switch (w[0].toLowerCase(Locale.ROOT)) {
				case "", "#" -> { }
				case "key" -> key(rest);
				case "hold" -> hold(rest);
				case "release" -> release(rest);
				case "click" -> click(Integer.parseInt(a[0]), Integer.parseInt(a[1]), right);
				case "button" -> button(right ? rest.substring(0, rest.length() - 5).trim() : rest, right);
				case "scroll" -> scroll(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Double.parseDouble(a[2]));
				case "type" -> type(rest);
				case "wait" -> run(Double.parseDouble(rest));
				case "screen" -> System.out.print(screen());
				case "instrument" -> instrument(rest);
				case "disconnect" -> disconnect();
				case "quit" -> { return false; }
				default -> System.out.println("commands: key NAME, hold NAME, release NAME, click X Y [right], "
						+ "button LABEL [right], scroll X Y AMOUNT, type TEXT, wait SECONDS, screen, "
						+ "instrument NAME, disconnect, quit");
			}
		} catch (RuntimeException e) {
			System.out.println("bad command: " + line + " (" + e + ")");
		}
		return true;
	}

	/** {@code Host [gameDir]}: reads commands, one a line, while the game runs; quits at the end of the input. */
	public static void main(String[] args) throws Exception {
		Host host = new Host(Path.of(args.length > 0 ? args[0] : "run"));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String l; (l = in.readLine()) != null; ) lines.add(l);
			} catch (Exception ignored) {
			}
			lines.add("quit");
		}, "host-stdin");
		reader.setDaemon(true);
		reader.start();
		System.out.println("host: the game is running; type a command (an unknown one lists them)");
		while (true) {
			String line = lines.poll();
			if (line == null) host.run(0.02);
			else if (!host.command(line)) break;
		}
		System.exit(0);
	}
}
