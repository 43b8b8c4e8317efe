package net.calnolor.lod;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Stateless LOD math: LOD levels, clip planes, fog, and distance utilities. */
public final class LodMath {

    /** Outer boundaries of levels 0, 1 and 2 in blocks; level 3 lies beyond. */
    static final int[] LEVEL_LIMITS = {256, 512, 1024};

    /** Hysteresis in blocks around a level boundary before the level changes. */
    public static final int LEVEL_HYSTERESIS = 32;

    /** Largest radius accepted by {@link #spiral(int)}; bounds the spiral cache. */
    public static final int MAX_SPIRAL_RADIUS = 1024;

    private static final float MIN_NEAR = 0.05F;
    private static final float MAX_NEAR = 64.0F;

    /** Minimum fog depth in blocks. */
    static final float MIN_FOG_BAND = 16.0F;

    private static final Int2ObjectOpenHashMap<int[]> SPIRAL_CACHE = new Int2ObjectOpenHashMap<>();

    private LodMath() {
    }

    /** Level 0 below 256 blocks, 1 below 512, 2 below 1024, 3 beyond. */
    public static int levelFor(double distance, int current) {
        return levelFor(distance, current, 1.0F);
    }

    /**
     * Level bands scale with the zoom factor: when zoomed in the distance is divided
     * by the zoom, so finer levels reach farther. The current level is kept while the
     * distance stays within the hysteresis margin of its band.
     */
    public static int levelFor(double distance, int current, float zoomFactor) {
        // A zoom of 1 or less leaves the distance as is, so zooming out never coarsens levels. For
        // example, 600 blocks at zoom 2 becomes 300, which is level 1.
        double effectiveDist = zoomFactor > 1.0F ? distance / zoomFactor : distance;
        int level = baseLevel(effectiveDist);
        // A current level outside 0..3, such as -1, gets the plain band with no hysteresis.
        if (current < 0 || current > 3 || current == level) {
            return level;
        }
        // Going coarser waits until the distance clears the boundary by 32. For example, at
        // current 0 and 270 blocks the base level is 1, but 270 < 288, so the level stays 0.
        if (level > current && effectiveDist < LEVEL_LIMITS[current] + LEVEL_HYSTERESIS) {
            return current;
        }
        // Going finer waits until the distance is 32 inside the boundary. For example, at current
        // 2 and 500 blocks the base is 1, but 500 > 480, so the level stays 2.
        if (level < current && effectiveDist > LEVEL_LIMITS[current - 1] - LEVEL_HYSTERESIS) {
            return current;
        }
        return level;
    }

    /** Memoryless band mapping: the level whose boundary the distance falls below. */
    static int baseLevel(double distance) {
        for (int i = 0; i < LEVEL_LIMITS.length; i++) {
            if (distance < LEVEL_LIMITS[i]) {
                return i;
            }
        }
        return LEVEL_LIMITS.length;
    }

    /** The vanilla render distance expressed as a radius in blocks. */
    public static float clipRadius(int renderDistance) {
        // One chunk is dropped from the radius. Render distance 12 gives 176 blocks, and 0 or less
        // gives 0.
        return Math.max(0, (renderDistance - 1) * 16);
    }

    /** near = clip / 8, clamped to [0.05, 64]. */
    public static float nearPlane(float clipRadius) {
        // For example, clip 176 gives a near plane of 22, and clip 0 gives 0.05.
        return Math.clamp(clipRadius / 8.0F, MIN_NEAR, MAX_NEAR);
    }

    /** far = (lodRadius + 512) * 1.5 + 512, in blocks. */
    public static float farPlane(int lodRadiusBlocks) {
        // For example, a radius of 1024 gives 1536 * 1.5 + 512 = 2816.
        return (lodRadiusBlocks + 512.0F) * 1.5F + 512.0F;
    }

    /** Fog range with fog type 2. */
    public static float[] fogRange(int lodRadiusBlocks, float fogStartFraction, boolean fogOff) {
        return fogRange(lodRadiusBlocks, fogStartFraction, fogOff, 2);
    }

