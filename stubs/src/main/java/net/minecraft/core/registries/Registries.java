// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Registries {
    public static final ResourceKey<Registry<Structure>> STRUCTURE =
            new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "worldgen/structure"));

    private Registries() {
    }
}
