/*
 * Swaps the resource list passed to the font manager's loadResourceStack for the list returned by
 * PrFontUtils.filterCustomFontResources, before the method body reads it.
 */
package net.calnolor.mixin;

import java.util.List;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.server.packs.resources.Resource;
import net.calnolor.render.PrFontUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(FontManager.class)
abstract class FontManagerMixin {
    /**
     * argsOnly limits the match to the method's parameters, so only the incoming List<Resource>
     * argument is replaced.
     */
    @ModifyVariable(method = "loadResourceStack", at = @At("HEAD"), argsOnly = true)
    private static List<Resource> calnolor$filterCustomFontResources(List<Resource> resources) {
        return PrFontUtils.filterCustomFontResources(resources);
    }
}
