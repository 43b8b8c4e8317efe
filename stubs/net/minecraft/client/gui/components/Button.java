// Stand-in for Minecraft's Button: a widget rectangle with a label and a press action; subclasses extract their
// look into a GuiGraphicsExtractor. Narration is not modelled.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Subclasses draw themselves into the extractor by calling the default sprite and label helpers.
 * The narration argument is ignored here, whereas Minecraft's Button keeps it to build its
 * narration.
 */
public abstract class Button {
    public static final CreateNarration DEFAULT_NARRATION = message -> message;

    protected final int x, y, width, height;
    private final Component message;
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
        graphics.extracted().add("button sprite at " + x + "," + y + " " + width + "x" + height);
    }

    protected void extractDefaultLabel(GuiGraphicsExtractor.TextRenderer text) {
        text.centered(message, x + width / 2, y + (height - 8) / 2);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Component message);
    }
}
