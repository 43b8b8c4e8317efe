package net.calnolor.lod;

import java.util.function.IntUnaryOperator;

/**
 * Classifies one (x,z) column from the top down: an optional canopy of
 * foliage, an optional fluid surface and the ground beneath.
 */
public final class LodColumnScan {

	private LodColumnScan() {
	}

	/** How far below a foliage top to look for the ground. */
	public static final int MAX_TREE_DEPTH = 48;

	/** How far below a water surface to look for the floor. */
	public static final int MAX_FLUID_DEPTH = 64;

	/** What one column answered. {@link Integer#MIN_VALUE} marks "not present". */
	public static final class Result {
		public int canopyTop = Integer.MIN_VALUE;
		public int canopyBottom = Integer.MIN_VALUE;
		public int fluid = Integer.MIN_VALUE;
		public int ground = Integer.MIN_VALUE;
		/** {@link #FOLIAGE}, {@link #TRUNK}, {@link #SOLID} or {@link #LAVA}. */
		public int groundKind = Integer.MIN_VALUE;

		void reset() {
			canopyTop = canopyBottom = fluid = ground = groundKind = Integer.MIN_VALUE;
		}

		public boolean hasCanopy() {
			return canopyTop != Integer.MIN_VALUE;
		}

		public boolean hasFluid() {
			return fluid != Integer.MIN_VALUE;
		}

		public boolean hasGround() {
			return ground != Integer.MIN_VALUE;
		}
	}

	/** Block kinds reported by the {@code kindAt} probe. */
	public static final int AIR = 0;
	public static final int PASSABLE = 1;
	public static final int FOLIAGE = 2;
	public static final int TRUNK = 3;
	public static final int SOLID = 4;
	public static final int WATER = 5;
	public static final int LAVA = 6;

	/** Value of a {@link Result} field that was not found. */
	public static final int NONE = Integer.MIN_VALUE;

	/**
	 * Read one column from the top down.
	 *
	 * @param kindAt the block kind at a y.
	 * @param topY   the first y to read.
	 * @param minY   the lowest y that may be read.
	 * @param out    receives the result; reset first.
	 * @return whether the top block was anything but air or passable.
	 */
	public static boolean scan(IntUnaryOperator kindAt, int topY, int minY, Result out) {
		out.reset();
		// An empty range leaves every field NONE.
		if (topY < minY) {
			return false;
		}
		int kind = kindAt.applyAsInt(topY);
		if (kind == AIR || kind == PASSABLE) {
			// Nothing is recorded when the top is air or passable.
			return false;
		}

		int cursor = topY;
		if (kind == FOLIAGE) {
			int canopyBottom = topY;
			// From topY 100 the walk reaches down to 52, or to minY if that is higher.
			int limit = Math.max(minY, topY - MAX_TREE_DEPTH);
			// Walk down through the foliage to the first solid, water or lava block.
			int ground = Integer.MIN_VALUE;
			int groundKind = Integer.MIN_VALUE;
			// Trunk, air and passable blocks neither stop the walk nor lower canopyBottom.
			// canopyBottom is therefore the lowest foliage block found, gaps included.
			for (int y = topY - 1; y >= limit; y--) {
				int k = kindAt.applyAsInt(y);
				if (k == FOLIAGE) {
					canopyBottom = y;
				} else if (k == SOLID || k == WATER || k == LAVA) {
					ground = y;
					groundKind = k;
					break;
				}
			}

			// Nothing beneath in range: the foliage itself is the ground.
			if (ground == Integer.MIN_VALUE) {
				// No canopy is recorded in this case. The foliage top stands in as ground.
				out.ground = topY;
				out.groundKind = FOLIAGE;
				return true;
			}
			out.canopyTop = topY;
			out.canopyBottom = canopyBottom;
			// Water under a canopy goes on into the fluid branch, and a solid or lava block goes
			// on to the final assignment.
			cursor = ground;
			kind = groundKind;
		}

		if (kind == WATER) {
			out.fluid = cursor;
			int limit = Math.max(minY, cursor - MAX_FLUID_DEPTH);
			// Water, air and passable blocks are passed through. The first other block is the
			// floor.
			for (int y = cursor - 1; y >= limit; y--) {
				int k = kindAt.applyAsInt(y);
				if (k == WATER || k == AIR || k == PASSABLE) {
					continue;
				}
				out.ground = y;
				// Trunk, foliage and lava keep their kind. Everything else counts as solid.
				out.groundKind = k == TRUNK || k == FOLIAGE ? k : k == LAVA ? LAVA : SOLID;
				break;
			}
			// No floor in range leaves the ground unset.
			return true;
		}

		out.ground = cursor;
		// WATER never reaches here. After a canopy, kind can only be SOLID or LAVA.
		out.groundKind = kind == LAVA ? LAVA : kind == TRUNK ? TRUNK : kind == FOLIAGE ? FOLIAGE : SOLID;
		return true;
	}
}
