/*
 * Exposes Minecraft's private font manager through a Mixin accessor, so other code can reach it
 * directly.
 */
package net.calnolor.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.FontManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftAccessor {
	@Accessor("fontManager")
	FontManager calnolor$getFontManager();
}
