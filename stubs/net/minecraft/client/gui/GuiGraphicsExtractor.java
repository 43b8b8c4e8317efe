// Stand-in for Minecraft's GuiGraphicsExtractor: collects what the GUI draws this frame as lines of text (what,
// where, how big); nothing is rasterised.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> extracted = new ArrayList<>();

    public List<String> extracted() {
        return extracted;
    }

    public TextRenderer textRendererForWidget(Button widget, HoveredTextEffects effects) {
        return new TextRenderer(this, effects);
    }

    public enum HoveredTextEffects { NONE }

    /** Draws text centred on a point, with the given hover effects. */
    public record TextRenderer(GuiGraphicsExtractor graphics, HoveredTextEffects effects) {
        public void centered(Component text, int x, int y) {
            graphics.extracted.add("text '" + text.getString() + "' at " + x + "," + y + " " + effects);
        }
    }
}
