package net.calnolor.lod;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicIntegerArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.calnolor.Calnolor;

/**
 * Memoized block colours, tint indexes and material classes, keyed by
 * {@link Block#getId block state id}.
 * <p>Colours are stored as {@code 0xFF000000 | rgb} once computed, {@code 0}
 * while unknown and {@code 1} while queued. Any thread may read them; unknown
 * ids are queued and computed from the block model's top-face textures on the
 * client tick, within {@link #TICK_BUDGET_NANOS}. Until then the map colour
 * is used as a fallback. A resource reload reallocates the tables so every
 * colour is computed again.</p>
 */
public final class LodBlockColors {

	private LodBlockColors() {
	}

	/**
	 * Stored colours always carry the 0xFF000000 marker, so they can never equal UNKNOWN or
	 * PENDING. A real black block is kept as 0xFF000000, not 0.
	 */
	private static final int UNKNOWN = 0;
	private static final int PENDING = 1;

	/** Grey used when a block has no usable map colour. */
	private static final int FALLBACK_RGB = 0x808080;

	/** Upper bound on samples per axis when averaging a sprite. */
	private static final int SAMPLES = 32;

	/**
	 * A fixed seed makes every model lookup pick the same variant of a randomised model, so a
	 * block's colour and tint index come from the same quads.
	 */
	private static final long MODEL_SEED = 42L;

	/** Per-tick time budget for computing queued colours. */
	private static final long TICK_BUDGET_NANOS = 2_000_000L;

	/** Packed tint-source indexes, shifted so 0 can mean "not computed". */
	private static final int TINT_OFFSET = 2;

	/** Packed material classes, shifted for the same reason. */
	private static final int MATERIAL_OFFSET = 1;

	/** How long an off-thread caller waits for the render thread. */
	private static final long RENDER_THREAD_WAIT_SECONDS = 10L;

	/** How much a foliage colour darkens where its sprite is fully transparent,
	 * standing in for the gaps between leaves. */
	private static final float HOLE_SHADE = 0.45F;

	/**
	 * Arrays rather than maps: block state ids form a dense range. On reload
	 * the colour and tint tables are reallocated rather than cleared, so a
	 * {@link Source} created earlier keeps reading its own table.
	 */
	private static volatile AtomicIntegerArray colors = new AtomicIntegerArray(0);
	private static volatile AtomicIntegerArray tintIndices = new AtomicIntegerArray(0);
	private static volatile AtomicIntegerArray materials = new AtomicIntegerArray(0);

	/** Ids awaiting computation on the render thread. */
	private static final ConcurrentLinkedQueue<Integer> QUEUE = new ConcurrentLinkedQueue<>();

	/**
	 * Written only in tick, so the non-atomic increments there do not race with each other.
	 * Readers only compare values.
	 */
	private static volatile int epoch;
	/** Bumped only on a reload. */
	private static volatile int generation;
	private static volatile boolean reloadPending;
	/**
	 * Set by ensure only on its render-thread path, and read and cleared in tick.
	 */
	private static boolean computedSinceTick;

	/** Bumped once per resource reload, when every colour is dropped. */
	public static int generation() {
		return generation;
	}

	/** Bumped whenever colours finish computing or are reset, so callers that
	 * captured a fallback know to re-query. */
	public static int epoch() {
		return epoch;
	}

	/** A view over the current colour table. */
	public static Source source() {
		return new Source(colorTable());
	}

	/**
	 * A Source keeps the table that was current when it was created. After a reload, tick skips
	 * the ids this source queues, because they are not PENDING in the new table, so its lookups
	 * keep returning the map colour. usedFallback is set and never cleared.
	 */
	public static final class Source implements LodColorSource {

		private final AtomicIntegerArray table;
		private boolean usedFallback;

		private Source(AtomicIntegerArray table) {
			this.table = table;
		}

		@Override
		public int baseColor(int stateId) {
			// Negative or out-of-range ids skip the cache and fall straight through to the map
			// colour.
			if (stateId >= 0 && stateId < table.length()) {
				int value = table.get(stateId);
				if (value != UNKNOWN && value != PENDING) {
					// Masking drops the 0xFF marker.
					return value & 0xFFFFFF;
				}
				// First sighting in this table: hand it to the render thread.
				if (value == UNKNOWN && table.compareAndSet(stateId, UNKNOWN, PENDING)) {
					QUEUE.add(stateId);
				}
			}
			usedFallback = true;
			return mapColor(stateId);
		}

