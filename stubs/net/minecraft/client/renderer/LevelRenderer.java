// Stand-in for Minecraft's LevelRenderer: which sections are compiled and visible, as the host marks them.
package net.minecraft.client.renderer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Visible sections are packed keys in a concurrent set. A section counts as visible only after
 * setSectionVisible marks it, and the time argument is not read.
 */
public class LevelRenderer {
    private final Set<Long> visible = ConcurrentHashMap.newKeySet();

    private static long key(int sx, int sy, int sz) {
        return ((long) sx & 0x3FFFFF) << 42 | ((long) sz & 0x3FFFFF) << 20 | (sy & 0xFFFFF);
    }

    public void setSectionVisible(int sx, int sy, int sz, boolean shown) {
        if (shown) visible.add(key(sx, sy, sz));
        else visible.remove(key(sx, sy, sz));
    }

    public void clearSections() {
        visible.clear();
    }

    public boolean isSectionCompiledAndVisible(BlockPos pos, long now) {
        return visible.contains(key(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getY()),
                SectionPos.blockToSectionCoord(pos.getZ())));
    }
}
