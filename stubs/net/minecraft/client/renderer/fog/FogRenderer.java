// Stand-in for Minecraft's FogRenderer: the size of the fog uniform block (vec4 colour and six floats, std140).
package net.minecraft.client.renderer.fog;

public final class FogRenderer {
    public static final int FOG_UBO_SIZE = 48;

    private FogRenderer() {
    }
}
