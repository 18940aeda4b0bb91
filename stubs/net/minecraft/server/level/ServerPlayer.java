// Stand-in for Minecraft's ServerPlayer: a player on the server, with a permission level and a connection.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final ServerLevel level;
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(name);
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    /**
     * Compares a level fixed at construction; Minecraft asks the server's op list instead.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }
}
