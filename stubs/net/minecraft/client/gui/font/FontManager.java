// Stand-in for Minecraft's FontManager: the target of FontManagerMixin.
package net.minecraft.client.gui.font;

public class FontManager {
}
