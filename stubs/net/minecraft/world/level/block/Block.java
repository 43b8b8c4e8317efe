// Stand-in for Minecraft's Block: a block kind with one state, registered with a numeric state id.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();

    static {
        // Registers the stand-in blocks first, so state id 0 is air.
        Blocks.bootstrap();
    }

    private final Identifier name;
    private final Properties properties;
    private final BlockState state;

    public Block(String name, Properties properties) {
        this.name = Identifier.withDefaultNamespace(name);
        this.properties = properties;
        synchronized (STATES) {
            this.state = new BlockState(this, STATES.size());
            STATES.add(state);
        }
    }

    public Identifier name() { return name; }

    public Properties properties() { return properties; }

    public BlockState defaultBlockState() { return state; }

    public static int getId(BlockState state) { return state == null ? 0 : state.id(); }

    public static BlockState stateById(int id) {
        synchronized (STATES) {
            return id >= 0 && id < STATES.size() ? STATES.get(id) : STATES.get(0);
        }
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (shape.isEmpty() || shape.min(axis) > 0 || shape.max(axis) < 1) return false;
        }
        return true;
    }

    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) return false;
        Direction.Axis axis = face.getAxis();
        boolean touches = face == Direction.UP || face == Direction.SOUTH || face == Direction.EAST
                ? shape.max(axis) >= 1 : shape.min(axis) <= 0;
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && (shape.min(other) > 0 || shape.max(other) < 1)) return false;
        }
        return touches;
    }

    @Override public String toString() { return "Block{" + name + "}"; }

    /** What a block is like: shape, collision, fluid, light, tags. */
    public static final class Properties {
        VoxelShape shape = VoxelShape.BLOCK;
        boolean collision = true;
        boolean air;
        Fluid fluid;
        int light;
        Set<TagKey<Block>> tags = Set.of();

        public Properties shape(VoxelShape shape) { this.shape = shape; return this; }
        public Properties noCollision() { this.collision = false; return this; }
        public Properties air() { this.air = true; this.collision = false; this.shape = VoxelShape.EMPTY; return this; }
        public Properties fluid(Fluid fluid) { this.fluid = fluid; this.collision = false; this.shape = VoxelShape.EMPTY; return this; }
        public Properties light(int light) { this.light = light; return this; }
        @SafeVarargs public final Properties tags(TagKey<Block>... tags) { this.tags = Set.of(tags); return this; }

        public VoxelShape shape() { return shape; }
        public boolean hasCollision() { return collision; }
        public boolean isAir() { return air; }
        public Fluid fluid() { return fluid; }
        public int light() { return light; }
        public Set<TagKey<Block>> tags() { return tags; }
    }
}
