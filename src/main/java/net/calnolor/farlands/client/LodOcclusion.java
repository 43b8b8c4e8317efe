/*
 * Decides, on a background thread, which parts of distant terrain tiles lie wholly behind nearer
 * terrain as seen from a camera point, and publishes a per-tile bit mask of the parts still
 * visible. A caller fills a Job with tile keys, versions, quadrant masks, per-part bounds and
 * per-sub-tile height ranges, then calls submit; one worker thread takes the newest pending job
 * and runs either the Panorama bitmap test or the Horizon per-bin interval test. Both tests sort
 * occluders by farthest distance and targets by nearest distance, then sweep front to back, so a
 * target is only checked against occluders that lie entirely nearer to the camera. The finished
 * Result records the camera position, tolerance and hash it was built for, and covers tells the
 * caller whether it still applies.
 */
package net.calnolor.farlands.client;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.calnolor.farlands.lod.LodTile;

import org.jspecify.annotations.Nullable;

/// Hides far terrain mesh parts that are completely behind nearer terrain. The horizon test keeps
/// a height interval per azimuth bin; the canopy test rasterizes occluders into an angular bitmap.
/// Both run on a background worker, and a result only applies while the camera stays within the
/// job's tolerance.
final class LodOcclusion {
    /**
     * Number of azimuth bins in the Horizon test; it must stay a power of two because bin indices
     * wrap with a mask of BINS - 1.
     */
    static final int BINS = 4096;
    /**
     * Angular width of one Horizon bin in radians, so one full turn divided by BINS.
     */
    private static final double BIN = Math.PI * 2.0 / BINS;
    /**
     * Horizontal distance in blocks below which neither test uses a box, as an occluder or as a
     * target.
     */
    private static final double NEAREST = 12.0;
    /**
     * True from an accepted submit until the worker finishes that job; while it is set, further
     * submits are dropped rather than queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Written by the worker and read by the caller without the lock, so it is volatile; null means
     * no usable result.
     */
    private volatile @Nullable Result result;
    private volatile boolean closed;
    private @Nullable Thread thread;
    /**
     * Newest job waiting for the worker, handed over under lock; only one is ever held.
     */
    private @Nullable Job pending;
    private final Object lock = new Object();

    @Nullable Result result() {
        return result;
    }

    boolean busy() {
        return busy.get();
    }

    /**
     * Accepts a job only when no job is running and close has not been called; the worker clears
     * busy when it is done, so callers may simply resubmit each frame.
     */
    void submit(Job job) {
        if (closed || !busy.compareAndSet(false, true)) {
            return;
        }
        synchronized (lock) {
            pending = job;
            // The worker thread is created lazily on the first accepted job and is a daemon, so it
            // does not keep the process alive.
            if (thread == null) {
                thread = new Thread(this::loop, "Farlands occlusion");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.start();
            }
            // Wakes the worker waiting in loop so it picks up the new pending job.
            lock.notifyAll();
        }
    }

    void clear() {
        result = null;
    }

