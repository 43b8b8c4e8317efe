package net.calnolor.farlands.gen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.calnolor.farlands.lod.BlockShapes;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.calnolor.farlands.lod.TileBuilder;
import net.calnolor.farlands.work.Slots;

import org.jspecify.annotations.Nullable;

/// The baseline [TerrainSource]: builds each column from the generator's `getBaseColumn`
/// output and stamps every block with the biome at the column's top.
public final class BaseColumnTerrain implements TerrainSource {
	// Blocks stored one by one below the top before the rest collapses into a single span.
	private static final int DEPTH = 12;

	private final Level level;
	private final ChunkGenerator generator;
	private final RandomState randomState;
	private final BiomeIds biomeIds;

	private final Slots<TileBuilder> builders = new Slots<>(TileBuilder::new);
	private final Slots<BiomeResolver> resolvers;

	public BaseColumnTerrain(GenWorld world, ChunkGenerator generator, BiomeIds biomeIds) {
		this.level = world.level;
		this.generator = generator;
		this.randomState = world.randomState;
		this.biomeIds = biomeIds;
		// Each pooled resolver is built from the generator's biome source, so its cache never
		// mixes with another slot's.
		this.resolvers = new Slots<>(() -> generator.getBiomeSource().createCachingResolver(randomState));
	}

	@Override
	public @Nullable LodTile generate(int lodLevel, int tx, int tz) {
		// The builder and resolver are handed back in the finally block, so a failing generation
		// still returns both.
		TileBuilder b = builders.take();
		BiomeResolver biomes = resolvers.take();
		try {
			return generate(b, biomes, lodLevel, tx, tz);
		} finally {
			builders.give(b);
			resolvers.give(biomes);
		}
	}

	@Override
	public void close() {
		builders.clear();
		resolvers.clear();
	}

	private LodTile generate(TileBuilder b, BiomeResolver biomes, int lodLevel, int tx, int tz) {
		int step = 1 << lodLevel;
		// A tile covers 64 columns spaced `step` blocks apart. For example, lodLevel 2 gives step
		// 4 and a 256-block tile, so tx 3 starts at x0 768.
		int x0 = tx * 64 * step;
		int z0 = tz * 64 * step;
		int minY = level.getMinY();

		// One margin sample on every side of the 64×64 tile.
		for (int cz = -1; cz <= 64; cz++) {
			// Runs from -1 to 64, giving 66×66 samples including the margin ring.
			for (int cx = -1; cx <= 64; cx++) {
				int bx = x0 + cx * step;
				int bz = z0 + cz * step;
				// Every sample is begun and ended, even when skipped, so the builder sees all
				// 66×66 cells.
				b.begin();

				NoiseColumn column;
				try {
					column = generator.getBaseColumn(bx, bz, level, randomState);
				} catch (RuntimeException e) {
					// Leave a column that fails to generate empty.
					b.end(cx, cz);
					continue;
				}

				// Scans down from the top to the first non-air block. An all-air column stays
				// empty.
				int y = level.getMaxY();
				while (y >= minY && column.getBlock(y).isAir()) y--;
				if (y < minY) {
					b.end(cx, cz);
					continue;
				}

				// The biome is read once at the top block, in quart coordinates (>> 2 floors, also
				// for negatives).
				Holder<Biome> biome = biomes.getNoiseBiome(bx >> 2, y >> 2, bz >> 2);
				int biomeId = biomeIds.id(biome);

				int taken = 0;
				for (; y >= minY && taken < DEPTH; y--, taken++) {
					BlockState state = column.getBlock(y);
					int id = BlockShapes.stored(state);
					// Unstored blocks add no span but still count toward DEPTH.
					if (id == -1) continue;

					b.add(Span.pack(y + 1, y, id, biomeId, 15, state.getLightEmission()));
				}
				// Here y is the first block below the individually stored ones. Only that block's
				// id fills the whole rest of the column, with light emission 0.
				if (y >= minY) {
					// Everything below becomes one span down to the floor.
					int id = BlockShapes.stored(column.getBlock(y));
					if (id != -1) b.add(Span.pack(y + 1, minY, id, biomeId, 15, 0));
				}

				b.end(cx, cz);
			}
		}

		return b.build(lodLevel, tx, tz, 0L, true);
	}
}
