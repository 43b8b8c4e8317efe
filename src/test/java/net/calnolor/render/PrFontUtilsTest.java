/*
 * Tests CalnolorConfig.prCustomFonts as the switch for PrFontUtils.filterCustomFontResources. When
 * the flag is off, the resource built with false is dropped and the other is kept. When it is on,
 * the same list object comes back.
 */
package net.calnolor.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.calnolor.CalnolorConfig;
import net.minecraft.server.packs.resources.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrFontUtilsTest {
    private final Resource vanilla = new Resource("vanilla", true);
    private final Resource pack = new Resource("file/fancy-font.zip", false);

    @AfterEach
    void restore() {
        // The flag is static and shared by every test, so this reset stops an off setting from
        // leaking into later tests.
        CalnolorConfig.prCustomFonts = true;
    }

    @Test
    void resourcePackFontsAreDroppedWhenCustomFontsAreOff() {
        CalnolorConfig.prCustomFonts = false;
        assertEquals(List.of(vanilla), PrFontUtils.filterCustomFontResources(List.of(vanilla, pack)));
    }

    @Test
    void fontListIsKeptWhenCustomFontsAreOn() {
        List<Resource> resources = List.of(vanilla, pack);
        // This checks identity, not equality: no copy is expected when nothing is filtered.
        assertSame(resources, PrFontUtils.filterCustomFontResources(resources));
    }
}
