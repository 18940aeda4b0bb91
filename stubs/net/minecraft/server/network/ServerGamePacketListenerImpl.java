// Stand-in for Minecraft's player connection: disconnecting keeps the reason and takes the player
// off the server's player list.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Takes the player off the list at once; in Minecraft that follows when the connection closes.
     */
    public void disconnect(Component reason) {
        disconnectReason = reason;
        player.serverLevel().getServer().getPlayerList().remove(player);
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
