// Stand-in for Minecraft's Screen: a type only.
package net.minecraft.client.gui.screens;

public class Screen {
}
