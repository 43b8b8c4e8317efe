/*
 * Exposes the screen an options sub-screen was opened from, so code outside the class can read the
 * private lastScreen field.
 */
package net.calnolor.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {
    @Accessor("lastScreen")
    Screen prGetLastScreen();
}
