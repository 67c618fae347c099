// The stand-in host's launcher, written for First Steps: it starts the mod as Fabric Loader does and plays one short
// dedicated-server session on the stand-in classes; not Fabric's or Minecraft's code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class Launcher {
    private static int printed;

    private Launcher() {
    }

    // Creates each class that a fabric.mod.json on the class path names under entrypoints.main and initializes it.
    public static void loadMods() throws Exception {
        Enumeration<URL> files = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                // A fabric.mod.json without a main entrypoint list fails here, while Fabric Loader
                // loads such a mod with no entrypoints.
                for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    // Only plain class-name strings work here, while Fabric Loader also accepts
                    // entrypoint objects with an adapter and a value, and field or method
                    // references written with ::.
                    Class<?> type = Class.forName(entrypoint.getAsString());
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        loadMods();
        ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
        overworld.fill(new BoundingBox(-16, 63, -16, 127, 63, 127), Blocks.GRASS_BLOCK);
        overworld.placeStructure(Identifier.fromNamespaceAndPath("minecraft", "village_plains"),
                new BoundingBox(64, 64, 64, 70, 69, 70),
                new BoundingBox(74, 64, 64, 80, 69, 70),
                new BoundingBox(66, 64, 74, 72, 70, 80));
        overworld.placeStructure(Identifier.fromNamespaceAndPath("minecraft", "desert_well"),
                new BoundingBox(34, 64, 24, 37, 66, 27));
        MinecraftServer server = new MinecraftServer(overworld);
        Vec3 start = new Vec3(0.5, 64, 0.5);
        Vec3 nearVillage = new Vec3(58.5, 64, 58.5);
        Vec3 village = new Vec3(72, 67, 72);
        ServerPlayer player = new ServerPlayer("Steve", overworld, start);
        server.getPlayerList().join(player);
        report(server, player);
        walk(server, player, start, nearVillage, village);
        walk(server, player, nearVillage, start, start.add(new Vec3(-58, 1.62, -58)));
        server.getPlayerList().leave(player);
        System.out.println("Steve left; the client received " + printed + " payloads");
    }

    // Walks at a quarter block a tick, looking at lookTarget, then stands there for 60 ticks.
    private static void walk(MinecraftServer server, ServerPlayer player, Vec3 from, Vec3 to, Vec3 lookTarget) {
        Vec3 path = to.subtract(from);
        int steps = (int) Math.ceil(Math.sqrt(path.lengthSqr()) / 0.25);
        for (int step = 1; step <= steps + 60; step++) {
            player.moveTo(from.add(path.scale(Math.min(step, steps) / (double) steps)));
            player.lookAt(lookTarget);
            server.tick();
            report(server, player);
        }
    }

    private static void report(MinecraftServer server, ServerPlayer player) {
        for (; printed < player.received.size(); printed++) {
            System.out.println("tick " + server.getTickCount() + ": client received " + player.received.get(printed));
        }
    }
}
