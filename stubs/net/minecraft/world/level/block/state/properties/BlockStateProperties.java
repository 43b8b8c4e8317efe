// Stand-in for Minecraft's BlockStateProperties: the block-state properties the code reads.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    /**
     * Plain Property here; Minecraft declares SNOWY as a BooleanProperty.
     */
    public static final Property<Boolean> SNOWY = new Property<>("snowy");
    public static final Property<Boolean> HANGING = new Property<>("hanging");
    public static final Property<Half> HALF = new Property<>("half");
    public static final Property<SlabType> SLAB_TYPE = new Property<>("type");
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half");
    public static final Property<AttachFace> ATTACH_FACE = new Property<>("face");

    private BlockStateProperties() {}
}
