/*
 * Exposes the private texture map of a RenderSetup, keyed by String, with the value type left as a
 * wildcard.
 */
package net.calnolor.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {
    @Accessor("textures")
    Map<String, ?> prGetTextures();
}
