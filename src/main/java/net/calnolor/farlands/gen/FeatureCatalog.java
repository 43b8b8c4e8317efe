package net.calnolor.farlands.gen;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.calnolor.farlands.Farlands;

import org.jspecify.annotations.Nullable;

/**
 * What decoration looks like in each biome, measured rather than listed. A {@link Prober} runs
 * feature generation and reports every instance it sees; this class turns those reports into
 * {@link Kind}s — how common each feature is, what it sits on, whether it needs water.
 * <p>
 * Statistics count only instances in the biome being measured. Frequency is instances over the
 * columns eligible: wet columns if the kind sits in water, dry columns if it stays dry, every
 * column otherwise.
 */
final class FeatureCatalog {

    /**
     * These values index KindStats.anchors, so they must stay 0 to 2 and contiguous for the loop
     * in finish.
     */
    static final int GROUND = 0;
    static final int SURFACE = 1;
    static final int FLOATING = 2;

    /** Kinds rarer than this per chunk are left out. */
    private static final float RARE_PER_CHUNK = 0.2f;
    /** Templates kept per kind. */
    private static final int MAX_TEMPLATES = 8;
    /** Median template height above which a kind is left out. */
    private static final int MAX_HEIGHT = 64;
    /** Largest template reach a kind may have. */
    private static final int MAX_REACH = 16;
    /** Instances counted per kind at most. */
    private static final int MIN_COLUMNS_UNUSED_GUARD = 0;
    private static final int MAX_INSTANCES = 4096;
    /** Extra probes run until the biome has at least this many columns. */
    private static final int MIN_COLUMNS = 2048;
    private static final int EXTRA_PROBES = 4;

    /** Level passed to the surveyor. */
    private static final int SURVEY_LEVEL = 6;

    /** Survey tiles run from -SURVEY_RADIUS - 1 to SURVEY_RADIUS on each axis. */
    private static final int SURVEY_RADIUS = 2;

    static final int DRY = 0;
    static final int WET = 1;
    static final int EITHER = 2;

    static final Kind[] NONE = new Kind[0];

    private final Prober prober;
    private final Surveyor surveyor;
    private final Map<Integer, Kind[]> ready = new ConcurrentHashMap<>();
    private final Map<Integer, Object> locks = new ConcurrentHashMap<>();
    private final Map<Integer, Set<PlacedFeature>> stamped = new ConcurrentHashMap<>();
    private final Map<Integer, Set<PlacedFeature>> observed = new ConcurrentHashMap<>();
    private final Map<Integer, Long> sites = new ConcurrentHashMap<>();

    /**
     * This set makes sure the missing-site message is logged once per biome.
     */
    private final Set<Integer> unsited = ConcurrentHashMap.newKeySet();

    /**
     * Survey tiles are examined nearest first, only as far as a biome asks for; {@link #surveyed}
     * counts how many of {@link #surveyOrder} are done.
     */
    private final Object surveyLock = new Object();
    private final int[][] surveyOrder = surveyOrder();
    private volatile int surveyed;

    FeatureCatalog(Prober prober, Surveyor surveyor) {
        this.prober = prober;
        this.surveyor = surveyor;
    }

