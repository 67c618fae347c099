/*
 * Pins how structures are picked, filtered, judged underground and ranged, partly through the
 * mod's lookup at a position and partly by calling StructureFilterRules directly. Each test builds
 * a fresh TestWorld and places bare id-and-box structures, so each rule is isolated by placement
 * alone.
 */
package com.example.firststeps;

import static com.example.firststeps.TestWorld.id;
import static com.example.firststeps.TestWorld.structurePackets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StructureRulesTest {
    /**
     * Probes at y 65, within the village box's 64 to 70, and returns the snapshot's id or null.
     */
    private static String detectedAt(TestWorld world, int x, int z) {
        FirstStepsServerMod.DetectedStructureSnapshot snapshot =
                FirstStepsServerMod.getInstance().detectStructureSnapshot(world.level, new BlockPos(x, 65, z));
        return snapshot == null ? null : snapshot.id();
    }

    @Test
    void lowerPriorityNumberWins() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        world.level.placeStructure(id("minecraft", "stronghold"), new BoundingBox(10, 40, 10, 30, 60, 30));

        // The probe is inside the village box but above the stronghold's top of 60, yet the
        // stronghold is expected, so containment alone does not decide.
        assertEquals("minecraft:stronghold", detectedAt(world, 20, 20));
    }

    @Test
    void smallHiddenAndUnregisteredStructuresAreLeftOut() throws Exception {
        TestWorld world = new TestWorld("{}");
        Identifier[] ids = {
                id("minecraft", "tower"),
                id("minecraft", "small_tower"),
                id("minecraft", "tower_small"),
                id("minecraft", "big_camp_site"),
                id("minecraft", "igloo"),
                id("QRAFTY", "Farmer_Fort"),
                null
        };
        for (int i = 0; i < ids.length; i++) {
            // Each box is nine blocks wide and 64 apart on x, so a probe at i * 64 + 4 lands in
            // entry i's box alone.
            world.level.placeStructure(ids[i], new BoundingBox(i * 64, 64, 0, i * 64 + 8, 68, 8));
        }

        assertEquals("minecraft:tower", detectedAt(world, 4, 4));
        for (int i = 1; i < ids.length; i++) {
            assertNull(detectedAt(world, i * 64 + 4, 4), String.valueOf(ids[i]));
        }
    }

    @Test
    void undergroundByPathDepthAndSampledSurface() throws Exception {
        TestWorld world = new TestWorld("{}");
        ServerLevel level = world.level;
        // Grass at 63 over the box; three raised grass samples to trim and two higher stone ones to pass over.
        for (int x = 0; x <= 20; x += 10) {
            level.setBlock(new BlockPos(x, 90, 0), Blocks.GRASS_BLOCK);
        }
        level.setBlock(new BlockPos(30, 100, 0), Blocks.STONE);
        level.setBlock(new BlockPos(40, 100, 0), Blocks.STONE);

        // Same box, different paths: mineshaft is underground and tower is not, so the path alone
        // can decide.
        assertTrue(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 64, 0, 40, 70, 40), "mineshaft", 10));
        assertFalse(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 64, 0, 40, 70, 40), "tower", 10));
        assertTrue(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 9, 0, 40, 70, 40), "tower", 10));
        // A top of 53 counts as underground and 54 does not; the samples raised to 90 and 100 are
        // expected not to shift this cutoff.
        assertTrue(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 40, 0, 40, 53, 40), "tower", 10));
        assertFalse(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 40, 0, 40, 54, 40), "tower", 10));
        // With the last argument 0, the floor of 9 that made the box underground above no longer
        // does.
        assertFalse(StructureFilterRules.isUndergroundStructure(level, new BoundingBox(0, 9, 0, 40, 52, 40), "tower", 0));
    }

    @Test
    void detectionRangeIsPercentOfRadiusWithMinimum() throws Exception {
        TestWorld world = new TestWorld("{}");
        ServerLevel nether = new ServerLevel(new ResourceKey<>(id("minecraft", "the_nether")));
        ModConfig config = ModConfig.getInstance();
        // Radius 20: 50 % above ground gives the minimum 12, 25 % underground the minimum 8.
        assertEquals(12, reach(world.level, false));
        assertEquals(8, reach(world.level, true));
        config.detectionRangeAboveGround = 100;
        config.detectionRangeOtherDimension = 60;
        assertEquals(20, reach(world.level, false));
        assertEquals(12, reach(nether, false));
        config.detectionRangeOtherDimension = 10;
        // 10 % of 20 is 2, below the floor, so the minimum of 8 applies.
        assertEquals(8, reach(nether, false));
        config.detectionRangeAboveGround = 0;
        // A zero setting stays 0; the minimum does not lift it.
        assertEquals(0, reach(world.level, false));
    }

    // How far east of the box a position at the box's bottom is still in range.
    private static int reach(ServerLevel level, boolean underground) {
        // The box spans 0 to 39, 40 blocks, giving the radius of 20; probing starts at x 40, the
        // first block east of it.
        BoundingBox box = new BoundingBox(0, 64, 0, 39, 70, 39);
        int distance = 0;
        while (StructureFilterRules.isWithinDetectionRange(
                level, new BlockPos(40 + distance, 64, 20), box, null, underground, Integer.MIN_VALUE)) {
            distance++;
        }
        return distance;
    }

    @Test
    void wallOrLookingAwayHidesStructure() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        // A stone wall at x 13 stands between NEAR_VILLAGE at x 10.5 and the box, which starts at
        // x 16.
        world.level.fill(new BoundingBox(13, 64, 10, 13, 80, 32), Blocks.STONE);
        ServerPlayer behindWall = world.joinNearVillage("Wall");
        ServerPlayer lookingAway = world.join("Away", new Vec3(31.5, 64, 21.5), new Vec3(60, 65.6, 21.5));

        world.tick(10);
        for (ServerPlayer player : new ServerPlayer[] {behindWall, lookingAway}) {
            // Each player gets exactly one packet, the empty one, so seeing nothing still yields
            // an empty packet on the first check.
            assertEquals(List.of(StructureDataPacket.empty(null, false)), structurePackets(player));
        }
    }

    @Test
    void tickRules() throws Exception {
        TestWorld world = new TestWorld("{}");
        world.placeVillage();
        ServerPlayer player = world.joinNearVillage("Stay");
        ServerPlayer spectator = world.joinNearVillage("Ghost");
        spectator.setSpectator(true);

        // Four ticks give no packet and the fifth gives one, so the first check falls on the fifth
        // tick after joining.
        world.tick(4);
        assertTrue(structurePackets(player).isEmpty());
        world.tick(1);
        assertEquals(1, structurePackets(player).size());
        world.tick(10);
        assertTrue(structurePackets(spectator).isEmpty());

        TestWorld startsOnly = new TestWorld("{}");
        startsOnly.placeVillage();
        // The village box lies wholly in chunk 1, 1 (blocks 16 to 31); with that chunk's
        // references wiped, the village must still be found.
        startsOnly.level.getChunkSource().getChunkNow(1, 1).getAllReferences().clear();
        assertEquals("minecraft:village_plains", detectedAt(startsOnly, 20, 20));
    }
}
