// Stand-in for NeoForge's PrepareRenderBuffersEvent: posted once per frame before the level is drawn, with
// the frame's extracted level state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class PrepareRenderBuffersEvent extends Event {
    private final LevelRenderState state;

    public PrepareRenderBuffersEvent(LevelRenderState state) {
        this.state = state;
    }

    public LevelRenderState getLevelRenderState() {
        return state;
    }
}
