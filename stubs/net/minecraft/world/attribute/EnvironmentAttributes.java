// Stand-in for Minecraft's EnvironmentAttributes: the environment values the code reads (distances in blocks).
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = new EnvironmentAttribute<>("fog_end_distance", 1024.0F);

    private EnvironmentAttributes() {
    }
}
