// Stand-in for Minecraft's StructurePiece: one placed part of a structure, drawn into the chunks it crosses.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;

public abstract class StructurePiece {
    protected final BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    /** Places the part of this piece inside the chunk box. */
    public abstract void postProcess(WorldGenLevel level, RandomSource random, BoundingBox chunkBox);

    /** Chooses blocks for a piece's walls. */
    public abstract static class BlockSelector {}
}
