// Stand-in for Minecraft's FeatureSorter: the features of all biomes per decoration step, in one index order.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureSorter {
    private FeatureSorter() {}

    /** Per step, the features in first-seen order over the biomes. */
    public static List<StepFeatureData> buildFeaturesPerStep(List<Holder<Biome>> biomes,
            Function<Holder<Biome>, List<HolderSet<PlacedFeature>>> features) {
        // First-seen order is kept with no check across biomes; Minecraft sorts the features
        // topologically and throws when two biomes order features in conflict.
        List<Set<PlacedFeature>> steps = new ArrayList<>();
        for (Holder<Biome> biome : biomes) {
            List<HolderSet<PlacedFeature>> lists = features.apply(biome);
            for (int step = 0; step < lists.size(); step++) {
                while (steps.size() <= step) steps.add(new LinkedHashSet<>());
                for (Holder<PlacedFeature> feature : lists.get(step)) steps.get(step).add(feature.value());
            }
        }
        List<StepFeatureData> out = new ArrayList<>();
        for (Set<PlacedFeature> step : steps) {
            List<PlacedFeature> list = List.copyOf(step);
            Map<PlacedFeature, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < list.size(); i++) index.put(list.get(i), i);
            out.add(new StepFeatureData(list, feature -> index.getOrDefault(feature, -1)));
        }
        return out;
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {}
}
