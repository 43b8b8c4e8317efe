// Stand-in for Minecraft's FogData: the fog distances and colour of a frame.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
    public Vector4f color = new Vector4f(0.75f, 0.85f, 1.0f, 1.0f);
}
