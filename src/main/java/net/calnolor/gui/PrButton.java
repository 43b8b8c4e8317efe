package net.calnolor.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A push button that owns its own {@code extractContents}, drawing the default sprite and label.
 */
final class PrButton extends Button implements PrOptionControl {
    final int id;
    private String customTooltipKey;

    PrButton(int id, int x, int y, int width, Component label, Button.OnPress onPress) {
        // Height is fixed at 20 whatever the width.
        super(x, y, width, 20, label, onPress, DEFAULT_NARRATION);
        this.id = id;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Default sprite and label, without hovered text effects.
        this.extractDefaultSprite(graphics);
        // The label is drawn with no hover text effects, so hovering does not change how it looks.
        this.extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    void setTooltipKey(String key) {
        this.customTooltipKey = key;
    }

    @Override
    public String tooltipKey() {
        // Null until setTooltipKey is called.
        return this.customTooltipKey;
    }

    /**
     * Does nothing, because the label is set once at construction.
     */
    @Override
    public void refresh() {
    }
}
