package net.calnolor.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Flatten transform for item models. Keeps only the front and back faces of a 3D item model and
 * presses them onto the z = 0.5 plane, producing a flat sprite-like rendering.
 *
 * Operates on {@link ItemQuads} directly so result quads keep the input's UV and material data,
 * and the results are split again by face direction. Results are cached per input.
 */
public final class PrFlatItem {
    /**
     * Entries stay until clearCache, so it must be cleared whenever the input quads are rebuilt.
     */
    private static final Map<ItemQuads, ItemQuads> CACHE = new ConcurrentHashMap<>();

    private PrFlatItem() {}

    public static ItemQuads flatten(ItemQuads quads) {
        // Null or empty input is returned unflattened and not cached; ConcurrentHashMap cannot
        // hold a null key.
        if (quads == null || quads.isEmpty()) {
            return quads;
        }

        // flattenDirect must not touch CACHE, since it runs inside computeIfAbsent.
        return CACHE.computeIfAbsent(quads, PrFlatItem::flattenDirect);
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static ItemQuads flattenDirect(ItemQuads original) {
        List<BakedQuad> all = original.all();
        if (all == null || all.isEmpty()) {
            return original;
        }

        List<BakedQuad> flat = new ArrayList<>(all.size());
        for (BakedQuad quad : all) {
            // Drop side faces; keep only front/back to produce a flat silhouette.
            Direction dir = quad.direction();
            // Quads with no direction are kept and flattened as well.
            if (dir != null && dir.getAxis() != Direction.Axis.Z) {
                continue;
            }

            Vector3fc corner0 = quad.position0();
            Vector3fc corner1 = quad.position1();
            Vector3fc corner2 = quad.position2();
            Vector3fc corner3 = quad.position3();

            // Depth is dropped, so front and back faces land on the same z = 0.5 plane.
            Vector3f flat0 = new Vector3f(corner0.x(), corner0.y(), 0.5f);
            Vector3f flat1 = new Vector3f(corner1.x(), corner1.y(), 0.5f);
            Vector3f flat2 = new Vector3f(corner2.x(), corner2.y(), 0.5f);
            Vector3f flat3 = new Vector3f(corner3.x(), corner3.y(), 0.5f);

            flat.add(new BakedQuad(
                    flat0, flat1, flat2, flat3,
                    quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
                    quad.direction(),
                    quad.materialInfo()
            ));
        }

        // The flattened quads are grouped by direction again, which ItemQuads needs.
        return ItemQuads.split(flat);
    }
}
