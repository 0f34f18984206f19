// Stand-in for Minecraft's CommandSourceStack, written for this project's build and host programs; not the real class.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: where replies go, the permission level, and the server. */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(Consumer<Component> output, int permissionLevel, MinecraftServer server) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Sends the reply to this source; this host keeps no operator log, so allowLogging changes nothing. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    /** Sends the message to this source in red. */
    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
