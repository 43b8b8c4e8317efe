package net.calnolor.render;

import java.util.List;

import net.calnolor.CalnolorConfig;
import net.minecraft.server.packs.resources.Resource;

/**
 * Font loading helpers.
 */
public final class PrFontUtils {

    private PrFontUtils() {}

    /**
     * The font definitions the font manager loads: all of them, or, when the player turned custom
     * fonts off, only those of the game and the mods (resource-pack ones dropped).
     */
    public static List<Resource> filterCustomFontResources(List<Resource> resources) {
        if (CalnolorConfig.prCustomFonts) {
            return resources;
        }
        return resources.stream().filter(Resource::isBuiltin).toList();
    }
}
