package net.calnolor.lod;

import java.util.Arrays;

/**
 * One extracted 16x16 chunk of surface columns, stored as parallel arrays
 * indexed by {@link #index(int, int)}.
 * <p>Two heights are kept per column: the top solid block and the top fluid
 * block, so water and the floor beneath it can both be known.</p>
 */
public final class LodChunkData {

	public static final int SIZE = 16;
	public static final int AREA = SIZE * SIZE;

	/** Column index of local {@code x, z}, both in {@code [0, SIZE)}. */
	public static int index(int x, int z) {
		// Correct only for x and z in [0, 16): x=3, z=2 gives 35. A larger x spills into the z
		// bits.
		return z << 4 | x;
	}

	/** Sentinel: this column has no solid surface. */
	public static final short NO_SURFACE = Short.MIN_VALUE;
	/** Sentinel: this column has no standing fluid. */
	public static final short NO_FLUID = Short.MIN_VALUE;
	/** Sentinel: this column has no canopy over its ground. */
	public static final short NO_CANOPY = Short.MIN_VALUE;

	/** Tint sentinel: white, which leaves a colour unchanged. */
	public static final int NO_TINT = 0x00FFFFFF;

	public static final int NO_BIOME = -1;

	/** Top-most solid block, inclusive Y, or {@link #NO_SURFACE}. */
	public final short[] heightSolid = new short[AREA];
	/** Top-most fluid block, inclusive Y, or {@link #NO_FLUID}. */
	public final short[] heightFluid = new short[AREA];
	/** Block state id at {@link #heightSolid}. */
	public final int[] blockStateId = new int[AREA];
	/** Block state id at {@link #heightFluid}. */
	public final int[] fluidStateId = new int[AREA];
	/** Tint for the solid surface block ({@code 0x00RRGGBB}). */
	public final int[] solidTint = new int[AREA];
	/** Tint for the fluid surface block ({@code 0x00RRGGBB}). */
	public final int[] fluidTint = new int[AREA];
	/** Sky light at the surface, 0–15. */
	public final byte[] skyLight = new byte[AREA];
	/** Block light at the surface, 0–15. */
	public final byte[] blockLight = new byte[AREA];
	/** Top-most canopy block, inclusive Y, or {@link #NO_CANOPY}. */
	public final short[] canopyTop = new short[AREA];
	/** Lowest canopy block, inclusive Y. */
	public final short[] canopyBottom = new short[AREA];
	/** Block state id of the canopy. */
	public final int[] canopyStateId = new int[AREA];
	/** Canopy tint ({@code 0x00RRGGBB}). */
	public final int[] canopyTint = new int[AREA];
	/** Packed canopy light byte. */
	public final byte[] canopyLight = new byte[AREA];
	/** Biome id of the column, or {@link #NO_BIOME}. */
	public final int[] biomeId = new int[AREA];

	/** Chunk coordinates, so the data carries its own address. */
	private final int chunkX;
	private final int chunkZ;
	/** Extraction sequence number. */
	private final long sequence;

	/**
	 * The state id, light and canopy state arrays are left at 0. Only heights, tints and biomes
	 * get sentinels.
	 */
	public LodChunkData(int chunkX, int chunkZ, long sequence) {
		this.chunkX = chunkX;
		this.chunkZ = chunkZ;
		this.sequence = sequence;
		Arrays.fill(heightSolid, NO_SURFACE);
		Arrays.fill(heightFluid, NO_FLUID);
		Arrays.fill(canopyTop, NO_CANOPY);
		Arrays.fill(canopyBottom, NO_CANOPY);
		Arrays.fill(solidTint, NO_TINT);
		Arrays.fill(fluidTint, NO_TINT);
		Arrays.fill(canopyTint, NO_TINT);
		Arrays.fill(biomeId, NO_BIOME);
	}

	public int chunkX() {
		return chunkX;
	}

	public int chunkZ() {
		return chunkZ;
	}

	public long sequence() {
		return sequence;
	}

	public long key() {
		return LodDataStore.key(chunkX, chunkZ);
	}

	public boolean hasSurface(int i) {
		// A column with only fluid still counts as having a surface.
		return heightSolid[i] != NO_SURFACE || heightFluid[i] != NO_FLUID;
	}

	public boolean hasFluid(int i) {
		return heightFluid[i] != NO_FLUID;
	}

	public boolean hasCanopy(int i) {
		return canopyTop[i] != NO_CANOPY;
	}

	/** The Y of the column's top: the fluid surface if any, else the solid one. */
	public int topHeight(int i) {
		// Returns NO_SURFACE when the column has neither fluid nor solid.
		return heightFluid[i] != NO_FLUID ? heightFluid[i] : heightSolid[i];
	}

