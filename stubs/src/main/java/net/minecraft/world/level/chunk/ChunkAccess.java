// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkAccess {
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();

    /**
     * Mutable here; Minecraft returns unmodifiable views of both maps.
     */
    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return references;
    }
}
