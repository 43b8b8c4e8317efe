// Stand-in for FML's ModList: the ids of the mods the loader loaded. Null from get() until the host sets one.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static volatile ModList current;

    private final Set<String> modIds;

    public ModList(Collection<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static ModList get() {
        return current;
    }

    public static void set(ModList list) {
        current = list;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
