// Stand-in for Minecraft's Level: the weather levels, set by code.
package net.minecraft.world.level;

public class Level {
    public float rainLevel;
    public float thunderLevel;

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }
}
