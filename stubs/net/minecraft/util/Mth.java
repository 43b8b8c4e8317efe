// Stand-in for Minecraft's Mth: small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(float value) { return (int) Math.floor(value); }

    public static int floor(double value) { return (int) Math.floor(value); }

    public static float lerp(float delta, float from, float to) { return from + delta * (to - from); }

    public static double lerp(double delta, double from, double to) { return from + delta * (to - from); }

    /** Trilinear interpolation; vXYZ names the corner by its x, y and z bit. */
    public static float lerp3(float dx, float dy, float dz, float v000, float v100, float v010, float v110,
            float v001, float v101, float v011, float v111) {
        float low = lerp(dy, lerp(dx, v000, v100), lerp(dx, v010, v110));
        float high = lerp(dy, lerp(dx, v001, v101), lerp(dx, v011, v111));
        return lerp(dz, low, high);
    }
}
