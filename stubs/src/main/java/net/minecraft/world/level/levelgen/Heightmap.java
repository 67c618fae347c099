// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    /**
     * Only one of Minecraft's heightmap types is defined here.
     */
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
