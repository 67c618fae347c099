// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public void tick() {
        // Only advances the game time here, while Minecraft's ServerLevel.tick takes a
        // BooleanSupplier and also ticks entities, chunks and weather.
        gameTime++;
    }

    @Override
    public void setBlock(BlockPos pos, Block block) {
        super.setBlock(pos, block);
        chunkSource.load(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // Builds stone walls around each piece, starts the structure in the chunk of its lowest corner
    // and references that start from every chunk its box covers.
    public Structure placeStructure(Identifier id, BoundingBox... pieceBoxes) {
        Structure structure = structures.register(id, new Structure());
        List<StructurePiece> pieces = new ArrayList<>();
        for (BoundingBox b : pieceBoxes) {
            pieces.add(new StructurePiece(b));
            fill(new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.minZ()), Blocks.STONE);
            fill(new BoundingBox(b.minX(), b.minY(), b.maxZ(), b.maxX(), b.maxY(), b.maxZ()), Blocks.STONE);
            fill(new BoundingBox(b.minX(), b.minY(), b.minZ(), b.minX(), b.maxY(), b.maxZ()), Blocks.STONE);
            fill(new BoundingBox(b.maxX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()), Blocks.STONE);
        }
        StructureStart start = new StructureStart(pieces);
        BoundingBox box = start.getBoundingBox();
        int startX = box.minX() >> 4;
        int startZ = box.minZ() >> 4;
        chunkSource.load(startX, startZ).getAllStarts().put(structure, start);
        for (int x = startX; x <= box.maxX() >> 4; x++) {
            for (int z = startZ; z <= box.maxZ() >> 4; z++) {
                chunkSource.load(x, z).getAllReferences()
                        .computeIfAbsent(structure, key -> new LongOpenHashSet()).add(ChunkPos.asLong(startX, startZ));
            }
        }
        return structure;
    }
}