    /**
     * The worker checks closed after being woken; an in-progress job still finishes but its result
     * is discarded.
     */
    void close() {
        closed = true;
        result = null;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Worker body: waits for a job, runs one test, and publishes a Result; the Horizon and
     * Panorama scratch buffers are created once here and reused for every job on this thread.
     */
    private void loop() {
        Horizon horizon = new Horizon();
        Panorama panorama = new Panorama();
        while (!closed) {
            Job job;
            synchronized (lock) {
                // Loops because wait can return spuriously; an interrupt ends the thread.
                while (pending == null && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                job = pending;
                pending = null;
            }
            // Reached when close woke the worker with nothing pending; the outer loop condition
            // then exits.
            if (job == null) {
                continue;
            }
            try {
                long start = System.nanoTime();
                // Maps each tile key to its version in the high 32 bits and its visible-part mask
                // in the low 32; sized at twice the count to avoid rehashing.
                Long2LongOpenHashMap visible = new Long2LongOpenHashMap(job.count * 2);
                // A lookup of a key absent from the job returns -1, which has every part bit set.
                visible.defaultReturnValue(-1L);
                int hidden = job.canopy ? panorama.run(job, visible) : horizon.run(job, visible);
                // A job that finishes after close must not overwrite the cleared result.
                if (!closed) {
                    result = new Result(job, visible, hidden, System.nanoTime() - start);
                }
            } catch (RuntimeException e) {
                // A failed run leaves no result rather than a stale one, so nothing is hidden by
                // mistake.
                result = null;
            } finally {
                // Always clears busy, even on failure, so the next submit is accepted.
                busy.set(false);
            }
        }
    }

    /**
     * Finds the angular span of an axis-aligned box as seen from (cx, cz) using its four corners,
     * writing the low and high angles into corner and the raw corner angles into angles. Returns
     * false when the box spans half a turn or more, which includes a box around the camera. Both
     * written angles are shifted up by one full turn; callers wrap bin indices with a mask, so the
     * shift only keeps values positive.
     */
    static boolean azimuth(double cx, double cz, double minX, double maxX,
                           double minZ, double maxZ, double[] corner, double[] angles) {
        double lowest = Double.POSITIVE_INFINITY;
        double highest = Double.NEGATIVE_INFINITY;
        for (int c = 0; c < 4; c++) {
            double px = (c & 1) == 0 ? minX : maxX;
            double pz = (c & 2) == 0 ? minZ : maxZ;
            double angle = Math.atan2(pz - cz, px - cx);
            if (angle < 0.0) {
                angle += Math.PI * 2.0;
            }
            angles[c] = angle;
            lowest = Math.min(lowest, angle);
            highest = Math.max(highest, angle);
        }
        // A spread over half a turn means the box straddles angle zero; corners below pi are moved
        // up one turn and the span recomputed. Example: corners at 6.2 and 0.1 radians become 6.2
        // and about 6.38, a span of about 0.18.
        if (highest - lowest > Math.PI) {
            lowest = Double.POSITIVE_INFINITY;
            highest = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < 4; c++) {
                double angle = angles[c] < Math.PI ? angles[c] + Math.PI * 2.0 : angles[c];
                lowest = Math.min(lowest, angle);
                highest = Math.max(highest, angle);
            }
            if (highest - lowest >= Math.PI) {
                return false;
            }
        }
        corner[0] = lowest + Math.PI * 2.0;
        corner[1] = highest + Math.PI * 2.0;
        return true;
    }

    /**
     * Horizontal distance from the point to the nearest point of the box; zero when the point is
     * inside it.
     */
    static double distance(double x, double z, double minX, double maxX, double minZ, double maxZ) {
        double dx = Math.max(0.0, Math.max(minX - x, x - maxX));
        double dz = Math.max(0.0, Math.max(minZ - z, z - maxZ));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Horizontal distance from the point to the farthest corner of the box.
     */
    static double farthest(double x, double z, double minX, double maxX, double minZ, double maxZ) {
        double dx = Math.max(Math.abs(minX - x), Math.abs(maxX - x));
        double dz = Math.max(Math.abs(minZ - z), Math.abs(maxZ - z));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Input for one occlusion pass, filled by the caller through add; all per-tile data lives in
     * parallel arrays indexed by entry number.
     */
    static final class Job {
        double x;
        double y;
        double z;
        double tolerance;
        double margin;
        double leafRadius;
        boolean canopy;
        /**
         * Compared unchanged by Result.covers, so a result only applies to a job built with the
         * same hash.
         */
        long hash;
        int count;
        long[] keys = new long[256];
        int[] versions = new int[256];
        int[] quadMasks = new int[256];
        int[][] bounds = new int[256][];
        int[][] occluders = new int[256][];

        /**
         * Appends one tile, doubling all five parallel arrays together when full so their lengths
         * stay equal. The bounds and occluders arrays are stored by reference, not copied.
         */
        void add(long key, int version, int quadMask, int[] bounds, int[] occluders) {
            if (count == keys.length) {
                int size = count * 2;
                keys = Arrays.copyOf(keys, size);
                versions = Arrays.copyOf(versions, size);
                quadMasks = Arrays.copyOf(quadMasks, size);
                this.bounds = Arrays.copyOf(this.bounds, size);
                this.occluders = Arrays.copyOf(this.occluders, size);
            }
            keys[count] = key;
            versions[count] = version;
            quadMasks[count] = quadMask;
            this.bounds[count] = bounds;
            this.occluders[count] = occluders;
            count++;
        }
    }

    /**
     * Outcome of one pass together with the camera position, tolerance and hash it was computed
     * for.
     */
    static final class Result {
        final double x;
        final double y;
        final double z;
        final double tolerance;
        final long hash;
        final Long2LongOpenHashMap visible;
        final int hiddenSubs;
        final long nanos;

        Result(Job job, Long2LongOpenHashMap visible, int hiddenSubs, long nanos) {
            this.x = job.x;
            this.y = job.y;
            this.z = job.z;
            this.tolerance = job.tolerance;
            this.hash = job.hash;
            this.visible = visible;
            this.hiddenSubs = hiddenSubs;
            this.nanos = nanos;
        }

        /**
         * Applies only for the same hash and a camera within tolerance on each axis separately, so
         * the allowed region is a box, not a sphere.
         */
        boolean covers(double x, double y, double z, long hash) {
            return hash == this.hash
                    && Math.abs(x - this.x) <= tolerance
                    && Math.abs(z - this.z) <= tolerance
                    && Math.abs(y - this.y) <= tolerance;
        }
    }

    /**
     * Tests occlusion with an angular bitmap: COLUMNS azimuth columns across a full turn and ROWS
     * elevation rows from straight down to straight up, each cell STEP radians wide. Occluders set
     * the cells they fully cover, and a target is hidden when every cell it touches is set.
     */
    static final class Panorama {
        static final int COLUMNS = 8192;
        static final int ROWS = 4096;
        /**
         * Number of 64-bit words per bitmap row; COLUMNS must be a multiple of 64 and a power of
         * two for the column wrap mask.
         */
        private static final int WORDS = COLUMNS >>> 6;
        /**
         * One cell's angular size; with 8192 columns this makes a full turn of azimuth and ROWS
         * rows span pi of elevation.
         */
        private static final double STEP = Math.PI / ROWS;
        private final long[] bits = new long[ROWS * WORDS];
        /**
         * lowRow and highRow bound the rows set during the last run, so the next run clears only
         * those rows and covered can reject targets outside them.
         */
        private int lowRow = ROWS;
        private int highRow = -1;
        private double[] occDist = new double[ROWS];
        private int[] occFrom = new int[ROWS];
        private int[] occTo = new int[ROWS];
        private int[] occLow = new int[ROWS];
        private int[] occHigh = new int[ROWS];
        /**
         * Sort keys: quantized distance in the high bits and entry index in the low 24 bits, so
         * sorting orders by distance and the index is recovered with a mask.
         */
        private long[] occOrder = new long[ROWS];
        private long[] targetOrder = new long[ROWS];
        private int[] targetFrom = new int[ROWS];
        private int[] targetTo = new int[ROWS];
        private int[] targetLow = new int[ROWS];
        private int[] targetHigh = new int[ROWS];
        private int[] targetMesh = new int[ROWS];
        private int[] targetPart = new int[ROWS];
        private int occluders;
        private int targets;
        private final double[] corner = new double[2];
        private final double[] angles = new double[4];

        /**
         * Gathers occluders and targets from every tile of the job, then sweeps targets from
         * nearest to farthest, adding to the bitmap every occluder whose farthest point is no
         * farther than the target's nearest point. Returns the number of hidden parts and puts one
         * version-and-mask entry per tile key into visible.
         */
        int run(Job job, Long2LongOpenHashMap visible) {
            // Clears only the rows the previous run wrote; skipped when none were written.
            if (highRow >= lowRow) {
                Arrays.fill(bits, lowRow * WORDS, (highRow + 1) * WORDS, 0L);
            }
            lowRow = ROWS;
            highRow = -1;
            occluders = 0;
            targets = 0;
            // One mask per tile, starting with all 32 part bits set as visible.
            int[] masks = new int[job.count];
            for (int m = 0; m < job.count; m++) {
                masks[m] = -1;
                long key = job.keys[m];
                int level = LodTile.keyLevel(key);
                int size = 64 << level;
                int cell = 1 << level;
                double x0 = (double) LodTile.keyX(key) * size;
                double z0 = (double) LodTile.keyZ(key) * size;
                int[] bounds = job.bounds[m];
                int[] occ = job.occluders[m];
                if (occ != null && occ.length >= 16 * 5) {
                    // Each tile is a 4 by 4 grid of sub-tiles 16 cells wide; for example sub 6 has
                    // sx 32 and sz 16.
                    for (int sub = 0; sub < 16; sub++) {
                        int sx = (sub & 3) * 16;
                        int sz = (sub >> 2) * 16;
                        // Quadrant of the sub-tile in the tile's 2 by 2 split, for example sx 32
                        // and sz 16 gives quadrant 1; a sub-tile is skipped as an occluder when
                        // its quadrant bit in quadMasks is clear.
                        int quadrant = (sx >= 32 ? 1 : 0) + (sz >= 32 ? 2 : 0);
                        if (((job.quadMasks[m] >> quadrant) & 1) == 0) {
                            continue;
                        }
                        double minX = x0 + sx * cell;
                        double minZ = z0 + sz * cell;
                        double near = distance(job.x, job.z, minX, minX + 16.0 * cell, minZ, minZ + 16.0 * cell);
                        if (near < NEAREST) {
                            continue;
                        }
                        // Beyond leafRadius the second height pair of the five-int record is used;
                        // within it the first pair is used, and only when the fifth int is
                        // non-zero.
                        boolean leaves = near > job.leafRadius;
                        if (leaves || occ[sub * 5 + 4] != 0) {
                            int at = sub * 5 + (leaves ? 2 : 0);
                            occluder(job, occ[at], occ[at + 1], minX, minZ, 16.0 * cell);
                        }
                        // When the array carries the extended block, beyond leafRadius each
                        // sub-tile also adds 16 finer occluders, one per 4 by 4 cell group, with
                        // one height pair each starting after the 80 per-sub-tile ints.
                        if (leaves && occ.length >= 16 * 5 + 256 * 2) {
                            for (int group = 0; group < 16; group++) {
                                int at = 16 * 5 + (sub * 16 + group) * 2;
                                occluder(job, occ[at], occ[at + 1],
                                        minX + (group & 3) * 4.0 * cell,
                                        minZ + (group >> 2) * 4.0 * cell,
                                        4.0 * cell);
                            }
                        }
                    }
                }
                // A tile without 32 bound pairs has no targets, but its occluders were still added
                // above.
                if (bounds == null || bounds.length < 32 * 2) {
                    continue;
                }
                for (int part = 0; part < 32; part++) {
                    target(job, bounds, part, m, x0, z0, cell);
                }
            }
            int hidden = 0;
            if (occluders > 0 && targets > 0) {
                // Ascending order: occluders by ceiled farthest distance, targets by floored
                // nearest distance, both in 1/64 block units.
                Arrays.sort(occOrder, 0, occluders);
                Arrays.sort(targetOrder, 0, targets);
                int next = 0;
                for (int t = 0; t < targets; t++) {
                    int index = (int) (targetOrder[t] & 0xffffffL);
                    // Recovers the floored nearest distance, which is never more than the exact
                    // one, so every inserted occluder is truly no farther than the target.
                    double near = (targetOrder[t] >>> 24) / 64.0;
                    // Occluders are only ever added, never removed, since every later target is at
                    // least as far away.
                    while (next < occluders && !(occDist[(int) (occOrder[next] & 0xffffffL)] > near)) {
                        insert((int) (occOrder[next] & 0xffffffL));
                        next++;
                    }
                    // With no occluder inserted yet the bitmap is still empty and nothing can be
                    // covered.
                    if (next > 0 && covered(index)) {
                        masks[targetMesh[index]] &= ~(1 << targetPart[index]);
                        hidden++;
                    }
                }
            }
            // Tiles with no hidden parts still get an entry with every bit set.
            for (int m = 0; m < job.count; m++) {
                visible.put(job.keys[m], ((long) job.versions[m] << 32) | (masks[m] & 0xffffffffL));
            }
            return hidden;
        }

        /**
         * Maps a slope, rise over horizontal run, to a row. Example: slope 0 gives 2048 and slope
         * 1 gives 3072; very large or very small slopes approach the ends of 0 to ROWS.
         */
        private static int row(double slope) {
            return (int) Math.floor((Math.atan(slope) + Math.PI / 2.0) / STEP);
        }

        /**
         * Adds a box of the given width and the low to high height range as an occluder, after
         * shrinking that range by the job margin at both ends.
         */
        private void occluder(Job job, int low, int high, double minX, double minZ, double width) {
            double lo = low + job.margin;
            double hi = high - job.margin;
            // An empty range, or one the margin consumes, adds nothing.
            if (low >= high || lo >= hi) {
                return;
            }
            double maxX = minX + width;
            double maxZ = minZ + width;
            double near = distance(job.x, job.z, minX, maxX, minZ, maxZ);
            if (near < NEAREST) {
                return;
            }
            double far = farthest(job.x, job.z, minX, maxX, minZ, maxZ);
            // The slopes are chosen so the interval is one the box blocks from every point of its
            // footprint: the top uses the farthest distance when above the eye and the nearest
            // when below, giving its lowest slope, and the bottom does the opposite.
            double top = (hi - job.y) / (hi >= job.y ? far : near);
            double bottom = (lo - job.y) / (lo >= job.y ? near : far);
            if (bottom >= top || !azimuth(job.x, job.z, minX, maxX, minZ, maxZ, corner, angles)) {
                return;
            }
            // Rows and columns are shrunk inward so only cells lying wholly inside the occluder's
            // angular rectangle are set.
            int rowLow = Math.max(0, row(bottom) + 1);
            int rowHigh = Math.min(ROWS - 1, row(top) - 1);
            int from = (int) Math.ceil(corner[0] / STEP);
            int to = (int) Math.floor(corner[1] / STEP) - 1;
            if (rowLow > rowHigh || from > to) {
                return;
            }
            // Grows the occluder arrays when full so the index below stays in range.
            growOccluders();
            int i = occluders++;
            occDist[i] = far;
            occFrom[i] = from;
            occTo[i] = to;
            occLow[i] = rowLow;
            occHigh[i] = rowHigh;
            // Ceiling keeps the quantized farthest distance from dropping below the true one.
            occOrder[i] = (((long) Math.ceil(far * 64.0)) << 24) | i;
        }

        /**
         * Adds one mesh part as a target if its bounds are set, it is not too near, and it spans
         * less than half a turn.
         */
        private void target(Job job, int[] bounds, int part, int mesh, double x0, double z0, int cell) {
            int xz = bounds[part * 2];
            int y = bounds[part * 2 + 1];
            if (xz == 0 && y == 0) {
                return;
            }
            // The four bytes of xz are min and max X then min and max Z in cells from the tile
            // origin; each side is widened by one block.
            double minX = x0 + (xz & 0xff) * cell - 1.0;
            double maxX = x0 + ((xz >>> 8) & 0xff) * cell + 1.0;
            double minZ = z0 + ((xz >>> 16) & 0xff) * cell - 1.0;
            double maxZ = z0 + ((xz >>> 24) & 0xff) * cell + 1.0;
            // The low and high 16 bits of y hold min and max height in sixteenths offset by 2048;
            // min rounds down and max rounds up, each widened by one block. Example: a low half of
            // 32768 gives 2048, minus 2048 and 1, so -1.
            double minY = Math.floorDiv(y & 0xffff, 16) - 2048 - 1;
            double maxY = Math.floorDiv((y >>> 16) + 15, 16) - 2048 + 1;
            double near = distance(job.x, job.z, minX, maxX, minZ, maxZ);
            if (near < NEAREST || !azimuth(job.x, job.z, minX, maxX, minZ, maxZ, corner, angles)) {
                return;
            }
            double far = farthest(job.x, job.z, minX, maxX, minZ, maxZ);
            // Opposite choice to occluder: the top uses the nearest distance when above the eye,
            // giving its highest slope, and the bottom its lowest, so the target's whole angular
            // extent is tested.
            double top = (maxY - job.y) / (maxY >= job.y ? near : far);
            double bottom = (minY - job.y) / (minY >= job.y ? far : near);
            // Columns use floor on both ends so every cell the target touches is included.
            int from = (int) Math.floor(corner[0] / STEP);
            int to = (int) Math.floor(corner[1] / STEP);
            // A target spanning half a turn or more of columns is left visible.
            if (to - from >= ROWS) {
                return;
            }
            int rowLow = row(bottom);
            int rowHigh = row(top);
            // Rows outside the bitmap are left visible.
            if (rowLow < 0 || rowHigh >= ROWS) {
                return;
            }
            growTargets();
            int i = targets++;
            targetFrom[i] = from;
            targetTo[i] = to;
            targetLow[i] = rowLow;
            targetHigh[i] = rowHigh;
            targetMesh[i] = mesh;
            targetPart[i] = part;
            // Floor keeps the quantized nearest distance from exceeding the true one.
            targetOrder[i] = (((long) Math.floor(near * 64.0)) << 24) | i;
        }

        /**
         * Sets every cell of an occluder's rectangle, widening the touched row range.
         */
        private void insert(int o) {
            int from = occFrom[o];
            int to = occTo[o];
            int low = occLow[o];
            int high = occHigh[o];
            lowRow = Math.min(lowRow, low);
            highRow = Math.max(highRow, high);
            for (int r = low; r <= high; r++) {
                int base = r * WORDS;
                // Each step fills from the current column to the end of its word or to the last
                // column, whichever comes first. Example: columns 70 to 200 start with bit 6 of
                // word 1 and a span of 58.
                for (int c = from; c <= to; ) {
                    int bin = c & (COLUMNS - 1);
                    int bit = bin & 63;
                    int span = Math.min(64 - bit, to - c + 1);
                    // A span of 64 needs its own case because Java masks a long shift count to six
                    // bits, so 1L << 64 would equal 1.
                    bits[base + (bin >>> 6)] |= span == 64 ? -1L : (((1L << span) - 1L) << bit);
                    c += span;
                }
            }
        }

        /**
         * True only when every cell in the target's rectangle is set; uses the same word stepping
         * as insert.
         */
        private boolean covered(int t) {
            int from = targetFrom[t];
            int to = targetTo[t];
            int low = targetLow[t];
            int high = targetHigh[t];
            // Rows outside the written range were never set, so such a target cannot be covered.
            if (low < lowRow || high > highRow) {
                return false;
            }
            for (int r = low; r <= high; r++) {
                int base = r * WORDS;
                for (int c = from; c <= to; ) {
                    int bin = c & (COLUMNS - 1);
                    int bit = bin & 63;
                    int span = Math.min(64 - bit, to - c + 1);
                    long mask = span == 64 ? -1L : (((1L << span) - 1L) << bit);
                    if ((bits[base + (bin >>> 6)] & mask) != mask) {
                        return false;
                    }
                    c += span;
                }
            }
            return true;
        }

        /**
         * Doubles all occluder arrays together so they keep equal lengths.
         */
        private void growOccluders() {
            if (occluders >= occDist.length) {
                int size = occDist.length * 2;
                occDist = Arrays.copyOf(occDist, size);
                occFrom = Arrays.copyOf(occFrom, size);
                occTo = Arrays.copyOf(occTo, size);
                occLow = Arrays.copyOf(occLow, size);
                occHigh = Arrays.copyOf(occHigh, size);
                occOrder = Arrays.copyOf(occOrder, size);
            }
        }

        private void growTargets() {
            if (targets >= targetFrom.length) {
                int size = targetFrom.length * 2;
                targetFrom = Arrays.copyOf(targetFrom, size);
                targetTo = Arrays.copyOf(targetTo, size);
                targetLow = Arrays.copyOf(targetLow, size);
                targetHigh = Arrays.copyOf(targetHigh, size);
                targetMesh = Arrays.copyOf(targetMesh, size);
                targetPart = Arrays.copyOf(targetPart, size);
                targetOrder = Arrays.copyOf(targetOrder, size);
            }
        }
    }

    /**
     * Tests occlusion per azimuth bin: each bin keeps one interval of covered slopes, a target is
     * hidden when every bin it touches holds an interval containing the target's slope range.
     * Occluders that cover only part of a bin at either end are remembered per side and become a
     * full-bin interval once the two sides meet.
     */
    private static final class Horizon {
        /**
         * Tolerance in bin fractions for treating a partial cover as empty or full and for
         * deciding that two partial covers meet.
         */
        private static final double EPS = 1.0e-6;
        /**
         * low and high give each bin's covered slope interval; low above high means the bin is
         * empty.
         */
        private final double[] low = new double[BINS];
        private final double[] high = new double[BINS];
        /**
         * Partial cover reaching in from the bin's left edge: the fraction reached and the slope
         * interval of the occluder that reached farthest.
         */
        private final double[] leftReach = new double[BINS];
        private final double[] leftLow = new double[BINS];
        private final double[] leftHigh = new double[BINS];
        /**
         * Partial cover from the bin's right edge: the fraction where it starts and the slope
         * interval of the occluder starting earliest.
         */
        private final double[] rightStart = new double[BINS];
        private final double[] rightLow = new double[BINS];
        private final double[] rightHigh = new double[BINS];
        /**
         * Occluder columns are stored as fractional bin positions so insert can split off partial
         * bins.
         */
        private double[] occDist = new double[1024];
        private double[] occFrom = new double[1024];
        private double[] occTo = new double[1024];
        private double[] occLow = new double[1024];
        private double[] occHigh = new double[1024];
        private long[] occOrder = new long[1024];
        private long[] targetOrder = new long[1024];
        private int[] targetFrom = new int[1024];
        private int[] targetTo = new int[1024];
        private double[] targetLow = new double[1024];
        private double[] targetHigh = new double[1024];
        private int[] targetMesh = new int[1024];
        private int[] targetSub = new int[1024];
        private int occluders;
        private int targets;
        private final double[] corner = new double[2];
        private final double[] angles = new double[4];

        /**
         * Same gather, sort and front-to-back sweep as Panorama.run, using bins instead of a
         * bitmap and only the two per-sub-tile height pairs, never the finer groups.
         */
        int run(Job job, Long2LongOpenHashMap visible) {
            // Resets every bin to empty; the left and right interval values need no reset because
            // leftReach 0 and rightStart 1 make join ignore them.
            Arrays.fill(low, Double.POSITIVE_INFINITY);
            Arrays.fill(high, Double.NEGATIVE_INFINITY);
            Arrays.fill(leftReach, 0.0);
            Arrays.fill(rightStart, 1.0);
            occluders = 0;
            targets = 0;
            int[] masks = new int[job.count];
            for (int m = 0; m < job.count; m++) {
                masks[m] = -1;
                long key = job.keys[m];
                int level = LodTile.keyLevel(key);
                int size = 64 << level;
                int cell = 1 << level;
                double x0 = (double) LodTile.keyX(key) * size;
                double z0 = (double) LodTile.keyZ(key) * size;
                int[] bounds = job.bounds[m];
                int[] occ = job.occluders[m];
                for (int sub = 0; sub < 16; sub++) {
                    int sx = (sub & 3) * 16;
                    int sz = (sub >> 2) * 16;
                    int quadrant = (sx >= 32 ? 1 : 0) + (sz >= 32 ? 2 : 0);
                    // Both the length check and the quadrant bit are tested per sub-tile.
                    if (occ == null || occ.length < 16 * 5
                            || ((job.quadMasks[m] >> quadrant) & 1) == 0) {
                        continue;
                    }
                    occluder(job, occ, sub, x0 + sx * cell, z0 + sz * cell, 16.0 * cell);
                }
                if (bounds == null || bounds.length < 32 * 2) {
                    continue;
                }
                for (int part = 0; part < 32; part++) {
                    target(job, bounds, part, m, x0, z0, cell);
                }
            }
            int hidden = 0;
            if (occluders > 0 && targets > 0) {
                Arrays.sort(occOrder, 0, occluders);
                Arrays.sort(targetOrder, 0, targets);
                int next = 0;
                for (int t = 0; t < targets; t++) {
                    int index = (int) (targetOrder[t] & 0xffffffL);
                    double near = (targetOrder[t] >>> 24) / 64.0;
                    while (next < occluders && !(occDist[(int) (occOrder[next] & 0xffffffL)] > near)) {
                        insert((int) (occOrder[next] & 0xffffffL));
                        next++;
                    }
                    // Hidden parts clear their bit with the index passed as sub, which is the part
                    // number within the tile.
                    if (next > 0 && hidden(index)) {
                        masks[targetMesh[index]] &= ~(1 << targetSub[index]);
                        hidden++;
                    }
                }
            }
            for (int m = 0; m < job.count; m++) {
                visible.put(job.keys[m], ((long) job.versions[m] << 32) | (masks[m] & 0xffffffffL));
            }
            return hidden;
        }

        /**
         * Reads the sub-tile's five-int record, choosing the pair by leafRadius as in Panorama,
         * and adds it with its slope interval and fractional bin span.
         */
        private void occluder(Job job, int[] occ, int sub, double minX, double minZ, double width) {
            double maxX = minX + width;
            double maxZ = minZ + width;
            double near = distance(job.x, job.z, minX, maxX, minZ, maxZ);
            if (near < NEAREST) {
                return;
            }
            // Within leafRadius the first pair is used only when the fifth int is non-zero.
            boolean leaves = near > job.leafRadius;
            if (!leaves && occ[sub * 5 + 4] == 0) {
                return;
            }
            int at = sub * 5 + (leaves ? 2 : 0);
            double lo = occ[at] + job.margin;
            double hi = occ[at + 1] - job.margin;
            if (occ[at] >= occ[at + 1] || lo >= hi) {
                return;
            }
            double far = farthest(job.x, job.z, minX, maxX, minZ, maxZ);
            // Top and bottom slopes are chosen so the interval is blocked from every footprint
            // point, as in Panorama.occluder.
            double top = (hi - job.y) / (hi >= job.y ? far : near);
            double bottom = (lo - job.y) / (lo >= job.y ? near : far);
            if (bottom >= top || !azimuth(job.x, job.z, minX, maxX, minZ, maxZ)) {
                return;
            }
            growOccluders();
            int i = occluders++;
            occDist[i] = far;
            // Fractional bin positions; the integer part is the bin and the fraction is how far
            // into it the edge lies.
            occFrom[i] = corner[0] / BIN;
            occTo[i] = corner[1] / BIN;
            occLow[i] = bottom;
            occHigh[i] = top;
            occOrder[i] = (((long) Math.ceil(far * 64.0)) << 24) | i;
        }

        /**
         * Adds one mesh part as a target with the same bounds decoding and slope choice as
         * Panorama.target.
         */
        private void target(Job job, int[] bounds, int sub, int mesh, double x0, double z0, int cell) {
            int xz = bounds[sub * 2];
            int y = bounds[sub * 2 + 1];
            if (xz == 0 && y == 0) {
                return;
            }
            double minX = x0 + (xz & 0xff) * cell - 1.0;
            double maxX = x0 + ((xz >>> 8) & 0xff) * cell + 1.0;
            double minZ = z0 + ((xz >>> 16) & 0xff) * cell - 1.0;
            double maxZ = z0 + ((xz >>> 24) & 0xff) * cell + 1.0;
            double minY = Math.floorDiv(y & 0xffff, 16) - 2048 - 1;
            double maxY = Math.floorDiv((y >>> 16) + 15, 16) - 2048 + 1;
            double near = distance(job.x, job.z, minX, maxX, minZ, maxZ);
            if (near < NEAREST || !azimuth(job.x, job.z, minX, maxX, minZ, maxZ)) {
                return;
            }
            double far = farthest(job.x, job.z, minX, maxX, minZ, maxZ);
            double top = (maxY - job.y) / (maxY >= job.y ? near : far);
            double bottom = (minY - job.y) / (minY >= job.y ? far : near);
            // Whole bins from the first touched to the last touched; the bin index is wrapped
            // later in hidden.
            int from = (int) Math.floor(corner[0] / BIN);
            int to = (int) Math.floor(corner[1] / BIN);
            // A target spanning 2048 bins or more, half a turn, is left visible.
            if (to - from >= 2048) {
                return;
            }
            growTargets();
            int i = targets++;
            targetFrom[i] = from;
            targetTo[i] = to;
            targetLow[i] = bottom;
            targetHigh[i] = top;
            targetMesh[i] = mesh;
            targetSub[i] = sub;
            targetOrder[i] = (((long) Math.floor(near * 64.0)) << 24) | i;
        }

        /**
         * Splits an occluder's span into a partial first bin, full middle bins and a partial last
         * bin. Example: span 10.3 to 12.6 covers bin 10 from 0.3 to its right edge, bin 11 fully,
         * and bin 12 from its left edge to 0.6.
         */
        private void insert(int o) {
            double lowEdge = occLow[o];
            double highEdge = occHigh[o];
            double start = occFrom[o];
            double end = occTo[o];
            int first = (int) Math.floor(start);
            int last = (int) Math.floor(end);
            // A span starting and ending in the same bin adds nothing.
            if (first == last) {
                return;
            }
            double head = start - first;
            double tail = end - last;
            // A start within EPS of the bin's left edge counts as covering the whole bin.
            if (head <= EPS) {
                full(first & (BINS - 1), lowEdge, highEdge);
            } else {
                right(first & (BINS - 1), head, lowEdge, highEdge);
            }
            for (int bin = first + 1; bin < last; bin++) {
                full(bin & (BINS - 1), lowEdge, highEdge);
            }
            // An end within EPS of the right edge counts as full; one within EPS of the left edge
            // adds nothing.
            if (tail >= 1.0 - EPS) {
                full(last & (BINS - 1), lowEdge, highEdge);
            } else if (tail > EPS) {
                left(last & (BINS - 1), tail, lowEdge, highEdge);
            }
        }

        /**
         * Merges a slope interval into bin k so the bin keeps a single interval. Example: the bin
         * holds 0.1 to 0.3; adding 0.2 to 0.5 gives 0.1 to 0.5, adding 0.6 to 0.8 replaces it
         * because it is disjoint and higher, and adding -0.2 to 0.0 is ignored.
         */
        private void full(int k, double lowEdge, double highEdge) {
            double lo = low[k];
            double hi = high[k];
            // An empty bin takes the new interval as it is.
            if (lo > hi) {
                low[k] = lowEdge;
                high[k] = highEdge;
            } else if (lowEdge <= hi && highEdge >= lo) {
                low[k] = Math.min(lo, lowEdge);
                high[k] = Math.max(hi, highEdge);
            } else if (highEdge > hi) {
                low[k] = lowEdge;
                high[k] = highEdge;
            }
        }

        /**
         * Keeps only the partial left cover reaching farthest into the bin, then checks whether it
         * now meets the right cover.
         */
        private void left(int k, double reach, double lowEdge, double highEdge) {
            if (reach > leftReach[k]) {
                leftReach[k] = reach;
                leftLow[k] = lowEdge;
                leftHigh[k] = highEdge;
            }
            join(k);
        }

        /**
         * Keeps only the partial right cover starting earliest in the bin, then checks whether it
         * now meets the left cover.
         */
        private void right(int k, double start, double lowEdge, double highEdge) {
            if (start < rightStart[k]) {
                rightStart[k] = start;
                rightLow[k] = lowEdge;
                rightHigh[k] = highEdge;
            }
            join(k);
        }

        /**
         * When the left cover reaches at least to where the right cover starts, the bin is covered
         * edge to edge, but only over the slopes both covers share. Example: left 0.1 to 0.4 and
         * right 0.2 to 0.5 add 0.2 to 0.4 as a full-bin interval.
         */
        private void join(int k) {
            if (leftReach[k] <= EPS || rightStart[k] >= 1.0 - EPS
                    || leftReach[k] < rightStart[k] - EPS) {
                return;
            }
            double lowEdge = Math.max(leftLow[k], rightLow[k]);
            double highEdge = Math.min(leftHigh[k], rightHigh[k]);
            if (lowEdge < highEdge) {
                full(k, lowEdge, highEdge);
            }
        }

        /**
         * True when every touched bin's interval contains the target's slope range; an empty bin
         * fails because its low is positive infinity.
         */
        private boolean hidden(int t) {
            double bottom = targetLow[t];
            double top = targetHigh[t];
            for (int bin = targetFrom[t]; bin <= targetTo[t]; bin++) {
                int k = bin & (BINS - 1);
                // Written as a negated conjunction so a NaN slope also counts as not covered.
                if (!(low[k] <= bottom && top <= high[k])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Same corner angle computation as the outer azimuth, writing into this instance's own
         * corner and angles arrays.
         */
        private boolean azimuth(double cx, double cz, double minX, double maxX,
                                double minZ, double maxZ) {
            double lowest = Double.POSITIVE_INFINITY;
            double highest = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < 4; c++) {
                double px = (c & 1) == 0 ? minX : maxX;
                double pz = (c & 2) == 0 ? minZ : maxZ;
                double angle = Math.atan2(pz - cz, px - cx);
                if (angle < 0.0) {
                    angle += Math.PI * 2.0;
                }
                angles[c] = angle;
                lowest = Math.min(lowest, angle);
                highest = Math.max(highest, angle);
            }
            if (highest - lowest > Math.PI) {
                lowest = Double.POSITIVE_INFINITY;
                highest = Double.NEGATIVE_INFINITY;
                for (int c = 0; c < 4; c++) {
                    double angle = angles[c] < Math.PI ? angles[c] + Math.PI * 2.0 : angles[c];
                    lowest = Math.min(lowest, angle);
                    highest = Math.max(highest, angle);
                }
                if (highest - lowest >= Math.PI) {
                    return false;
                }
            }
            corner[0] = lowest + Math.PI * 2.0;
            corner[1] = highest + Math.PI * 2.0;
            return true;
        }

        private static double distance(double x, double z, double minX, double maxX,
                                       double minZ, double maxZ) {
            double dx = Math.max(0.0, Math.max(minX - x, x - maxX));
            double dz = Math.max(0.0, Math.max(minZ - z, z - maxZ));
            return Math.sqrt(dx * dx + dz * dz);
        }

        private static double farthest(double x, double z, double minX, double maxX,
                                       double minZ, double maxZ) {
            double dx = Math.max(Math.abs(minX - x), Math.abs(maxX - x));
            double dz = Math.max(Math.abs(minZ - z), Math.abs(maxZ - z));
            return Math.sqrt(dx * dx + dz * dz);
        }

        private void growOccluders() {
            if (occluders >= occDist.length) {
                int size = occDist.length * 2;
                occDist = Arrays.copyOf(occDist, size);
                occFrom = Arrays.copyOf(occFrom, size);
                occTo = Arrays.copyOf(occTo, size);
                occLow = Arrays.copyOf(occLow, size);
                occHigh = Arrays.copyOf(occHigh, size);
                occOrder = Arrays.copyOf(occOrder, size);
            }
        }

        private void growTargets() {
            if (targets >= targetFrom.length) {
                int size = targetFrom.length * 2;
                targetFrom = Arrays.copyOf(targetFrom, size);
                targetTo = Arrays.copyOf(targetTo, size);
                targetLow = Arrays.copyOf(targetLow, size);
                targetHigh = Arrays.copyOf(targetHigh, size);
                targetMesh = Arrays.copyOf(targetMesh, size);
                targetSub = Arrays.copyOf(targetSub, size);
                targetOrder = Arrays.copyOf(targetOrder, size);
            }
        }
    }
}
