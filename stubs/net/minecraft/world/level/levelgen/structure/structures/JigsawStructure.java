// Stand-in for Minecraft's JigsawStructure: structures assembled from template pools; none in the stand-in world.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;

public abstract class JigsawStructure extends Structure {
    protected JigsawStructure(HolderSet<Biome> biomes, GenerationStep.Decoration step) { super(biomes, step); }
}
