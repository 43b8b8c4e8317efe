// Stand-in for Minecraft's WorldDimensions: the dimensions of a world preset; baking lays loaded dimensions over them.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public Complete bake(Registry<LevelStem> loaded) {
        Map<ResourceKey<LevelStem>, LevelStem> all = new LinkedHashMap<>(dimensions);
        loaded.listElements().forEach(stem -> all.put(stem.key(), stem.value()));
        Registry<LevelStem> baked = new Registry<>(Registries.LEVEL_STEM);
        all.forEach(baked::register);
        return new Complete(baked);
    }

    /**
     * Here Complete holds only the baked registry; Minecraft's Complete also carries the world's
     * special property (flat, debug or none).
     */
    public record Complete(Registry<LevelStem> dimensions) {
    }
}
