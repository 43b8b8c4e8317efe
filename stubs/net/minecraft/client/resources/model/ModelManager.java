// Stand-in for Minecraft's ModelManager: the baked models of the current resources, replaced on reload. Until a
// set is given, block models are derived from the block itself (the game would
// load them from JSON): a fluid block has no quads, a block without collision is a cross of two unculled
// quads, every other block a full cube; sprites are block/<name> (block/<name>_top for the top, and
// block/<name>_still for fluids) from the blocks atlas, tint index 0 where BlockColors has a source.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class ModelManager {
    private final Map<BlockState, BlockStateModel> blockModels = new ConcurrentHashMap<>();
    private volatile BlockStateModelSet blockStateModelSet = new BlockStateModelSet(Map.of(),
            state -> blockModels.computeIfAbsent(state, this::derive));
    private final FluidStateModelSet fluidSet = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public void reload(BlockStateModelSet models) {
        blockStateModelSet = models;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidSet;
    }

    /** Drops derived models, as a resource reload does. */
    public void clear() {
        blockModels.clear();
    }

    private TextureAtlasSprite sprite(Identifier block, String suffix) {
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        TextureAtlasSprite own = atlas.getSprite(Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath() + suffix));
        return own != atlas.missingSprite() || suffix.isEmpty() ? own : sprite(block, "");
    }

    private BlockStateModel derive(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (state.getBlock() instanceof LiquidBlock)
            return new BlockStateModel.Simple(List.of(), new Material(sprite(id, "_still")));
        boolean tinted = Minecraft.getInstance().getBlockColors().getTintSource(state, 0) != null;
        ChunkSectionLayer layer = state.is(BlockTags.LEAVES) ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
        TextureAtlasSprite side = sprite(id, "");
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        if (state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) {
            BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(side, tinted ? 0 : -1, ChunkSectionLayer.CUTOUT);
            unculled.add(quad(corners(0, 0, 1, 1), null, material));
            unculled.add(quad(corners(0, 1, 1, 0), null, material));
        } else {
            for (Direction face : Direction.values()) {
                TextureAtlasSprite sprite = face == Direction.UP ? sprite(id, "_top") : face == Direction.DOWN ? sprite(id, "_bottom") : side;
                // Only the top of a tinted block is tinted.
                int tint = tinted && (face == Direction.UP || state.is(BlockTags.LEAVES)) ? 0 : -1;
                culled.put(face, List.of(quad(face(face), face, new BakedQuad.MaterialInfo(sprite, tint, layer))));
            }
        }
        return new BlockStateModel.Simple(List.of(new BlockStateModelPart(culled, unculled)), new Material(side));
    }

    /** UVs span the whole sprite: (0,1), (0,0), (1,0), (1,1) packed as two floats. */
    private static BakedQuad quad(Vector3fc[] c, @Nullable Direction face, BakedQuad.MaterialInfo material) {
        return new BakedQuad(c[0], c[1], c[2], c[3], uv(0, 1), uv(0, 0), uv(1, 0), uv(1, 1), face, material);
    }

    private static long uv(float u, float v) {
        return (long) Float.floatToIntBits(u) << 32 | Float.floatToIntBits(v) & 0xFFFFFFFFL;
    }

    /** A vertical diagonal quad from (x0, z0) to (x1, z1). */
    private static Vector3fc[] corners(float x0, float z0, float x1, float z1) {
        return new Vector3fc[] { new Vector3f(x0, 0, z0), new Vector3f(x0, 1, z0), new Vector3f(x1, 1, z1), new Vector3f(x1, 0, z1) };
    }

    private static Vector3fc[] face(Direction face) {
        return switch (face) {
            case UP -> new Vector3fc[] { new Vector3f(0, 1, 0), new Vector3f(0, 1, 1), new Vector3f(1, 1, 1), new Vector3f(1, 1, 0) };
            case DOWN -> new Vector3fc[] { new Vector3f(0, 0, 1), new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 0, 1) };
            case NORTH -> corners(1, 0, 0, 0);
            case SOUTH -> corners(0, 1, 1, 1);
            case WEST -> corners(0, 0, 0, 1);
            case EAST -> corners(1, 1, 1, 0);
        };
    }

    public class FluidStateModelSet {
        /** The fluid's legacy block as model, tinted where BlockColors has a source for that block. */
        public @Nullable FluidModel get(FluidState fluid) {
            if (fluid.isEmpty()) return null;
            BlockState block = fluid.createLegacyBlock();
            TextureAtlasSprite still = sprite(BuiltInRegistries.BLOCK.getKey(block.getBlock()), "_still");
            return new FluidModel(new Material(still), Minecraft.getInstance().getBlockColors().getTintSource(block, 0));
        }
    }
}