    /**
     * Fog start and end in blocks. Fog ends at the LOD radius; type 1 starts it at a
     * quarter of that, other types at {@code fogStartFraction}. With fog off or type 3
     * the fog is pushed beyond twice the far plane instead of being disabled.
     */
    public static float[] fogRange(int lodRadiusBlocks, float fogStartFraction, boolean fogOff, int fogType) {
        if (fogOff || fogType == 3) {
            // Fog starting beyond twice the far plane can't reach any fragment. The 1-block band
            // keeps start below end.
            float start = farPlane(lodRadiusBlocks) * 2.0F;
            return new float[]{start, start + 1.0F};
        }
        // The fog end is never below 16 blocks, even for a zero radius.
        float end = Math.max(MIN_FOG_BAND, lodRadiusBlocks);
        float fraction = fogType == 1 ? 0.25F : Math.clamp(fogStartFraction, 0.0F, 1.0F);
        // Start stays at least one block before end, even with a fraction of 1. For example,
        // radius 1024 at fraction 0.5 gives 512..1024.
        float start = Math.min(end - 1.0F, end * fraction);
        return new float[]{start, end};
    }

    /**
     * Farlands fog ends at the LOD radius. Mode 1 starts it at 85% of the radius or the
     * vanilla distance, whichever is farther; mode 3 pushes it out of reach; other modes
     * start at the vanilla distance, or at 80% of the radius when the band is too thin.
     */
    public static float[] farlandsFogRange(int vanillaBlocks, int lodRadiusBlocks, int farlandsFogMode) {
        if (farlandsFogMode == 3) {
            float start = farPlane(lodRadiusBlocks) * 2.0F;
            return new float[]{start, start + 1.0F};
        }
        float end = Math.max(MIN_FOG_BAND, lodRadiusBlocks);
        if (farlandsFogMode == 1) {
            // For example, vanilla 176 and radius 1024 give a start of max(176, 870.4) = 870.4.
            float start = Math.max(vanillaBlocks, end * 0.85F);
            start = Math.min(end - 1.0F, start);
            return new float[]{start, end};
        }
        float start = vanillaBlocks;
        // For example, vanilla 1016 against end 1024 leaves a band under 16, so start becomes
        // 819.2.
        if (end <= start + MIN_FOG_BAND) {
            start = end * 0.8F;
        }
        // A vanilla distance beyond the LOD radius is clamped to end - 1.
        start = Math.min(end - 1.0F, start);
        return new float[]{start, end};
    }

    /**
     * Pulls the fog end in to the horizon when the horizon lies inside the range,
     * keeping a fog band of at least a quarter of the horizon (minimum 16 blocks).
     */
    public static float[] clampFogToHorizon(float[] range, float horizon) {
        // In these cases the same array instance is returned, not a copy.
        if (horizon < MIN_FOG_BAND || range[1] <= 0.0F || horizon >= range[1]) {
            return range;
        }
        float end = horizon;
        float band = Math.max(MIN_FOG_BAND, end * 0.25F);
        // For example, horizon 400 gives a band of 100, so the start is at most 300.
        float start = Math.max(0.0F, Math.min(range[0], end - band));
        return new float[]{Math.min(start, end - 1.0F), end};
    }

