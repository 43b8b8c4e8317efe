package net.calnolor.render;

import net.calnolor.CalnolorConfig;

/**
 * Render switches the mixins ask before running a vanilla render step.
 */
public final class PrRenderHooks {

    private PrRenderHooks() {}

    /** True when the player turned rain off: no rain is extracted, drawn or ticked. */
    public static boolean isRainOff() {
        return !CalnolorConfig.prRain;
    }
}
