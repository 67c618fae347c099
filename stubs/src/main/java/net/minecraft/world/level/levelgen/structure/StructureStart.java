// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(List<StructurePiece> pieces) {
        this.pieces = pieces;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            BoundingBox p = piece.getBoundingBox();
            box = box == null ? p : new BoundingBox(
                    Math.min(box.minX(), p.minX()), Math.min(box.minY(), p.minY()), Math.min(box.minZ(), p.minZ()),
                    Math.max(box.maxX(), p.maxX()), Math.max(box.maxY(), p.maxY()), Math.max(box.maxZ(), p.maxZ()));
        }
        // With no pieces this returns null, while Minecraft throws IllegalStateException.
        return box;
    }
}
