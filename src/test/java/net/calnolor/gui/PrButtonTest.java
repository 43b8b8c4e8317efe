/*
 * Checks that PrButton, drawn through the recording GuiGraphicsExtractor with the mouse at 60,50
 * inside its bounds, yields exactly a sprite and a label with no hover output.
 */
package net.calnolor.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class PrButtonTest {

    @Test
    void drawsTheDefaultSpriteTwentyHighAndItsLabelWithoutHoverEffects() {
        PrButton button = new PrButton(3, 10, 40, 100, Component.literal("Done"), b -> {});
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        button.extractContents(graphics, 60, 50, 0.0F);
        // The label's x of 60 is the button's centre, 10 + 100 / 2.
        assertEquals(List.of("button sprite at 10,40 100x20", "text 'Done' at 60,46 NONE"), graphics.extracted());
    }
}
