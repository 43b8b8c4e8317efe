// Stand-in for Minecraft's Options: the video options the lightmap reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);

    public OptionInstance<Double> darknessEffectScale() {
        return darknessEffectScale;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }
}
