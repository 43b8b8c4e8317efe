/*
 * Tests PrAnimations.kindOf, which maps a sprite id to an animation kind or null, and
 * Kind.enabled, which reads the matching config flag.
 */
package net.calnolor.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calnolor.CalnolorConfig;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrAnimationsTest {

    @AfterEach
    void restore() {
        // Restores the water flag that one test turns off.
        CalnolorConfig.prAnimWater = true;
    }

    @Test
    void spriteOfAFrozenKindIsNotTicked() {
        CalnolorConfig.prAnimWater = false;
        PrAnimations.Kind kind = PrAnimations.kindOf(Identifier.withDefaultNamespace("block/water_still"));
        // water_still maps to WATER, which reports disabled while prAnimWater is false.
        assertEquals(PrAnimations.Kind.WATER, kind);
        assertFalse(kind.enabled());
    }

    @Test
    void spritesOfNoKindOrAnEnabledKindTick() {
        // sea_lantern maps to no kind, and soul_fire_0's kind is enabled under default config.
        assertNull(PrAnimations.kindOf(Identifier.withDefaultNamespace("block/sea_lantern")));
        assertTrue(PrAnimations.kindOf(Identifier.withDefaultNamespace("block/soul_fire_0")).enabled());
    }
}
