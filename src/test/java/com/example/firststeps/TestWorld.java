/*
 * Gives each test a fresh overworld level with a grass floor at y 63, wrapped in a server. Its
 * helpers write the config, place the village, join players facing a point, run ticks and pick
 * structure packets out of what a player received.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import standin.Launcher;

// One test's server: the mod is started once per run, from fabric.mod.json, as the host does.
final class TestWorld {
    /**
     * Relative to the working directory, the same folder getConfigDir resolves to.
     */
    static final Path CONFIG = Path.of("config", "firststeps.json");
    static final BoundingBox VILLAGE_BOX = new BoundingBox(16, 64, 16, 26, 70, 26);
    /**
     * 5.5 blocks west of the box's minX of 16 and level with its middle on z.
     */
    static final Vec3 NEAR_VILLAGE = new Vec3(10.5, 64, 21.5);

    static {
        try {
            Launcher.loadMods();
        } catch (Exception e) {
            // Wrapping the failure makes any later use of TestWorld fail rather than run without
            // the mod loaded.
            throw new ExceptionInInitializerError(e);
        }
    }

    final ServerLevel level = new ServerLevel(Level.OVERWORLD);
    final MinecraftServer server = new MinecraftServer(level);

    // Loading the config also clears the mod's caches through its own listener.
    TestWorld(String configJson) throws IOException {
        // The file must be written before load, or load would read the previous test's settings.
        writeConfig(configJson);
        ModConfig.load();
        level.fill(new BoundingBox(-32, 63, -32, 63, 63, 63), Blocks.GRASS_BLOCK);
    }

    static void writeConfig(String json) throws IOException {
        // Creates the config folder on a first run; an existing file is replaced whole.
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    static Identifier id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    void placeVillage() {
        level.placeStructure(id("minecraft", "village_plains"), VILLAGE_BOX);
    }

    ServerPlayer join(String name, Vec3 position, Vec3 lookTarget) {
        ServerPlayer player = new ServerPlayer(name, level, position);
        player.lookAt(lookTarget);
        server.getPlayerList().join(player);
        return player;
    }

    ServerPlayer joinNearVillage(String name) {
        // The look target is the middle of VILLAGE_BOX: 21.5 on x and z, 67 on y.
        return join(name, NEAR_VILLAGE, new Vec3(21.5, 67, 21.5));
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    static List<StructureDataPacket> structurePackets(ServerPlayer player) {
        return player.received.stream()
                .filter(StructureDataPacket.class::isInstance)
                .map(StructureDataPacket.class::cast)
                .toList();
    }

    static StructureDataPacket last(List<StructureDataPacket> packets) {
        // An empty list throws IndexOutOfBoundsException here.
        return packets.get(packets.size() - 1);
    }
}
