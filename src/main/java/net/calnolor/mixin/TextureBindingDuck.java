/*
 * Exposes the texture location Identifier held by a RenderSetup texture binding, an inner class
 * targeted by its name string.
 */
package net.calnolor.mixin;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface TextureBindingDuck {
    @Accessor("location")
    Identifier prGetLocation();
}