    /** Every tile of the survey window, nearest first, with the Chebyshev distance of its centre in half tiles. */
    private static int[][] surveyOrder() {
        List<int[]> tiles = new ArrayList<>();
        for (int tz = -SURVEY_RADIUS - 1; tz <= SURVEY_RADIUS; tz++) {
            for (int tx = -SURVEY_RADIUS - 1; tx <= SURVEY_RADIUS; tx++) {
                // Tile t covers t to t+1, so its centre doubled is 2t+1. The four tiles around the
                // origin score 1 and the window corners score 5.
                tiles.add(new int[] {tx, tz, Math.max(Math.abs(2 * tx + 1), Math.abs(2 * tz + 1))});
            }
        }
        // Equal distances fall back to z then x, so the visiting order, and with it the site each
        // biome gets, is the same on every run.
        tiles.sort((a, b) -> a[2] != b[2]
                ? Integer.compare(a[2], b[2])
                : a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]));
        return tiles.toArray(new int[0][]);
    }

    /**
     * Where one sample of the biome stands, chosen to run generation from: a survey cell whose
     * neighbours all share the biome if there is one, otherwise the first cell seen. Integer block
     * coordinates, packed x-in-high, z-in-low; null if the survey never saw the biome.
     */
    private @Nullable Long site(int biome) {
        Long known = sites.get(biome);
        // surveyed is read without the lock for a fast path. The loop below re-checks both
        // conditions under the lock.
        if (known == null && surveyed < surveyOrder.length) {
            synchronized (surveyLock) {
                int[] biomes = new int[64 * 64];
                while (!sites.containsKey(biome) && surveyed < surveyOrder.length) {
                    surveyNext(biomes);
                }
                // Null once the whole window is surveyed without seeing the biome.
                return sites.get(biome);
            }
        }
        return known;
    }

    /** Surveys at least the given number of tiles and returns every biome id seen so far, sorted. */
    int[] surveyedBiomes(int tiles) {
        synchronized (surveyLock) {
            int[] biomes = new int[64 * 64];
            // Requests past the window stop at its 36 tiles.
            while (surveyed < Math.min(tiles, surveyOrder.length)) {
                surveyNext(biomes);
            }
        }
        return sites.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /** Whether {@link #kinds} would answer from memory. */
    boolean ready(int biome) {
        return ready.containsKey(biome);
    }

    private void surveyNext(int[] biomes) {
        int[] tile = surveyOrder[surveyed];
        // A failed survey leaves every cell at -1, so the tile yields no sites but is still
        // counted as done and is never retried.
        Arrays.fill(biomes, -1);
        try {
            surveyor.survey(SURVEY_LEVEL, tile[0], tile[1], biomes);
        } catch (RuntimeException e) {
            Farlands.LOG.debug("Distant feature survey failed", e);
        }
        // The first sample of each new biome in scan order is the fallback; a cell whose eight
        // neighbours share its biome is preferred.
        Map<Integer, Integer> edge = new HashMap<>();
        Map<Integer, Integer> inner = new HashMap<>();
        for (int cz = 0; cz < 64; cz++) {
            for (int cx = 0; cx < 64; cx++) {
                int b = biomes[cz * 64 + cx];
                // A biome already sited by a nearer tile keeps that site.
                if (b < 0 || sites.containsKey(b)) {
                    continue;
                }
                edge.putIfAbsent(b, cz * 64 + cx);
                // Border cells are skipped because surrounded reads all eight neighbours.
                if (!inner.containsKey(b) && cx > 0 && cz > 0 && cx < 63 && cz < 63
                        && surrounded(biomes, 64, cx, cz, b)) {
                    inner.put(b, cz * 64 + cx);
                }
            }
        }
        for (Map.Entry<Integer, Integer> e : edge.entrySet()) {
            int cell = inner.getOrDefault(e.getKey(), e.getValue());
            long x = tile[0] * 64L * 64L + (cell % 64) * 64L + 32L;
            long z = tile[1] * 64L * 64L + (cell / 64) * 64L + 32L;
            // x goes in the high 32 bits and z is masked so a negative z cannot set those bits.
            // The shift at 207 keeps the sign of x and the int cast at 208 keeps only z. For
            // example, tile (-1, 0) at cell 0 gives x = -4096 + 0 + 32 = -4064, the centre of that
            // 64-block cell.
            sites.put(e.getKey(), (x << 32) | (z & 0xffffffffL));
        }
        surveyed++;
    }

    private static boolean surrounded(int[] biomes, int size, int cx, int cz, int biome) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (biomes[(cz + dz) * size + cx + dx] != biome) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The interesting decoration of {@code biome}, probing at its surveyed site on first ask.
     *
     * @param siteX x to probe at if the origin survey never saw the biome
     * @param siteZ z to probe at if the origin survey never saw the biome
     */
    Kind[] kinds(int biome, int siteX, int siteZ) {
        Kind[] known = ready.get(biome);
        if (known != null) {
            return known;
        }
        // The first thread needing this biome probes; the rest wait rather than probing again.
        synchronized (locks.computeIfAbsent(biome, b -> new Object())) {
            Kind[] again = ready.get(biome);
            if (again != null) {
                return again;
            }

            BiomeStats stats = new BiomeStats();
            // Every feature the probe saw, in any biome and regardless of kind eligibility.
            Set<PlacedFeature> seenFeatures = new HashSet<>();
            try {
                // This may take surveyLock while the biome's lock is held. Code holding surveyLock
                // never takes a biome lock.
                Long site = site(biome);
                int probeX = siteX;
                int probeZ = siteZ;
                if (site != null) {
                    probeX = (int) (site >> 32);
                    probeZ = (int) (long) site;
                } else if (unsited.add(biome)) {
                    Farlands.LOG.info("Distant feature catalog: biome {} not found near the world origin, sampled where it was first seen", biome);
                }
                Sink sink = new Sink() {
                    @Override
                    public void columns(int seen, int dry, int wet) {
                        if (seen == biome) {
                            stats.columns += dry + wet;
                            stats.dry += dry;
                            stats.wet += wet;
                        }
                    }

                    @Override
                    public void instance(PlacedFeature feature, int kind, int seen, int anchor, Block soil,
                            boolean submerged, FeatureTemplate template) {
                        seenFeatures.add(feature);
                        // seenFeatures was filled above for every biome, so observed also covers
                        // neighbours' features.
                        if (seen != biome) {
                            return;
                        }
                        KindStats k = stats.kinds.computeIfAbsent(kind, key -> new KindStats(feature));
                        // The cap also bounds perChunk, at most 4096 * 256 / 64 = 16384.
                        if (k.count >= MAX_INSTANCES) {
                            return;
                        }
                        k.count++;
                        k.anchors[anchor]++;
                        if (submerged) {
                            k.submerged++;
                        }
                        if (anchor == GROUND) {
                            k.soils.add(soil);
                        }
                        if (k.templates.size() < MAX_TEMPLATES) {
                            k.templates.add(template);
                        } else {
                            // Pseudo-random replacement keeps a spread of templates once full.
                            int h = Integer.rotateLeft(k.count * 0x9e3779b9, 13);
                            // count is already incremented, so the newest instance takes a slot
                            // with a chance of about 8 in count. The multiply may overflow, and
                            // floorMod keeps the slot non-negative.
                            int slot = Math.floorMod(h, k.count);
                            if (slot < MAX_TEMPLATES) {
                                k.templates.set(slot, template);
                            }
                        }
                    }
                };
                prober.probe(probeX, probeZ, sink);
                // Extra probes 64 blocks to each side until enough of the biome's columns are seen.
                for (int extra = 0; extra < EXTRA_PROBES && stats.columns < MIN_COLUMNS; extra++) {
                    prober.probe(probeX + (extra < 2 ? (extra == 0 ? 64 : -64) : 0),
                            probeZ + (extra >= 2 ? (extra == 2 ? 64 : -64) : 0), sink);
                }
            } catch (RuntimeException e) {
                Farlands.LOG.debug("Distant feature probe failed", e);
            }
            // observed and stamped are both filled before ready, so any caller that sees the biome
            // in ready also finds them.
            observed.put(biome, Set.copyOf(seenFeatures));
            Kind[] built = finish(biome, stats);
            ready.put(biome, built);
            return built;
        }
    }

    /** Whether the feature is not stamped as a non-floating kind of this biome. */
    boolean realOnly(int biome, PlacedFeature feature, int siteX, int siteZ) {
        // Called for its side effect: it guarantees stamped has an entry for the biome.
        kinds(biome, siteX, siteZ);
        Set<PlacedFeature> s = stamped.get(biome);
        return s == null || !s.contains(feature);
    }

    /** {@link #realOnly}, further requiring the feature to be in {@code near} or seen by this biome's probe. */
    boolean observedRare(int biome, PlacedFeature feature, int siteX, int siteZ, Set<PlacedFeature> near) {
        if (!realOnly(biome, feature, siteX, siteZ)) {
            return false;
        }
        if (near.contains(feature)) {
            return true;
        }
        Set<PlacedFeature> seen = observed.get(biome);
        return seen != null && seen.contains(feature);
    }

    /** Every feature seen by the probes of the given biomes. */
    Set<PlacedFeature> observedIn(IntSet biomes) {
        Set<PlacedFeature> union = new HashSet<>();
        for (IntIterator it = biomes.iterator(); it.hasNext(); ) {
            Set<PlacedFeature> seen = observed.get(it.nextInt());
            if (seen != null) {
                union.addAll(seen);
            }
        }
        return union;
    }

    private Kind[] finish(int biome, BiomeStats biomeStats) {
        // No columns means the biome never appeared in any probe, so nothing is stamped.
        if (biomeStats.columns == 0) {
            stamped.put(biome, Set.of());
            return NONE;
        }
        List<Kind> kinds = new ArrayList<>();
        Set<PlacedFeature> stampedHere = new HashSet<>();
        for (Map.Entry<Integer, KindStats> e : biomeStats.kinds.entrySet()) {
            KindStats k = e.getValue();
            if (k.templates.isEmpty()) {
                continue;
            }
            int anchor = GROUND;
            // Ties go to the lower constant, so GROUND wins an even split.
            for (int a = SURFACE; a <= FLOATING; a++) {
                if (k.anchors[a] > k.anchors[anchor]) {
                    anchor = a;
                }
            }
            // At least 80% submerged is WET and at most 20% is DRY. With 10 instances, 8 submerged
            // gives WET, 2 gives DRY and 5 gives EITHER.
            int water = k.submerged * 5 >= k.count * 4 ? WET : k.submerged * 5 <= k.count ? DRY : EITHER;
            // Surface kinds are measured against wet columns only.
            int eligible = anchor == SURFACE || (anchor == GROUND && water == WET) ? biomeStats.wet
                    : anchor == GROUND && water == DRY ? biomeStats.dry : biomeStats.columns;
            // Instances per 16x16 chunk of eligible columns.
            float perChunk = k.count * 256f / Math.max(64, eligible);
            if (perChunk < RARE_PER_CHUNK) {
                continue;
            }
            FeatureTemplate[] templates = k.templates.toArray(new FeatureTemplate[0]);
            int painters = 0;
            for (FeatureTemplate t : templates) {
                painters += t.paints ? 1 : 0;
            }
            // Strictly more than half of the templates must paint for a ground kind to be dropped.
            if (anchor == GROUND && painters * 2 > templates.length) {
                // Ground kinds whose templates mostly paint are left out.
                continue;
            }
            int[] heights = new int[templates.length];
            int reach = 0;
            for (int i = 0; i < templates.length; i++) {
                heights[i] = templates[i].height;
                reach = Math.max(reach, templates[i].reach);
            }
            Arrays.sort(heights);
            // The median is taken at length / 2, which is the upper middle for an even count.
            if (heights[heights.length / 2] > MAX_HEIGHT || reach > MAX_REACH) {
                // Tall or wide features are left out.
                continue;
            }
            kinds.add(new Kind(e.getKey(), k.feature, anchor, Set.copyOf(k.soils), water,
                    templates, perChunk));
            if (anchor != FLOATING) {
                // Floating kinds do not count as stamped.
                stampedHere.add(k.feature);
            }
        }
        stamped.put(biome, Set.copyOf(stampedHere));
        // Broadest reach first, then by id.
        kinds.sort((x, y) -> x.reach != y.reach
                ? Integer.compare(y.reach, x.reach) : Integer.compare(x.id, y.id));
        return kinds.toArray(NONE);
    }

    interface Prober {
        /** Runs feature generation around the given block position and reports to the sink. */
        void probe(int siteX, int siteZ, Sink sink);
    }

    /** Fills {@code biomes} with a 64x64 biome sample of one survey tile. */
    interface Surveyor {
        void survey(int level, int chunkX, int chunkZ, int[] biomes);
    }

    interface Sink {
        void columns(int biome, int dry, int wet);

        void instance(PlacedFeature feature, int kind, int biome, int anchor, Block soil, boolean submerged, FeatureTemplate template);
    }

    private static final class BiomeStats {
        int columns;
        int dry;
        int wet;
        final Map<Integer, KindStats> kinds = new HashMap<>();
    }

    private static final class KindStats {
        final PlacedFeature feature;
        int count;
        final int[] anchors = new int[3];
        int submerged;
        final Set<Block> soils = new HashSet<>();
        final List<FeatureTemplate> templates = new ArrayList<>();

        KindStats(PlacedFeature feature) {
            this.feature = feature;
        }
    }

    /** One feature found in one biome. */
    static final class Kind {
        final int id;
        final PlacedFeature feature;
        final int anchor;
        final Set<Block> soils;
        final int water;
        final FeatureTemplate[] templates;
        /** Grid slot size in blocks. */
        final int spacing;
        /** Chance that a slot holds an instance. */
        final float presence;
        /** Largest reach of any template. */
        final int reach;

        Kind(int id, PlacedFeature feature, int anchor, Set<Block> soils, int water,
                FeatureTemplate[] templates, float perChunk) {
            this.id = id;
            this.feature = feature;
            this.anchor = anchor;
            this.soils = soils;
            this.water = water;
            this.templates = templates;
            int reach = 0;
            for (FeatureTemplate t : templates) {
                reach = Math.max(reach, t.reach);
            }
            this.reach = reach;
            // Slots sized so each holds about one instance; presence is the chance one does.
            this.spacing = Math.max(1, Math.min(64, (int) Math.floor(16f / (float) Math.sqrt(perChunk))));
            this.presence = Math.min(1f, perChunk * spacing * spacing / 256f);
        }
    }
}
