// Stand-in for Minecraft's WorldPresets: the normal world preset, an overworld built from the given registries.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        // Only the overworld is built here, unlike Minecraft's normal preset, which also holds the
        // nether and the end.
        LevelStem overworld = new LevelStem(DimensionType.OVERWORLD, WorldgenBootstrap.overworld(registries.lookup(Registries.BIOME).orElseThrow()));
        return new WorldDimensions(Map.of(ResourceKey.create(Registries.LEVEL_STEM, net.minecraft.world.level.Level.OVERWORLD.identifier()), overworld));
    }
}
