// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    private static final int BOTTOM_Y = -64;

    protected final Registry<Structure> structures = new Registry<>();
    protected long gameTime;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess = new RegistryAccess(Map.of(Registries.STRUCTURE, structures));
    private final Map<BlockPos, Block> blocks = new HashMap<>();
    private final Map<BlockPos, Integer> heights = new HashMap<>();

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public BlockState getBlockState(BlockPos pos) {
        return new BlockState(blocks.getOrDefault(pos, Blocks.AIR));
    }

    /**
     * The heightmap type is ignored here, while in Minecraft each type counts different blocks,
     * such as leaves or fluids.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heights.getOrDefault(new BlockPos(x, 0, z), BOTTOM_Y);
    }

    public void setBlock(BlockPos pos, Block block) {
        blocks.put(pos, block);
        heights.merge(new BlockPos(pos.getX(), 0, pos.getZ()), pos.getY() + 1, Math::max);
    }

    public void fill(BoundingBox box, Block block) {
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    setBlock(new BlockPos(x, y, z), block);
                }
            }
        }
    }

    // Walks the block cells that the segment crosses, in order, up to its end.
    public BlockHitResult clip(ClipContext context) {
        double[] start = {context.from.x, context.from.y, context.from.z};
        double[] delta = {context.to.x - start[0], context.to.y - start[1], context.to.z - start[2]};
        int[] cell = new int[3];
        double[] step = new double[3];
        double[] next = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            cell[axis] = (int) Math.floor(start[axis]);
            step[axis] = 1 / Math.abs(delta[axis]);
            double toEdge = delta[axis] > 0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis];
            next[axis] = delta[axis] == 0 ? Double.POSITIVE_INFINITY : toEdge * step[axis];
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            // Any stored block counts as a full-cube hit here, whatever the ClipContext modes,
            // while Minecraft tests each block's outline or collision shape.
            if (blocks.containsKey(pos)) {
                return new BlockHitResult(HitResult.Type.BLOCK, pos);
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1) {
                return new BlockHitResult(HitResult.Type.MISS, null);
            }
            cell[axis] += delta[axis] > 0 ? 1 : -1;
            next[axis] += step[axis];
        }
    }
}
