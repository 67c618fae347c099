// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.world.phys;

public class HitResult {
    private final Type type;

    protected HitResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * Minecraft's enum also has ENTITY, which this stub leaves out.
     */
    public enum Type {
        MISS,
        BLOCK
    }
}
