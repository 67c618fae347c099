// Stand-in for Fabric's class of this name, written from the First Steps mod's calls; not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
