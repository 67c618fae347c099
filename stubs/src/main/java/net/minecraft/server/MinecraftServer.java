// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.server;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final List<ServerLevel> levels;
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer(ServerLevel... levels) {
        this.levels = List.of(levels);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void tick() {
        tickCount++;
        levels.forEach(ServerLevel::tick);
        ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.afterTick(this));
    }
}
