// Stand-in for FML's LoadingModList: the mod files found at loading time, by mod id.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Map;

public final class LoadingModList {
    private final Map<String, Path> filesById;

    public LoadingModList(Map<String, Path> filesById) {
        this.filesById = Map.copyOf(filesById);
    }

    /** The file holding the mod, or null when no file declares it. */
    public Path getModFileById(String modId) {
        return filesById.get(modId);
    }
}
