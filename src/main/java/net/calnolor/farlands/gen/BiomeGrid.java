package net.calnolor.farlands.gen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/// One tile's biome + quart-height grid, keyed by quart position.
public final class BiomeGrid {
	/// Quart margin around the tile for levels 0–2.
	public static final int MARGIN = 8;

	/// Where the grid samples: cell `(col, row)` maps to quart
	/// `(originQX + col*stride, originQZ + row*stride)`; the grid is `size`×`size`.
	public record Layout(int originQX, int originQZ, int stride, int size) {}

	private final Layout layout;
	private final @Nullable Holder<Biome>[] biomes;
	private final int[] quartY;

	public BiomeGrid(Layout layout, @Nullable Holder<Biome>[] biomes, int[] quartY) {
		this.layout = layout;
		this.biomes = biomes;
		this.quartY = quartY;
	}

	/// The grid a tile samples. Levels 0–2 sample every quart; higher levels sample once
	/// per column step.
	public static Layout layout(int level, int tx, int tz) {
		int step = 1 << level;
		if (level <= 2) {
			// For example, level 1 gives 32 quarts per tile, and the grid is 48 wide with MARGIN 8
			// on each side.
			int quarts = (64 * step) / 4;
			return new Layout(tx * quarts - MARGIN, tz * quarts - MARGIN, 1, quarts + 16);
		}
		// 66 samples one step apart, starting one step before the tile.
		int x0 = tx * 64 * step - step;
		int z0 = tz * 64 * step - step;
		return new Layout(x0 >> 2, z0 >> 2, step >> 2, 66);
	}

	/// The (layout-relative) index of quart `(qx, qz)`, or −1 outside the grid.
	public int index(int qx, int qz) {
		int dx = qx - layout.originQX, dz = qz - layout.originQZ;
		int stride = layout.stride;
		// Round to the nearest grid point.
		int ix = stride == 1 ? dx : Math.floorDiv(dx + stride / 2, stride);
		int iz = stride == 1 ? dz : Math.floorDiv(dz + stride / 2, stride);
		if (ix < 0 || iz < 0) return -1;
		if (ix >= layout.size || iz >= layout.size) return -1;
		// Row-major order, so both arrays must hold size×size entries.
		return iz * layout.size + ix;
	}

	public @Nullable Holder<Biome> biome(int index) {
		// Not range-checked: pass only a non-negative index() result. The entry itself may be
		// null.
		return biomes[index];
	}

	/// The stored quart Y at a grid index.
	public int quartY(int index) {
		return quartY[index];
	}
}
