// Stand-in for the DimensionOriginStructurePlacement: one start at the dimension origin; the stand-in world has none.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class DimensionOriginStructurePlacement extends StructurePlacement {
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return chunkX == state.getDimensionOrigin().x() && chunkZ == state.getDimensionOrigin().z();
    }
}
