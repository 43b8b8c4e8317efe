/*
 * Pins LodMath's detail-level choice with hysteresis, the spiral order of a disc, and the fog
 * ranges.
 */
package net.calnolor.lod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LodMathTest {

    @Test
    void levelsKeepTheCurrentLevelWithinTheHysteresisBand() {
        // At distance 270 a current level of 0 is kept, while with no current level (-1) level 1
        // is chosen; the current level decides inside the band.
        assertEquals(0, LodMath.levelFor(270, 0));
        assertEquals(1, LodMath.levelFor(270, -1));
        assertEquals(2, LodMath.levelFor(500, 2));
        // A third argument of 2.0 changes the result, so distance 600 maps to level 1.
        assertEquals(1, LodMath.levelFor(600, -1, 2.0F));
    }

    @Test
    void spiralListsTheDiscNearestFirst() {
        // Radius 1 gives x,z pairs: the centre, then (-1,0), (0,-1), (0,1), (1,0); the corners are
        // outside the disc.
        assertArrayEquals(new int[]{0, 0, -1, 0, 0, -1, 0, 1, 1, 0}, LodMath.spiral(1));
        assertThrows(IllegalArgumentException.class, () -> LodMath.spiral(LodMath.MAX_SPIRAL_RADIUS + 1));
    }

    @Test
    void fogEndsAtTheLodRadiusAndIsPulledInToTheHorizon() {
        assertArrayEquals(new float[]{512, 1024}, LodMath.fogRange(1024, 0.5F, false));
        // 870.4 is 0.85 of the 1024 end.
        assertArrayEquals(new float[]{870.4F, 1024}, LodMath.farlandsFogRange(176, 1024, 1));
        // Clamping to a horizon of 400 ends the fog at 400 and starts it at 300.
        assertArrayEquals(new float[]{300, 400}, LodMath.clampFogToHorizon(new float[]{512, 1024}, 400));
    }
}
