// Stand-in for Minecraft's StructurePlacement: which chunks may hold a start of a structure set.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public static final Codec<StructurePlacement> CODEC = Codec.STRING.dispatch("type",
            p -> p instanceof RandomSpreadStructurePlacement ? "random_spread" : null,
            type -> type.equals("random_spread") ? RandomSpreadStructurePlacement.CODEC : null);

    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
