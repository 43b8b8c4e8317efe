/*
 * Exposes a RenderType's private setup state and name through Mixin accessors, so other code can
 * inspect how a render type is configured.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Accessor("state")
    RenderSetup prGetState();

    @Accessor("name")
    String prGetName();
}
