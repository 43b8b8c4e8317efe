// Stand-in for NeoForge's RenderLevelStageEvent: posted at stages of drawing the level, with the render pass
// of that stage.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    private final RenderPass pass;

    protected RenderLevelStageEvent(RenderPass pass) {
        this.pass = pass;
    }

    public RenderPass getRenderPass() {
        return pass;
    }

    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(RenderPass pass) {
            super(pass);
        }
    }

    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(RenderPass pass) {
            super(pass);
        }
    }
}