    /** Horizontal distance from the camera to the nearest point of a sector's XZ rect. */
    public static double sectorDistance(double cameraX, double cameraZ, int sectorX, int sectorZ) {
        double minX = sectorX * (double) LodDataStore.SECTOR_BLOCKS;
        double minZ = sectorZ * (double) LodDataStore.SECTOR_BLOCKS;
        // axisGap is 0 on an axis where the camera lies within the sector, so a camera inside the
        // sector gets distance 0.
        double dx = axisGap(cameraX, minX, minX + LodDataStore.SECTOR_BLOCKS);
        double dz = axisGap(cameraZ, minZ, minZ + LodDataStore.SECTOR_BLOCKS);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Horizontal distance from the camera to the farthest corner of a sector's XZ rect. */
    public static double sectorFarthest(double cameraX, double cameraZ, int sectorX, int sectorZ) {
        double minX = sectorX * (double) LodDataStore.SECTOR_BLOCKS;
        double minZ = sectorZ * (double) LodDataStore.SECTOR_BLOCKS;
        // Per axis, the larger gap to either edge. For example, a camera 10 blocks past minX gives
        // 246.
        double dx = Math.max(Math.abs(cameraX - minX), Math.abs(cameraX - minX - LodDataStore.SECTOR_BLOCKS));
        double dz = Math.max(Math.abs(cameraZ - minZ), Math.abs(cameraZ - minZ - LodDataStore.SECTOR_BLOCKS));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A sector is inside the clip circle only when EVERY point of it is - the corner
     * test is exact because the farthest corner is the farthest point of the rect
     * from the camera.
     */
    public static boolean insideClip(double cameraX, double cameraZ, int sectorX, int sectorZ, float clipRadius) {
        // The comparison is strict, so a corner exactly on the clip radius counts as outside.
        return sectorFarthest(cameraX, cameraZ, sectorX, sectorZ) < clipRadius;
    }

    private static double axisGap(double value, double min, double max) {
        return value < min ? min - value : value > max ? value - max : 0.0;
    }

    /**
     * Chunk offsets within the circular radius, nearest-first. Cached once per radius
     * as packed [dx, dz] pairs; treat the shared backing array as read-only.
     */
    public static synchronized int[] spiral(int radius) {
        // The cap bounds memory: radius 1024 scans 2049 * 2049 cells before the circle filter.
        if (radius < 0 || radius > MAX_SPIRAL_RADIUS) {
            throw new IllegalArgumentException("Spiral radius " + radius + " outside 0.." + MAX_SPIRAL_RADIUS);
        }
        int[] cached = SPIRAL_CACHE.get(radius);
        if (cached != null) {
            return cached;
        }
        int side = 2 * radius + 1;
        long[] packed = new long[side * side];
        int count = 0;
        long limit = (long) radius * radius;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                long distance = (long) dx * dx + (long) dz * dz;
                if (distance <= limit) {
                    // Distance sits in the high 32 bits, so the long sort orders by distance, then
                    // dx, then dz, and ties are deterministic. Offsets shifted by the radius are
                    // 0..2048, which fits 16 bits.
                    packed[count++] = (distance << 32) | (long) ((dx + radius) << 16) | (dz + radius);
                }
            }
        }
        // Only the filled prefix is sorted. Cells outside the circle were never written.
        Arrays.sort(packed, 0, count);
        int[] out = new int[count * 2];
        for (int i = 0; i < count; i++) {
            out[2 * i] = (int) ((packed[i] >>> 16) & 0xFFFF) - radius;
            out[2 * i + 1] = (int) (packed[i] & 0xFFFF) - radius;
        }
        // The method is synchronized because the cache map isn't thread-safe. Every caller of this
        // radius shares the stored array.
        SPIRAL_CACHE.put(radius, out);
        return out;
    }

    /**
     * Copies the projection with its depth terms rebuilt for the given near and far
     * planes. When the projection isn't perspective or the planes are invalid, the
     * projection is copied unchanged and false is returned.
     */
    public static boolean withDepthRange(Matrix4fc projection, float near, float far, Matrix4f dest) {
        float w0 = projection.m03(), w1 = projection.m13(), w2 = projection.m23(), w3 = projection.m33();
        // An all-zero w row (m03, m13, m23) marks a projection with no perspective divide.
        if (!(w0 * w0 + w1 * w1 + w2 * w2 > 1e-12F && near > 0.0F && far > near)) {
            dest.set(projection);
            return false;
        }
        // These are the OpenGL [-1, 1] depth terms. With w = -z_eye they give m22 = (f + n) / (n -
        // f) and m32 = 2fn / (n - f).
        float a = (far + near) / (near - far);
        float b = 2.0F * far * near / (near - far);
        // Arguments are column-major. Each column's z entry is rebuilt from its w entry, so the
        // source's z row is discarded.
        dest.set(projection.m00(), projection.m01(), -a * w0, w0,
                projection.m10(), projection.m11(), -a * w1, w1,
                projection.m20(), projection.m21(), -a * w2, w2,
                projection.m30(), projection.m31(), -a * w3 + b, w3);
        return true;
    }

}
