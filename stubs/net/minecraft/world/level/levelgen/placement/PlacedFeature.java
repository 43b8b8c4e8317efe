// Stand-in for Minecraft's PlacedFeature: a feature with the modifiers that choose where it goes.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.Feature;

public record PlacedFeature(Holder<Feature<?, ?>> feature, List<PlacementModifier> placement) {
    // Identity semantics: each placed feature is its own registry entry.
    @Override public boolean equals(Object other) { return this == other; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
