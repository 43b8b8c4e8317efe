// Stand-in for Minecraft's LevelStorageSource: a folder of saved levels; an access opens (creates) one level's folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    private LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path baseDir) {
        return new LevelStorageSource(baseDir);
    }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(Files.createDirectories(baseDir.resolve(levelId)));
    }

    public static class LevelStorageAccess implements AutoCloseable {
        LevelStorageAccess(Path levelDir) {
        }

        /**
         * Nothing is released here, while Minecraft's access holds a session lock that close
         * frees.
         */
        @Override
        public void close() throws IOException {
        }
    }
}
