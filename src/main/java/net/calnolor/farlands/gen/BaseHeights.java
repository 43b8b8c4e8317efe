package net.calnolor.farlands.gen;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;

import net.minecraft.world.level.levelgen.Heightmap;

/// Process-wide, bounded memoization of heightmap lookups, kept per owner.
public final class BaseHeights {
	private static final int STRIPES = 64;
	private static final int STRIPE_LIMIT = 16_384; // entries per stripe

	/// Per owner (weakly keyed), an array of striped maps — each stripe lock is held only
	/// across the map operation.
	private static final Map<Object, Long2IntOpenHashMap[]> CACHES =
		Collections.synchronizedMap(new WeakHashMap<>());

	private BaseHeights() {}

	/// Memoized heightmap probe for `owner`: positions are packed as 26-bit x / 26-bit z /
	/// heightmap type ordinal.
	public static int get(Object owner, Heightmap.Types type, int x, int z, IntSupplier compute) {
		// Weak keys let an owner's stripes go once the owner is unreachable. WeakHashMap alone
		// isn't thread-safe, hence the synchronized wrapper.
		Long2IntOpenHashMap[] stripes = CACHES.computeIfAbsent(owner, o -> create());
		// x and z keep their low 26 bits and the type ordinal starts at bit 52. Coordinates 2^26
		// apart alias to the same key.
		long key = ((long) x & 0x3FFFFFF)
			| (((long) z & 0x3FFFFFF) << 26)
			| ((long) type.ordinal() << 52);
		// The mask only works because STRIPES is a power of two.
		Long2IntOpenHashMap stripe = stripes[(int) (HashCommon.mix(key) & (STRIPES - 1))];
		synchronized (stripe) {
			int known = stripe.get(key);
			// MIN_VALUE is the miss sentinel set in create(). A real height of MIN_VALUE is
			// recomputed on every call.
			if (known != Integer.MIN_VALUE) return known;
		}
		// Two threads can compute the same key at once. The last put wins, so compute must give
		// the same answer each time.
		int height = compute.getAsInt(); // computed outside the lock
		synchronized (stripe) {
			// When a stripe is full it is emptied wholesale rather than evicting single entries.
			if (stripe.size() >= STRIPE_LIMIT) stripe.clear(); // bounded memory
			stripe.put(key, height);
		}
		return height;
	}

	private static Long2IntOpenHashMap[] create() {
		Long2IntOpenHashMap[] stripes = new Long2IntOpenHashMap[STRIPES];
		for (int i = 0; i < STRIPES; i++) {
			stripes[i] = new Long2IntOpenHashMap();
			stripes[i].defaultReturnValue(Integer.MIN_VALUE);
		}
		return stripes;
	}
}