		@Override
		public int material(int stateId) {
			return LodBlockColors.material(stateId);
		}

		/** Whether any lookup through this source returned a fallback colour. */
		public boolean usedFallback() {
			return usedFallback;
		}
	}

	/**
	 * Make sure a block's colour is available.
	 * <p>On the render thread it is computed immediately, together with its
	 * tint index. Off the render thread it is only queued.</p>
	 */
	public static void ensure(BlockState state) {
		if (state == null) {
			return;
		}
		AtomicIntegerArray table = colorTable();
		int id = Block.getId(state);
		if (id < 0 || id >= table.length()) {
			return;
		}
		// The compare-and-set queues each id at most once per table, however many threads ask for
		// it.
		if (!RenderSystem.isOnRenderThread()) {
			if (table.compareAndSet(id, UNKNOWN, PENDING)) {
				QUEUE.add(id);
			}
			return;
		}
		// A PENDING id is computed here as well. Its queue entry is then skipped by tick, because
		// the slot no longer reads PENDING.
		int value = table.get(id);
		if (value == UNKNOWN || value == PENDING) {
			table.set(id, 0xFF000000 | compute(state));
			computedSinceTick = true;
		}
		// Runs even when the colour was already cached, so the tint table fills alongside it.
		tintIndex(state);
	}

	/**
	 * The tint index of the first tinted top-face quad, or -1 when the top is
	 * not tinted.
	 * <p>The model is only read on the render thread; other threads wait for it
	 * there and get 0, uncached, when that wait fails.</p>
	 */
	public static int tintIndex(BlockState state) {
		// Entries hold index + TINT_OFFSET: -1 is stored as 1 and 0 as 2, which leaves 0 free for
		// "not computed".
		AtomicIntegerArray table = tintTable();
		int id = Block.getId(state);
		boolean cacheable = id >= 0 && id < table.length();
		if (cacheable) {
			int value = table.get(id);
			if (value != UNKNOWN) {
				return value - TINT_OFFSET;
			}
		}
		int index;
		if (RenderSystem.isOnRenderThread()) {
			index = topTintIndex(state);
		} else {
			Integer remote = onRenderThread(state);
			if (remote == null) {
				// This 0 is not cached, so a later call asks the render thread again.
				return 0;
			}
			index = remote;
		}
		// Skip caching if a reload swapped the table meanwhile.
		if (cacheable && table == tintIndices) {
			table.set(id, index + TINT_OFFSET);
		}
		return index;
	}

	/**
	 * The state's material class, as computed by {@link #classify}.
	 * <p>Does not touch the block model, so it is answered on any thread.
	 * Unknown ids and failed lookups give 0.</p>
	 */
	public static int material(int stateId) {
		AtomicIntegerArray table = materialTable();
		if (stateId < 0 || stateId >= table.length()) {
			return 0;
		}
		int value = table.get(stateId);
		if (value != UNKNOWN) {
			return value - MATERIAL_OFFSET;
		}
		int computed;
		try {
			// A failed lookup is cached as class 0 like any other answer. It is not retried until
			// the table is reallocated.
			computed = classify(Block.stateById(stateId));
		} catch (RuntimeException e) {
			computed = 0;
		}
		// No atomicity needed: the class is a pure function of the id, so two
		// threads racing through here write the same answer.
		table.set(stateId, computed + MATERIAL_OFFSET);
		return computed;
	}

