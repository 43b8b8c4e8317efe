// Stand-in for Minecraft's Interval: a closed range of density values; NaN bounds mark "not an interval".
package net.minecraft.util;

public record Interval(double min, double max) {
    public boolean isNaI() { return Double.isNaN(min) || Double.isNaN(max); }

    public Interval union(Interval other) { return new Interval(Math.min(min, other.min), Math.max(max, other.max)); }
}
