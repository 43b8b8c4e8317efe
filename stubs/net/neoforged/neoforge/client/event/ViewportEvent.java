// Stand-in for NeoForge's ViewportEvent: the fog of a frame, which listeners may change in place.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * NeoForge's ViewportEvent also carries the game renderer, camera and partial tick; this stub has
 * none.
 */
public abstract class ViewportEvent extends Event {
    public static class RenderFog extends ViewportEvent {
        private final FogData fog;
        private final FogType type;
        private final @Nullable FogEnvironment environment;

        public RenderFog(FogData fog, FogType type, @Nullable FogEnvironment environment) {
            this.fog = fog;
            this.type = type;
            this.environment = environment;
        }

        public FogData getFogData() {
            return fog;
        }

        public FogType getType() {
            return type;
        }

        public @Nullable FogEnvironment getEnvironment() {
            return environment;
        }
    }
}
