/*
 * Drives a FeatureCatalog whose probe only records coordinates and reports nothing, and whose
 * biome map puts biome 7 at cell 0 and in a 3 by 3 patch of tile (-1, 0). The test then checks
 * where each biome gets probed.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeatureCatalogTest {
    @Test
    void biomesAreProbedAtASurroundedSurveyCellOrWhereFirstSeen() {
        List<int[]> probes = new ArrayList<>();
        FeatureCatalog catalog = new FeatureCatalog((x, z, sink) -> probes.add(new int[] {x, z}),
                (level, tx, tz, biomes) -> {
                    if (tx == -1 && tz == 0) {
                        biomes[0] = 7;
                        // Cells are indexed cz * 64 + cx; the patch covers cx 10 to 12 and cz 20
                        // to 22, while cell 0 has no biome-7 neighbours.
                        for (int cz = 20; cz <= 22; cz++) for (int cx = 10; cx <= 12; cx++) biomes[cz * 64 + cx] = 7;
                    }
                });
        // The first call for biome 7 triggers the survey, and with a probe that reports nothing it
        // yields no kinds.
        assertEquals(0, catalog.kinds(7, 999, 999).length);
        // the centre of the 3x3 patch in tile (-1, 0), not its first cell; then four more probes 64 blocks away,
        // since the probe reported no columns
        assertArrayEquals(new int[] {-4096 + 11 * 64 + 32, 21 * 64 + 32}, probes.get(0));
        // The first probe was cell (11, 21) of tile (-1, 0) at 64 blocks per cell and 4096 per
        // tile: x = -4096 + 704 + 32 = -3360, z = 1344 + 32 = 1376; this one is 64 blocks further
        // east.
        assertArrayEquals(new int[] {-4096 + 11 * 64 + 32 + 64, 21 * 64 + 32}, probes.get(1));
        assertEquals(5, probes.size());
        assertTrue(catalog.ready(7));
        assertArrayEquals(new int[] {7}, catalog.surveyedBiomes(100));
        catalog.kinds(8, 123, -456);
        // Biome 8 was never surveyed, so it is probed at the position passed to kinds.
        assertArrayEquals(new int[] {123, -456}, probes.get(5));
    }
}