	/** Schedule a reset of the cached colours on the next tick. */
	public static void onResourcesReloaded() {
		reloadPending = true;
	}

	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.getOverlay() != null) {
			// A reload may be in progress; computing now could cache wrong colours.
			return;
		}
		if (reloadPending) {
			reloadPending = false;
			// The reset takes this whole tick. The fresh tables start filling on the next one.
			resetTables();
			// Every queued id belongs to the old table.
			QUEUE.clear();
			computedSinceTick = false;
			generation++;
			epoch++;
			return;
		}
		AtomicIntegerArray table = colorTable();
		// The deadline is checked only before each poll, so a single compute can run past the
		// budget. Ids still queued stay PENDING for later ticks.
		long deadline = System.nanoTime() + TICK_BUDGET_NANOS;
		Integer id;
		while (System.nanoTime() < deadline && (id = QUEUE.poll()) != null) {
			// Skips ids that ensure already computed, as well as ids queued against a table that
			// has since been replaced.
			if (id < table.length() && table.get(id) == PENDING) {
				BlockState state = Block.stateById(id);
				table.set(id, 0xFF000000 | compute(state));
				tintIndex(state);
				computedSinceTick = true;
			}
		}
		if (computedSinceTick) {
			computedSinceTick = false;
			// One bump per batch, not per block.
			epoch++;
		}
	}

	/** The block's map colour, or grey when it has none or the lookup fails. */
	static int mapColor(int stateId) {
		try {
			MapColor color = Block.stateById(stateId).getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
			// A zero col means the block has no map colour.
			if (color == null || color.col == 0) {
				return FALLBACK_RGB;
			}
			return color.col;
		} catch (RuntimeException e) {
			return FALLBACK_RGB;
		}
	}

	/**
	 * Coarse material class of a state. Checks run in order and the first
	 * match wins; anything unmatched is 0.
	 */
	static int classify(BlockState state) {
		if (state.isAir()) {
			return 14;
		}
		FluidState fluid = state.getFluidState();
		if (!fluid.isEmpty() && !state.blocksMotion()) {
			return fluid.is(FluidTags.LAVA) ? 6 : 12;
		}
		if (LodWorldScanner.isFoliage(state)) {
			return 1;
		}
		if (state.getLightEmission() > 0) {
			return 15;
		}
		if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)
				|| state.is(Blocks.POWDER_SNOW) || state.is(BlockTags.ICE)) {
			return 8;
		}
		if (state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
				|| state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)) {
			return 9;
		}
		if (state.is(BlockTags.TERRACOTTA)) {
			return 10;
		}
		if (state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.NYLIUM)
				|| state.is(BlockTags.SOUL_FIRE_BASE_BLOCKS)) {
			return 11;
		}
		if (state.is(Blocks.DEEPSLATE) || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) {
			return 7;
		}
		if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) {
			return 3;
		}
		if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM) || state.is(Blocks.MOSS_BLOCK)) {
			return 13;
		}
		if (state.is(BlockTags.DIRT)) {
			return 5;
		}
		if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.STONE_ORE_REPLACEABLES)) {
			return 2;
		}
		if (state.is(Blocks.IRON_BLOCK) || state.is(Blocks.GOLD_BLOCK)
				|| state.is(Blocks.COPPER_BLOCK) || state.is(Blocks.NETHERITE_BLOCK)) {
			return 4;
		}
		return 0;
	}

	/**
	 * The top face's tint index, computed on the render thread and waited for.
	 * Returns {@code null} when interrupted, when the computation fails or when
	 * the wait times out.
	 */
	private static Integer onRenderThread(BlockState state) {
		// Blocks the calling thread for up to RENDER_THREAD_WAIT_SECONDS.
		CompletableFuture<Integer> read = Minecraft.getInstance().submit(() -> topTintIndex(state));
		try {
			return read.get(RENDER_THREAD_WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException | TimeoutException e) {
			return null;
		}
	}

	/** Average colour of the top-face sprites, falling back to the map colour.
	 * Render thread only. */
	private static int compute(BlockState state) {
		try {
			BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
			List<BakedQuad> quads = topQuads(model, state);
			boolean anyTinted = false;
			for (BakedQuad quad : quads) {
				anyTinted |= quad.isTinted();
			}
			// Sums of per-sprite average r, g, b; sprite count; coverage in thousandths.
			long[] sum = new long[5];
			for (BakedQuad quad : quads) {
				// When some quads are tinted, only those contribute.
				if (anyTinted && !quad.isTinted()) {
					continue;
				}
				addSprite(quad.getSprite(), sum);
			}
			// No quad sprite had a usable pixel, so fall back to the particle texture.
			if (sum[3] == 0L) {
				addSprite(model.getParticleIcon(ModelData.EMPTY), sum);
			}
			if (sum[3] > 0L) {
				// Every sprite counts equally, whatever its size. Averages (200,100,50) and
				// (100,50,0) give (150,75,25), or 0x964B19.
				int rgb = (int) (sum[0] / sum[3]) << 16 | (int) (sum[1] / sum[3]) << 8 | (int) (sum[2] / sum[3]);
				if (LodWorldScanner.isFoliage(state)) {
					// Two sprites at 1000 and 500 thousandths give coverage 0.75 and a factor of 1
					// - 0.45 * 0.25 = 0.8875. Full coverage leaves the colour unchanged.
					float coverage = sum[4] / (1000.0F * sum[3]);
					rgb = LodColors.shade(rgb, 1.0F - HOLE_SHADE * (1.0F - coverage));
				}
				return rgb;
			}
		} catch (RuntimeException e) {
			Calnolor.LOGGER.debug("Farlands LOD: no texture colour for {}", state, e);
		}
		return mapColor(Block.getId(state));
	}

	/** Adds a sprite's average opaque colour and its coverage to {@code sum}. */
	private static void addSprite(TextureAtlasSprite sprite, long[] sum) {
		if (sprite == null) {
			return;
		}
		SpriteContents contents = sprite.contents();
		NativeImage image = contents.getOriginalImage();
		// Sampling is bounded by both the sprite's size and the image's size, starting from the
		// image's top-left corner.
		int width = Math.min(contents.width(), image.getWidth());
		int height = Math.min(contents.height(), image.getHeight());
		// Images in any format other than RGBA contribute nothing.
		if (width <= 0 || height <= 0 || image.format() != NativeImage.Format.RGBA) {
			return;
		}
		// At most SAMPLES steps per axis. A 64x64 sprite gives step 2, a 16x16 one reads every
		// pixel, and a 100x40 one gives step 3.
		int step = Math.max(1, Math.max(width, height) / SAMPLES);
		long r = 0L;
		long g = 0L;
		long b = 0L;
		long n = 0L;
		long total = 0L;
		for (int y = 0; y < height; y += step) {
			for (int x = 0; x < width; x += step) {
				total++;
				int abgr = image.getPixelRGBA(x, y);
				// Skip nearly transparent pixels.
				if (abgr >>> 24 >= 16) {
					int rgb = LodColors.abgrToRgb(abgr);
					r += rgb >> 16 & 0xFF;
					g += rgb >> 8 & 0xFF;
					b += rgb & 0xFF;
					n++;
				}
			}
		}
		if (n > 0L) {
			sum[0] += r / n;
			sum[1] += g / n;
			sum[2] += b / n;
			sum[3] += 1L;
			// Share of sampled pixels that were kept, in thousandths: 128 of 256 gives 500.
			sum[4] += 1000L * n / total;
		}
	}

	/** Render thread only — see {@link #onRenderThread}. 0 when the top has no
	 * quads, -1 when none is tinted or the model lookup fails. */
	private static int topTintIndex(BlockState state) {
		try {
			BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
			List<BakedQuad> quads = topQuads(model, state);
			// 0 here is an answer for a model with no top quads, distinct from -1, which means
			// untinted.
			if (quads.isEmpty()) {
				return 0;
			}
			for (BakedQuad quad : quads) {
				if (quad.isTinted()) {
					return quad.getTintIndex();
				}
			}
			return -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The top-face quads: those culled against {@code UP} plus the unculled
	 * ones facing up. */
	private static List<BakedQuad> topQuads(BakedModel model, BlockState state) {
		// Each call gets its own generator with the same seed, so the culled and unculled lists
		// come from the same variant.
		List<BakedQuad> quads = new ArrayList<>(model.getQuads(state, Direction.UP, RandomSource.create(MODEL_SEED), ModelData.EMPTY, null));
		// The null side returns the quads that are never culled. Only the ones facing up are kept.
		for (BakedQuad quad : model.getQuads(state, null, RandomSource.create(MODEL_SEED), ModelData.EMPTY, null)) {
			if (quad.getDirection() == Direction.UP) {
				quads.add(quad);
			}
		}
		return quads;
	}

	private static AtomicIntegerArray colorTable() {
		// A zero-length table means "not yet allocated". initTables checks again under its lock.
		if (colors.length() == 0) {
			initTables();
		}
		return colors;
	}

	private static AtomicIntegerArray tintTable() {
		if (tintIndices.length() == 0) {
			initTables();
		}
		return tintIndices;
	}

	private static AtomicIntegerArray materialTable() {
		if (materials.length() == 0) {
			initTables();
		}
		return materials;
	}

	/** Allocates all tables together, sized from the block state registry. */
	private static synchronized void initTables() {
		if (colors.length() == 0 || tintIndices.length() == 0 || materials.length() == 0) {
			resetTables();
		}
	}

	private static synchronized void resetTables() {
		// At least 1, so an empty registry still leaves non-zero tables and later calls do not
		// keep re-entering initTables.
		int states = Math.max(1, Block.BLOCK_STATE_REGISTRY.size());
		// Fresh, never cleared: see `colors`.
		colors = new AtomicIntegerArray(states);
		tintIndices = new AtomicIntegerArray(states);
		// Material classes are kept unless the registry size changed.
		if (materials.length() != states) {
			materials = new AtomicIntegerArray(states);
		}
	}
}
