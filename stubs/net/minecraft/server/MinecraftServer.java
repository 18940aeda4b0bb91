// Stand-in for Minecraft's dedicated server: its player list and its tick count.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList playerList;
    private int tickCount;

    public MinecraftServer(int maxPlayers) {
        this.playerList = new PlayerList(maxPlayers);
    }

    /** One server tick: the count goes up, then ServerTickEvent.Post is posted. */
    public void tickServer() {
        tickCount++;
        // Posts no Pre event; NeoForge posts ServerTickEvent.Pre first.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }
}
