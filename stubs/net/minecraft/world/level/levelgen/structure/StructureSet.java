// Stand-in for Minecraft's StructureSet: weighted structures sharing one placement.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.core.registries.Registries;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.Codec;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /**
     * Weight takes any int here, unlike Minecraft, whose codec accepts only positive weights.
     */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            RecordCodecBuilder.<StructureSelectionEntry>create(e -> e.group(
                    RegistryFileCodec.create(Registries.STRUCTURE, Structure.DIRECT_CODEC).fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                    Codec.INT.fieldOf("weight").forGetter(StructureSelectionEntry::weight)).apply(e, StructureSelectionEntry::new))
                    .listOf().fieldOf("structures").forGetter(StructureSet::structures),
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement)).apply(i, StructureSet::new));

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {}
}
