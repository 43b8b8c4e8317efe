package net.calnolor.farlands.gen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;

/// Translates a (possibly foreign) biome holder into this world's registry id,
/// defaulting to 0 for biomes this world doesn't carry.
public final class BiomeIds {
	private final Registry<Biome> target;
	private final Map<Holder<Biome>, Integer> cache = new ConcurrentHashMap<>();

	public BiomeIds(Registry<Biome> target) {
		this.target = target;
	}

	public int id(Holder<Biome> holder) {
		Integer known = cache.get(holder);
		if (known != null) return known;

		// Unknown biomes fall back to id 0.
		int id = holder.unwrapKey().flatMap(target::get).map(reference -> target.getId(reference.value())).orElse(0);

		// Negative ids are clamped to 0, so the cached value always equals the returned one.
		cache.put(holder, Math.max(0, id));
		return Math.max(0, id);
	}
}
