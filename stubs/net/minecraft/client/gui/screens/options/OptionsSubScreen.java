// Stand-in for Minecraft's OptionsSubScreen: the target of OptionsSubScreenAccessor.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;

public class OptionsSubScreen extends Screen {
}
