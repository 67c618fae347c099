// Stand-in for Fabric's class of this name, written from the First Steps mod's calls; not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<JoinListener> JOIN = new Event<>();
    public static final Event<DisconnectListener> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {
    }

    public interface JoinListener {
        void onJoin(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    public interface DisconnectListener {
        void onDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