	/** How much fluid stands over the floor: 0 when dry,
	 * {@link Integer#MAX_VALUE} when there is fluid but no solid surface. */
	public int fluidDepth(int i) {
		if (heightFluid[i] == NO_FLUID) {
			return 0;
		}
		if (heightSolid[i] == NO_SURFACE) {
			return Integer.MAX_VALUE;
		}
		// Fluid at 62 over a floor at 58 gives 4. Fluid at or below the floor gives 0.
		return Math.max(0, heightFluid[i] - heightSolid[i]);
	}

	/** The state on top: the fluid if any, else the solid block. */
	public int topStateId(int i) {
		return heightFluid[i] != NO_FLUID ? fluidStateId[i] : blockStateId[i];
	}

	/** The tint of whatever {@link #topStateId} names. */
	public int topTint(int i) {
		return heightFluid[i] != NO_FLUID ? fluidTint[i] : solidTint[i];
	}

	/**
	 * Store a column's surface data in-place. Light values keep their low
	 * nibble, as {@link #packedLight(int)} expects.
	 */
	public void setColumn(int i, int heightSolid, int blockStateId,
						   int heightFluid, int fluidStateId,
						   int skyLight, int blockLight) {
		// Heights are narrowed to short, so values outside -32768..32767 wrap.
		this.heightSolid[i] = (short) heightSolid;
		this.blockStateId[i] = blockStateId;
		this.heightFluid[i] = (short) heightFluid;
		this.fluidStateId[i] = fluidStateId;
		this.skyLight[i] = (byte) (skyLight & 0xF);
		this.blockLight[i] = (byte) (blockLight & 0xF);
	}

	/**
	 * Store a column's tints in-place, paired with {@link #setColumn}.
	 */
	public void setTints(int i, int solidTint, int fluidTint) {
		// Alpha is dropped so tints stay in the 0x00RRGGBB form.
		this.solidTint[i] = solidTint & 0xFFFFFF;
		this.fluidTint[i] = fluidTint & 0xFFFFFF;
	}

	/** Store a column's canopy; the bottom is clamped to at most the top. */
	public void setCanopy(int i, int top, int bottom, int stateId, int tint, int light) {
		canopyTop[i] = (short) top;
		// Top 70 with bottom 75 stores a bottom of 70.
		canopyBottom[i] = (short) Math.min(bottom, top);
		canopyStateId[i] = stateId;
		canopyTint[i] = tint & 0xFFFFFF;
		// Unlike the surface light, the whole byte is kept, so both nibbles survive.
		canopyLight[i] = (byte) (light & 0xFF);
	}

	/**
	 * Surface light packed as {@code (blockLight & 0xF) << 4 | skyLight & 0xF}.
	 */
	public int packedLight(int i) {
		// Block light 3 with sky light 15 gives 0x3F, or 63.
		return (blockLight[i] & 0xF) << 4 | (skyLight[i] & 0xF);
	}

	public int packedCanopyLight(int i) {
		return canopyLight[i] & 0xFF;
	}

	/** A deep copy of all column arrays. */
	public LodChunkData copy() {
		// The constructor fills sentinels first. The copies below overwrite every array.
		LodChunkData out = new LodChunkData(chunkX, chunkZ, sequence);
		System.arraycopy(heightSolid, 0, out.heightSolid, 0, AREA);
		System.arraycopy(heightFluid, 0, out.heightFluid, 0, AREA);
		System.arraycopy(blockStateId, 0, out.blockStateId, 0, AREA);
		System.arraycopy(fluidStateId, 0, out.fluidStateId, 0, AREA);
		System.arraycopy(solidTint, 0, out.solidTint, 0, AREA);
		System.arraycopy(fluidTint, 0, out.fluidTint, 0, AREA);
		System.arraycopy(skyLight, 0, out.skyLight, 0, AREA);
		System.arraycopy(blockLight, 0, out.blockLight, 0, AREA);
		System.arraycopy(canopyTop, 0, out.canopyTop, 0, AREA);
		System.arraycopy(canopyBottom, 0, out.canopyBottom, 0, AREA);
		System.arraycopy(canopyStateId, 0, out.canopyStateId, 0, AREA);
		System.arraycopy(canopyTint, 0, out.canopyTint, 0, AREA);
		System.arraycopy(canopyLight, 0, out.canopyLight, 0, AREA);
		System.arraycopy(biomeId, 0, out.biomeId, 0, AREA);
		return out;
	}

	@Override
	public String toString() {
		return "LodChunkData[" + chunkX + ", " + chunkZ + " #" + sequence + "]";
	}
}
