// Stand-in for Minecraft 1.21.11's ClientPlayNetworkHandler (class_634); written for running the mod without the game.
package net.minecraft;

import java.util.function.Consumer;

/** The connection to the server: every packet goes to the host. */
public final class class_634 {
	private final Consumer<class_2596> server;

	/** @param server what receives the packets */
	public class_634(Consumer<class_2596> server) { this.server = server; }

	/** sendPacket */
	public void method_52787(class_2596 packet) { server.accept(packet); }

	/** The component hasher the hashed-stack factory takes. */
	public class_10938.Hasher method_68823() { return stack -> stack == null ? 0 : stack.hashCode(); }
}
