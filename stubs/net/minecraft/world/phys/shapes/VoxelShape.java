// Stand-in for Minecraft's VoxelShape: one axis-aligned box inside the unit cube, or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
    public static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private final double[] min;
    private final double[] max;

    public VoxelShape(double x0, double y0, double z0, double x1, double y1, double z1) {
        this.min = new double[] {x0, y0, z0};
        this.max = new double[] {x1, y1, z1};
    }

    public boolean isEmpty() {
        return max[0] <= min[0] || max[1] <= min[1] || max[2] <= min[2];
    }

    public double min(Direction.Axis axis) { return isEmpty() ? Double.POSITIVE_INFINITY : min[axis.ordinal()]; }

    public double max(Direction.Axis axis) { return isEmpty() ? Double.NEGATIVE_INFINITY : max[axis.ordinal()]; }
}
