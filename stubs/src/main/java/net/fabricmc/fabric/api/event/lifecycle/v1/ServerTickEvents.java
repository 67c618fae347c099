// Stand-in for Fabric's class of this name, written from the First Steps mod's calls; not Fabric's code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<TickListener> END_SERVER_TICK = new Event<>();

    private ServerTickEvents() {
    }

    public interface TickListener {
        void afterTick(MinecraftServer server);
    }
}
