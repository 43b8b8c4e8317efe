/*
 * Tests PrFlatItem.flatten, which keeps a model's front, back and unculled quads pressed onto the
 * middle plane and caches the result per model until clearCache is called.
 */
package net.calnolor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class PrFlatItemTest {

    /**
     * Builds a unit square lying in plane z with packed UV values 1 to 4 and the given face; a
     * null face gives an unculled quad.
     */
    private static BakedQuad quad(Direction face, float z) {
        return new BakedQuad(new Vector3f(0, 0, z), new Vector3f(1, 0, z), new Vector3f(1, 1, z),
                new Vector3f(0, 1, z), 1, 2, 3, 4, face, new BakedQuad.MaterialInfo(0));
    }

    @Test
    void keepsFrontAndBackPressedOntoTheMiddlePlaneCachedUntilCleared() {
        // Five quads: side faces UP and EAST at z 1, SOUTH at 0.5625 and NORTH at 0.4375 (each
        // 1/16 off the centre), and an unculled quad at z 0.8.
        ItemQuads model = ItemQuads.split(List.of(quad(Direction.UP, 1), quad(Direction.SOUTH, 0.5625F),
                quad(Direction.EAST, 1), quad(Direction.NORTH, 0.4375F), quad(null, 0.8F)));

        ItemQuads flat = PrFlatItem.flatten(model);
        // Three remain, in the order null, NORTH, SOUTH; the UP and EAST quads are dropped.
        assertEquals(3, flat.all().size());
        assertNull(flat.all().get(0).direction());
        assertEquals(Direction.NORTH, flat.all().get(1).direction());
        assertEquals(Direction.SOUTH, flat.all().get(2).direction());
        for (BakedQuad q : flat.all()) {
            // Every kept quad's third vertex now lies at z 0.5 whatever z it started at, and its
            // second packed UV keeps the value 3 set by quad.
            assertEquals(new Vector3f(1, 1, 0.5F), q.position2());
            assertEquals(3, q.packedUV2());
        }

        // Flattening the same model again returns the cached object itself.
        assertSame(flat, PrFlatItem.flatten(model));
        PrFlatItem.clearCache();
        ItemQuads again = PrFlatItem.flatten(model);
        assertNotSame(flat, again);
        // After clearCache a new object is built, equal in content to the first.
        assertEquals(flat, again);
    }
}
