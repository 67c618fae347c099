/*
 * Runs the mod end to end through TestWorld: players join, the server ticks, and each test reads
 * back the packets a player received. Every test builds its own TestWorld, whose constructor
 * rewrites and reloads the config. The mod itself is shared by all tests, so that reload is what
 * gives each test a known start.
 */
package com.example.firststeps;

import static com.example.firststeps.TestWorld.last;
import static com.example.firststeps.TestWorld.structurePackets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.FirstStepsServerMod.DetectedStructureSnapshot;
import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.HelloPacket;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.example.firststeps.network.NetworkPackets.StyleSyncPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FirstStepsJobsTest {
    /**
     * Its six ints repeat the corners of TestWorld.VILLAGE_BOX, so this is the packet expected
     * whenever a player detects the placed village.
     */
    private static final StructureDataPacket VILLAGE_PACKET =
            new StructureDataPacket("minecraft:village_plains", true, true, 16, 64, 16, 26, 70, 26);

    @Test
    void joiningPlayerGetsHelloThenStyleFromConfig() throws Exception {
        // 1193046 is 0x123456, which the style packet must carry as the text #123456.
        TestWorld world = new TestWorld("{\"titleColor\": 1193046}");
        ServerPlayer player = world.join("Alex", TestWorld.NEAR_VILLAGE, new Vec3(0, 64, 0));

        // Order matters: the hello comes first, and the packet right after it must already be a
        // style packet.
        assertEquals(new HelloPacket("0.99-26.2-alpha.4"), player.received.get(0));
        assertTrue(player.received.get(1) instanceof StyleSyncPacket);
        assertTrue(player.received.contains(new StyleSyncPacket("server_config.title.color", "#123456")));
    }

    @Test
    void logLinesGoThroughFirstStepLog() throws Exception {
        TestWorld world = new TestWorld("{}");
        // System.out is swapped for a capturing stream and restored in finally, so a failing join
        // cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            world.join("Logan", TestWorld.NEAR_VILLAGE, new Vec3(0, 64, 0));
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("firststeps - server player joined Logan("), captured.toString());
    }

    @Test
    void playerNearStructureGetsItsPacketAndAnEmptyOneWalkingAway() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        ServerPlayer player = world.joinNearVillage("Steve");
        // Seen corner-on from above its top: the near faces' samples must reach its walls.
        ServerPlayer above = world.join("Hill", new Vec3(9.5, 72, 9.5), new Vec3(21.5, 67, 21.5));

        // Ten ticks is past the fifth tick, which tickRules shows is when the first structure
        // packet arrives.
        world.tick(10);
        assertEquals(VILLAGE_PACKET, last(structurePackets(player)));
        assertEquals(VILLAGE_PACKET, last(structurePackets(above)));

        player.moveTo(new Vec3(-20.5, 64, -20.5));
        world.tick(10);
        // Walking out of range is reported as the empty packet, with a null id.
        assertEquals(StructureDataPacket.empty(null, false), last(structurePackets(player)));
    }

    @Test
    void disconnectDropsPlayerState() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        ServerPlayer player = world.joinNearVillage("Sam");
        world.tick(10);

        // Leaving and rejoining must drop what the mod remembered about this player, so the
        // rejoined session receives the village packet again.
        world.server.getPlayerList().leave(player);
        world.server.getPlayerList().join(player);
        world.tick(10);
        assertEquals(List.of(VILLAGE_PACKET, VILLAGE_PACKET), structurePackets(player));
    }

    @Test
    void reloadedConfigHoldsAndClearsState() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        ServerPlayer player = world.joinNearVillage("Kim");
        world.tick(10);

        TestWorld.writeConfig("{\"enabled\": false}");
        ModConfig.load();
        assertFalse(ModConfig.getInstance().enabled);
        player.moveTo(new Vec3(-20.5, 64, -20.5));
        world.tick(10);
        // While disabled, walking away sends nothing: the list still holds only the first packet.
        assertEquals(1, structurePackets(player).size());

        // Returning before re-enabling means the structure in view matches the one last sent; a
        // second village packet then shows that the reload cleared that memory.
        player.moveTo(TestWorld.NEAR_VILLAGE);
        TestWorld.writeConfig("{\"enabled\": true}");
        ModConfig.load();
        world.tick(10);
        assertEquals(List.of(VILLAGE_PACKET, VILLAGE_PACKET), structurePackets(player));
    }

    @Test
    void snapshotDescribesStructureAtPosition() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        FirstStepsServerMod mod = FirstStepsServerMod.getInstance();

        DetectedStructureSnapshot snapshot = mod.detectStructureSnapshot(world.level, new BlockPos(20, 65, 20));
        assertEquals("minecraft:village_plains", snapshot.id());
        assertEquals("village_plains", snapshot.path());
        assertEquals(TestWorld.VILLAGE_BOX, snapshot.boundingBox());
        assertFalse(snapshot.underground());
        // Positions outside every box, a null level and a null position all give null rather than
        // an exception.
        assertNull(mod.detectStructureSnapshot(world.level, new BlockPos(-30, 64, -30)));
        assertNull(mod.detectStructureSnapshot(null, new BlockPos(20, 65, 20)));
        assertNull(mod.detectStructureSnapshot(world.level, null));
    }

    @Test
    void structurePacketCodecKeepsEveryField() {
        StructureDataPacket packet = new StructureDataPacket("minecraft:village_plains", true, true, -1, 2, -3, 4, 5, 6);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        StructureDataPacket.STREAM_CODEC.encode(buf, packet);
        // Two packets share one buffer, so each decode must consume exactly its own bytes for the
        // second packet to read back with its null id intact.
        StructureDataPacket.STREAM_CODEC.encode(buf, StructureDataPacket.empty(null, false));

        assertEquals(packet, StructureDataPacket.STREAM_CODEC.decode(buf));
        assertNull(StructureDataPacket.STREAM_CODEC.decode(buf).structureId());
    }
}
