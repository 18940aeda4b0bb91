// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, on
// which server, and where its replies go (the reply and whether it is a failure).
package net.minecraft.commands;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final MinecraftServer server;
    private final BiConsumer<Component, Boolean> output;

    public CommandSourceStack(int permissionLevel, MinecraftServer server, BiConsumer<Component, Boolean> output) {
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Ignores allowLogging, which in Minecraft also relays replies to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get(), false);
    }

    public void sendFailure(Component message) {
        output.accept(message, true);
    }

    public MinecraftServer getServer() {
        return server;
    }
}
