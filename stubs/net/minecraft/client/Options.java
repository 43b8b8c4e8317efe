// Stand-in for Minecraft's Options: the video options the client code reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    public final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    /** The server's view distance, 0 when none caps the option. */
    public int serverRenderDistance;

    public OptionInstance<Double> darknessEffectScale() {
        return darknessEffectScale;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }
}
