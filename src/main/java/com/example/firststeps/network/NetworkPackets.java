/*
 * Defines three server-to-client play payloads under the "firststeps" namespace. Each record pairs
 * a payload Type built from one of the shared identifiers with a StreamCodec that writes and reads
 * its fields in a fixed order. register() adds all three to Fabric's clientbound play registry,
 * and a static flag makes repeat calls do nothing. Each codec's encoder and decoder must stay in
 * step: any field added, removed or reordered on one side has to change on the other.
 */
package com.example.firststeps.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class NetworkPackets {
    /**
     * Each identifier feeds exactly one payload Type below, so changing a path changes which
     * channel that payload uses on the wire.
     */
    public static final Identifier HELLO_ID = Identifier.fromNamespaceAndPath("firststeps", "hello");
    public static final Identifier STYLE_SYNC_ID = Identifier.fromNamespaceAndPath("firststeps", "style_sync");
    public static final Identifier STRUCTURE_DATA_ID = Identifier.fromNamespaceAndPath("firststeps", "structure_data");

    private NetworkPackets() {
    }

    public record HelloPacket(String version) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HelloPacket> TYPE =
              new CustomPacketPayload.Type<>(HELLO_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, HelloPacket> CODEC =
              StreamCodec.of(
                    (buf, pkt) -> buf.writeUtf(pkt.version()),
                    buf -> new HelloPacket(buf.readUtf(64))
              );
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record StyleSyncPacket(String key, String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StyleSyncPacket> TYPE =
              new CustomPacketPayload.Type<>(STYLE_SYNC_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StyleSyncPacket> CODEC =
              StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeUtf(pkt.key());
                        buf.writeUtf(pkt.value());
                    },
                    buf -> new StyleSyncPacket(buf.readUtf(256), buf.readUtf(1024))
              );
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * S2C payload carrying a structure metadata snapshot.
     */
    public record StructureDataPacket(
          String structureId,
          boolean visible,
          boolean hasBoundingBox,
          int minX,
          int minY,
          int minZ,
          int maxX,
          int maxY,
          int maxZ
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StructureDataPacket> TYPE =
              new CustomPacketPayload.Type<>(STRUCTURE_DATA_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureDataPacket> STREAM_CODEC =
              StreamCodec.of(
                    (buf, pkt) -> {
                        // writeUtf cannot take null, so a missing id goes out as an empty string,
                        // and the decoder turns an empty string back into null; both null and ""
                        // therefore arrive as null.
                        buf.writeUtf(pkt.structureId() == null ? "" : pkt.structureId());
                        buf.writeBoolean(pkt.visible());
                        buf.writeBoolean(pkt.hasBoundingBox());
                        // The six corners are always written as fixed 4-byte ints, so the box
                        // costs 24 bytes even when hasBoundingBox is false.
                        buf.writeInt(pkt.minX());
                        buf.writeInt(pkt.minY());
                        buf.writeInt(pkt.minZ());
                        buf.writeInt(pkt.maxX());
                        buf.writeInt(pkt.maxY());
                        buf.writeInt(pkt.maxZ());
                    },
                    buf -> {
                        String structureId = buf.readUtf(256);
                        boolean visible = buf.readBoolean();
                        boolean hasBoundingBox = buf.readBoolean();
                        int minX = buf.readInt();
                        int minY = buf.readInt();
                        int minZ = buf.readInt();
                        int maxX = buf.readInt();
                        int maxY = buf.readInt();
                        int maxZ = buf.readInt();
                        return new StructureDataPacket(
                              structureId.isEmpty() ? null : structureId,
                              visible,
                              hasBoundingBox,
                              minX,
                              minY,
                              minZ,
                              maxX,
                              maxY,
                              maxZ
                        );
                    }
              );

        /**
         * Builds a snapshot without a box: hasBoundingBox is false and every corner is zero, so
         * empty("a", true) arrives as visible with all coordinates 0.
         */
        public static StructureDataPacket empty(String structureId, boolean visible) {
            return new StructureDataPacket(structureId, visible, false, 0, 0, 0, 0, 0, 0);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The flag is set before the registrations, so a second call to register() returns at once.
     */
    private static boolean registered = false;

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // All three payloads go only into the clientbound play registry, so they are declared for
        // server-to-client sending during the play phase.
        PayloadTypeRegistry.clientboundPlay().register(HelloPacket.TYPE, HelloPacket.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StyleSyncPacket.TYPE, StyleSyncPacket.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StructureDataPacket.TYPE, StructureDataPacket.STREAM_CODEC);
    }
}
