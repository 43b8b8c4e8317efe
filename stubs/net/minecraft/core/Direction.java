// Stand-in for Minecraft's Direction: the six faces and the three axes.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public Axis getAxis() {
        return switch (this) {
            case DOWN, UP -> Axis.Y;
            case NORTH, SOUTH -> Axis.Z;
            case WEST, EAST -> Axis.X;
        };
    }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override
        public java.util.Iterator<Direction> iterator() {
            // Yields north, south, west, east; Minecraft iterates north, east, south, west.
            return java.util.Arrays.stream(Direction.values()).filter(d -> d.getAxis() != Axis.Y).iterator();
        }
    }
}
