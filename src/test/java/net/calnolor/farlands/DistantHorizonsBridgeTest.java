/*
 * Checks the bridge to the mod with id distanthorizons without that mod present. The installed
 * check reads NeoForge's ModList or FMLLoader's loading list, and setMockInstalled and
 * setMockDhActive override what is detected. reset clears the mocks and both static mod lists
 * after each test, so no state carries over between tests.
 */
package net.calnolor.farlands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DistantHorizonsBridgeTest {

    @AfterEach
    void reset() {
        DistantHorizonsBridge.resetMocks();
        ModList.set(null);
        FMLLoader.setCurrent(null);
    }

    @Test
    void withTheModAbsentEveryCallIsANoOp() {
        // With only calnolor listed, every call returns quietly and no suppression is reported.
        ModList.set(new ModList(List.of("calnolor")));
        assertFalse(DistantHorizonsBridge.isInstalled());
        assertFalse(DistantHorizonsBridge.isDhActive());
        DistantHorizonsBridge.onFarlandsChanged(true);
        DistantHorizonsBridge.setDhRenderingDisabledByFarlands(false);
        DistantHorizonsBridge.syncWithFarlandsState(true);
        assertFalse(DistantHorizonsBridge.isFarlandsSuppressionActive());
    }

    @Test
    void detectionReadsEitherModListAndIsKeptUntilTheMocksReset() {
        // The first answer is kept: it survives removing the loader, and only resetMocks forces a
        // new lookup. Here that lookup finds nothing and caches false, so listing the mod in
        // ModList shows up only after the next reset.
        FMLLoader.setCurrent(new FMLLoader(new LoadingModList(Map.of("distanthorizons", Path.of("dh.jar")))));
        assertTrue(DistantHorizonsBridge.isInstalled());
        FMLLoader.setCurrent(null);
        assertTrue(DistantHorizonsBridge.isInstalled());
        DistantHorizonsBridge.resetMocks();
        assertFalse(DistantHorizonsBridge.isInstalled());
        ModList.set(new ModList(List.of("distanthorizons")));
        assertFalse(DistantHorizonsBridge.isInstalled());
        DistantHorizonsBridge.resetMocks();
        assertTrue(DistantHorizonsBridge.isInstalled());
    }

    @Test
    void mocksDriveTheInstalledBranches() {
        DistantHorizonsBridge.setMockInstalled(true);
        assertTrue(DistantHorizonsBridge.isInstalled());
        // Installed, but DH's config classes are missing: rendering reads as inactive, and the
        // reflective budget calls swallow their failures.
        assertFalse(DistantHorizonsBridge.isDhActive());
        DistantHorizonsBridge.onFarlandsChanged(true);
        DistantHorizonsBridge.setDhRenderingDisabledByFarlands(false);
        // The active mock outlives setMockInstalled(false): isDhActive stays true even though
        // isInstalled reads false.
        DistantHorizonsBridge.setMockDhActive(true);
        assertTrue(DistantHorizonsBridge.isDhActive());
        DistantHorizonsBridge.setMockInstalled(false);
        assertFalse(DistantHorizonsBridge.isInstalled());
        assertTrue(DistantHorizonsBridge.isDhActive());
    }
}
