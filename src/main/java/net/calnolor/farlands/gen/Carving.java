/*
 * Builds a per-chunk bitmask of carved blocks by replaying the carvers of every chunk within RANGE
 * chunks, a 17×17 block of source chunks. Each source carver is seeded from the world seed, its
 * list position and the source chunk, then writes into one shared Mask. Finished masks and each
 * source chunk's biome settings live in concurrent maps that are wiped whole once too large. The
 * constructor scans the given biomes so active() can say whether any carver exists at all.
 */
package net.calnolor.farlands.gen;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.chunk.CarverOutput;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

import org.jspecify.annotations.Nullable;

/// Builds and caches the combined carver mask of one chunk, from carvers starting up to
/// [#RANGE] chunks away.
final class Carving {
	/// Chunk radius searched for carver starts.
	private static final int RANGE = 8;
	/**
	 * Caps masks; the sources map may grow to four times this before being cleared.
	 */
	private static final int MAX_CACHED = 16_384;

	private final ChunkGenerator generator;
	private final WorldGenerationContext context;
	private final long seed;
	private final int minY;
	private final int maxY;
	private final boolean any;

	private final ConcurrentHashMap<Long, Mask> masks = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, BiomeGenerationSettings> sources = new ConcurrentHashMap<>();

	Carving(ChunkGenerator generator, WorldGenerationContext context, long seed, Set<Holder<Biome>> biomes) {
		this.generator = generator;
		this.context = context;
		this.seed = seed;
		this.minY = context.getMinGenY() + 1;
		// With a generation floor of -64 and depth 384, this gives minY -63 and maxY 312.
		this.maxY = context.getMinGenY() + context.getGenDepth() - 1 - 7;

		boolean found = false;
		for (Holder<Biome> biome : biomes) {
			if (generator.getBiomeGenerationSettings(biome).getCarvers().iterator().hasNext()) {
				found = true;
				break;
			}
		}
		this.any = found;
	}

	boolean active() {
		return any;
	}

	/// `biomeAt` resolves a source chunk's biome. Null when nothing in the chunk is carved.
	@Nullable Mask mask(int chunkX, int chunkZ, Function<ChunkPos, Holder<Biome>> biomeAt) {
		long key = ChunkPos.pack(chunkX, chunkZ);
		Mask cached = masks.get(key);
		// Empty masks are cached too, so an uncarved chunk is not replayed, yet callers still get
		// null.
		if (cached != null) return cached.empty() ? null : cached;

		ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
		Mask mask = new Mask(minY, maxY);
		// One random is reused; the reseed before each carver makes results depend only on seed,
		// carver index and source chunk.
		WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
		for (int dx = -RANGE; dx <= RANGE; dx++) {
			for (int dz = -RANGE; dz <= RANGE; dz++) {
				ChunkPos source = new ChunkPos(chunkX + dx, chunkZ + dz);
				long sourceKey = ChunkPos.pack(source.x(), source.z());
				BiomeGenerationSettings settings = sources.get(sourceKey);
				if (settings == null) {
					settings = generator.getBiomeGenerationSettings(biomeAt.apply(source));
					// The whole map is cleared rather than evicted, so later lookups simply
					// refetch settings.
					if (sources.size() > MAX_CACHED * 4) sources.clear();
					sources.put(sourceKey, settings);
				}
				int index = 0;
				for (Holder<WorldCarver> holder : settings.getCarvers()) {
					WorldCarver carver = holder.value();
					random.setLargeFeatureSeed(seed + index, source.x(), source.z());
					if (carver.isStartChunk(random)) carver.carve(context, random, chunk, source, mask);
					index++;
				}
			}
		}
		if (masks.size() > MAX_CACHED) masks.clear();
		masks.put(key, mask);
		return mask.empty() ? null : mask;
	}

	/// Fixed min..max column bitsets for one full 16×16 chunk.
	static final class Mask implements CarverOutput {
		private final int minY;
		private final int maxY;
		private final int words;
		private final long[] bits;
		private boolean any;

		Mask(int minY, int maxY) {
			this.minY = minY;
			this.maxY = maxY;
			// Words per column; for -63..312 that is (375 + 64) >> 6 = 6 words, enough for 376
			// bits.
			this.words = Math.max(1, (maxY - minY + 64) >> 6);
			this.bits = maxY >= minY ? new long[256 * words] : new long[0];
		}

		@Override
		public void carve(int x, int y, int z) {
			if (y < minY || y > maxY) return;
			int i = y - minY;
			// Column slot is z*16 + x in chunk-local coordinates, then the word holding this Y and
			// its bit within it.
			bits[((z & 15) << 4 | (x & 15)) * words + (i >> 6)] |= 1L << (i & 63);
			any = true;
		}

		@Override
		public int minY() {
			return minY;
		}

		@Override
		public int maxY() {
			return maxY;
		}

		boolean empty() {
			return !any;
		}

		boolean carved(int x, int y, int z) {
			if (y < minY || y > maxY) return false;
			int i = y - minY;
			// Y outside the mask's range reads as uncarved instead of indexing out of bounds.
			return (bits[((z & 15) << 4 | (x & 15)) * words + (i >> 6)] >>> (i & 63) & 1L) != 0L;
		}
	}
}
