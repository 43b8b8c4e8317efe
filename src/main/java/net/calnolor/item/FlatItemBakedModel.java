/*
 * Wraps an item model so that every quad it hands out is pressed onto the single plane Z = 0.5,
 * keeping only quads that face along the Z axis. Wrappers are shared through a static map keyed
 * weakly by the source model, so repeated calls to of with the same source return the same wrapper
 * until clearCache runs or the source is collected. Each wrapper computes a flattened quad list
 * once per side (and per render type in the extended overload) from the wrapped model, then reuses
 * it. Render passes are wrapped the same way, and overrides are emptied so the wrapper itself is
 * what renders.
 */
package net.calnolor.item;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class FlatItemBakedModel extends BakedModelWrapper<BakedModel> {
    /**
     * Guava weak keys compare by identity, and an entry disappears once its source model is
     * unreachable elsewhere.
     */
    private static final Map<BakedModel, FlatItemBakedModel> CACHE = new MapMaker()
            .weakKeys()
            .makeMap();

    // Raw bits of the Z coordinate every flattened vertex is moved to
    private static final int RAW_MID_Z = Float.floatToRawIntBits(0.5f);

    private record StdKey(@Nullable Direction side) {}
    private record ExtKey(@Nullable Direction side, @Nullable RenderType renderType) {}

    /**
     * The key holds only the side, so the list built on the first call for a side is returned for
     * every later block state and random source.
     */
    private final Map<StdKey, List<BakedQuad>> standardQuadCache = new ConcurrentHashMap<>();
    private final Map<ExtKey, List<BakedQuad>> extendedQuadCache = new ConcurrentHashMap<>();

    /**
     * A null source gives null, and an existing wrapper is returned unchanged so wrapping never
     * nests.
     */
    public static BakedModel of(BakedModel original) {
        if (original == null) return null;
        if (original instanceof FlatItemBakedModel) return original;
        return CACHE.computeIfAbsent(original, FlatItemBakedModel::new);
    }

    /**
     * Only the shared map is emptied; wrappers already handed out keep their own quad caches.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    public FlatItemBakedModel(BakedModel originalModel) {
        super(originalModel);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {

        // Sides on the X or Y axis yield nothing; a null side and the two Z-facing sides go
        // through.
        if (side != null && side.getAxis() != Direction.Axis.Z) return Collections.emptyList();

        return standardQuadCache.computeIfAbsent(new StdKey(side), k ->
                flattenQuadList(super.getQuads(state, side, rand))
        );
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData extraData, @Nullable RenderType renderType) {

        if (side != null && side.getAxis() != Direction.Axis.Z) return Collections.emptyList();

        return extendedQuadCache.computeIfAbsent(new ExtKey(side, renderType), k ->
                flattenQuadList(super.getQuads(state, side, rand, extraData, renderType))
        );
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {

        // The wrapped model's transform is still pushed onto the pose stack, but this wrapper is
        // returned so the flattened quads are what gets drawn.
        super.applyTransform(transformType, poseStack, applyLeftHandTransform);
        return this;
    }

    @Override
    public List<BakedModel> getRenderPasses(ItemStack itemStack, boolean fabulous) {
        List<BakedModel> passes = super.getRenderPasses(itemStack, fabulous);
        // With zero or one pass, the whole item renders as this wrapper; with several, each pass
        // is wrapped through of, which reuses cached wrappers.
        if (passes.size() <= 1) {
            return List.of(this);
        }
        List<BakedModel> wrapped = new ArrayList<>(passes.size());
        for (BakedModel pass : passes) {
            wrapped.add(of(pass));
        }
        return wrapped;
    }

    @Override
    public ItemOverrides getOverrides() {
        // No overrides, so override resolution cannot swap in an unflattened model.
        return ItemOverrides.EMPTY;
    }

    private static List<BakedQuad> flattenQuadList(List<BakedQuad> quads) {
        // Results are either the shared empty list or an unmodifiable copy.
        if (quads == null || quads.isEmpty()) {
            return Collections.emptyList();
        }
        List<BakedQuad> flat = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            Direction dir = quad.getDirection();

            if (dir != null && dir.getAxis() != Direction.Axis.Z) {
                continue;
            }

            // Without a direction, drop quads whose packed normal has no Z component
            if (dir == null) {
                int[] vertices = quad.getVertices();
                if (vertices.length >= 8) {
                    // The eighth int is the first vertex's packed normal, with the Z byte in bits
                    // 16 to 23; for example 0x00400000 gives nz = 0x40, so the quad is kept. Quads
                    // with fewer than eight ints skip this check and are kept.
                    int normal = vertices[7];
                    byte nz = (byte) ((normal >> 16) & 0xFF);
                    if (nz == 0) continue;
                }
            }

            flat.add(flattenQuad(quad));
        }
        return flat.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(flat);
    }

    private static BakedQuad flattenQuad(BakedQuad quad) {
        int[] original = quad.getVertices();
        // Cloned so the wrapped model's own quad data is left untouched.
        int[] flattened = original.clone();

        // 8 ints per vertex; index 2 is the Z position
        for (int v = 0; v < 4; v++) {
            // Only Z is overwritten; X, Y, colour, UV and normal stay as they were.
            flattened[v * 8 + 2] = RAW_MID_Z;
        }
        // Tint, face, sprite, shading and ambient-occlusion flags are copied from the source quad.
        return new BakedQuad(flattened, quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
    }
}
