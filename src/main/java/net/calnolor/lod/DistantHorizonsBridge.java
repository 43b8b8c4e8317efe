/*
 * Detects the Distant Horizons mod and reads or adjusts its settings entirely through reflection,
 * so nothing here links against it at compile time. Installation is detected once and cached, and
 * test hooks can force both the installed and the active answer. isDhActive reports whether its
 * rendering is on; clearLegacyDhOverrides resets its rendering-enabled entry and thread settings;
 * applyThreadBudget sets thread count, runtime ratio and thread priority from the core count.
 * onFarlandsChanged runs the clear and then the apply, in that order. Each reflective chain
 * catches Throwable, so a missing class or a changed config layout leaves the remaining settings
 * as they are and the method falls back to a default result.
 */
package net.calnolor.lod;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DistantHorizonsBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Calnolor/DistantHorizonsBridge");

    /**
     * Passed as the second argument wherever a two-argument setValue is available.
     */
    private static final String OVERRIDE_NAME = "Calnolor Farlands";

    /**
     * Test overrides; null means real detection or querying is used.
     */
    private static Boolean mockInstalled  = null;
    private static Boolean mockDhActive   = null;

    /**
     * Detection result kept for the rest of the process; only setMockInstalled and resetMocks
     * clear it.
     */
    private static Boolean installedCache = null;

    private DistantHorizonsBridge() {}

    /**
     * A mock value wins over the cache, and the cache is filled on first real call.
     */
    public static boolean isInstalled() {
        if (mockInstalled != null) return mockInstalled;
        if (installedCache != null) return installedCache;
        installedCache = detectInstalled();
        return installedCache;
    }

    /**
     * Three checks in turn: the running mod list, the loading-time mod list, then whether the API
     * class can be loaded. An exception or negative answer moves on to the next check, and false
     * results only when all three fail.
     */
    private static boolean detectInstalled() {
        try {
            ModList list = ModList.get();
            if (list != null && list.isLoaded("distanthorizons")) return true;
        } catch (Throwable ignored) {}
        try {

            LoadingModList loading = LoadingModList.get();
            if (loading != null && loading.getModFileById("distanthorizons") != null) return true;
        } catch (Throwable ignored) {}
        try {
            Class.forName("com.seibel.distanthorizons.api.DhApi");
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A mock active value is returned even when the mod is not installed.
     */
    public static boolean isDhActive() {
        if (mockDhActive != null) return mockDhActive;
        if (!isInstalled()) return false;
        return queryDhRenderingActive();
    }

    /**
     * First walks the public API chain configs, graphics, renderingEnabled, getValue, and returns
     * that value if it is a Boolean; any break in the chain drops to the internal-config fallback.
     */
    private static boolean queryDhRenderingActive() {

        try {
            Class<?> apiClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs    = apiClass.getField("configs").get(null);
            if (configs != null) {
                Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
                if (graphics != null) {
                    Object renderingEnabled =
                            graphics.getClass().getMethod("renderingEnabled").invoke(graphics);
                    if (renderingEnabled != null) {
                        Object val = renderingEnabled.getClass()
                                .getMethod("getValue").invoke(renderingEnabled);
                        if (val instanceof Boolean b) return b;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Fall back to reading the internal config entries
        try {
            Class<?> configClientClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Client");
            Object quickEntry = configClientClass.getField("quickEnableRendering").get(null);
            if (quickEntry != null) {
                Object quickVal = quickEntry.getClass().getMethod("get").invoke(quickEntry);
                // Only an explicit false here means off; true or a missing entry goes on to check
                // the renderer mode.
                if (quickVal instanceof Boolean b && !b) return false;
            }

            Class<?> debugClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Client$Advanced$Debugging");
            Object modeEntry = debugClass.getField("rendererMode").get(null);

            // A missing mode entry or value counts as rendering being on.
            if (modeEntry == null) return true;

            Object modeVal = modeEntry.getClass().getMethod("get").invoke(modeEntry);
            if (modeVal == null) return true;

            // Any mode other than DISABLED, compared without case, counts as on.
            return !"DISABLED".equalsIgnoreCase(modeVal.toString());
        } catch (Throwable ignored) {}

        // Reached only when the fallback itself throws.
        return false;
    }

    public static void clearLegacyDhOverrides() {

        // Any mock value, even false, lets this run, since isInstalled returns the mock but
        // mockInstalled is then non-null.
        if (!isInstalled() && mockInstalled == null) return;

        // Thread settings are reset first, so they are cleared even if the rendering entry cannot
        // be reached below.
        clearThreadBudget();

        try {
            Class<?> apiClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs    = apiClass.getField("configs").get(null);
            if (configs == null) return;

            Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
            if (graphics == null) return;

            Object renderingEnabled = graphics.getClass().getMethod("renderingEnabled").invoke(graphics);
            if (renderingEnabled == null) return;

            // Tries to set a null value tagged with the override name; only when that method does
            // not exist is clearValue used, and any other failure ends in the outer catch.
            try {
                renderingEnabled.getClass()
                        .getMethod("setValue", Object.class, String.class)
                        .invoke(renderingEnabled, null, OVERRIDE_NAME);
            } catch (NoSuchMethodException ignored2) {
                renderingEnabled.getClass().getMethod("clearValue").invoke(renderingEnabled);
            }

        } catch (Throwable ignored) {}
    }

    public static void applyThreadBudget() {

        if (!isInstalled() && mockInstalled == null) return;

        int cores = Runtime.getRuntime().availableProcessors();
        // A quarter of the cores, kept between 1 and 6: 2 cores give 1, 16 give 4, 32 give 6.
        int safeDhThreads = Math.max(1, Math.min(6, cores / 4));

        try {

            Class<?> apiClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = apiClass.getField("configs").get(null);
            if (configs != null) {
                Object multiThreading = configs.getClass().getMethod("multiThreading").invoke(configs);
                if (multiThreading != null) {

                    Object threadCount = multiThreading.getClass().getMethod("threadCount").invoke(multiThreading);
                    if (threadCount != null) {
                        try {
                            threadCount.getClass().getMethod("setValue", Object.class, String.class)
                                    .invoke(threadCount, safeDhThreads, OVERRIDE_NAME);
                        } catch (NoSuchMethodException ignored) {
                            // One-argument setValue is the fallback when the tagged form is
                            // absent.
                            threadCount.getClass().getMethod("setValue", Object.class).invoke(threadCount, safeDhThreads);
                        }
                    }

                    // The 0.7 runtime ratio is set only on machines with 8 or fewer cores.
                    if (cores <= 8) {
                        Object runtimeRatio = multiThreading.getClass().getMethod("threadRuntimeRatio").invoke(multiThreading);
                        if (runtimeRatio != null) {
                            try {
                                runtimeRatio.getClass().getMethod("setValue", Object.class, String.class).invoke(runtimeRatio, 0.7, OVERRIDE_NAME);
                            } catch (NoSuchMethodException ignored) {
                                runtimeRatio.getClass().getMethod("setValue", Object.class).invoke(runtimeRatio, 0.7);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // A separate try, so a failure in the API chain above does not skip the priority setting.
        try {
            Class<?> configMultiThreadingClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Common$MultiThreading");
            Object priorityEntry = configMultiThreadingClass.getField("threadPriority").get(null);
            if (priorityEntry != null) {
                try {
                    // Priority is NORM_PRIORITY minus 2, which is 3; if setApiValue fails for any
                    // reason, set is tried, and its failure is caught by the outer block.
                    priorityEntry.getClass().getMethod("setApiValue", Object.class).invoke(priorityEntry, Thread.NORM_PRIORITY - 2);
                } catch (Throwable t) {
                    priorityEntry.getClass().getMethod("set", Object.class).invoke(priorityEntry, Thread.NORM_PRIORITY - 2);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Undoes applyThreadBudget: count and ratio through clearValue, priority by setting its API
     * value to null, with no fallback to set.
     */
    public static void clearThreadBudget() {
        if (!isInstalled() && mockInstalled == null) return;

        try {
            Class<?> apiClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = apiClass.getField("configs").get(null);
            if (configs != null) {
                Object multiThreading = configs.getClass().getMethod("multiThreading").invoke(configs);
                if (multiThreading != null) {

                    Object threadCount = multiThreading.getClass().getMethod("threadCount").invoke(multiThreading);
                    if (threadCount != null) threadCount.getClass().getMethod("clearValue").invoke(threadCount);

                    Object runtimeRatio = multiThreading.getClass().getMethod("threadRuntimeRatio").invoke(multiThreading);
                    if (runtimeRatio != null) runtimeRatio.getClass().getMethod("clearValue").invoke(runtimeRatio);
                }
            }
        } catch (Throwable ignored) {}

        try {
            Class<?> configMultiThreadingClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Common$MultiThreading");
            Object priorityEntry = configMultiThreadingClass.getField("threadPriority").get(null);
            if (priorityEntry != null) {
                try {
                    priorityEntry.getClass().getMethod("setApiValue", Object.class).invoke(priorityEntry, (Object) null);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The flag is not read; settings are always cleared and then reapplied.
     */
    public static void onFarlandsChanged(boolean farlandsEnabled) {
        clearLegacyDhOverrides();
        applyThreadBudget();
    }

    /**
     * Only a false argument has an effect.
     */
    public static void setDhRenderingDisabledByFarlands(boolean disable) {
        if (!disable) {
            clearLegacyDhOverrides();
        }
    }

    public static boolean isFarlandsSuppressionActive() {
        return false;
    }

    /**
     * The flag is not read; the thread budget is applied either way.
     */
    public static void syncWithFarlandsState(boolean farlandsEnabled) {
        applyThreadBudget();
    }

    /**
     * Clears the cached detection so that once the mock is removed, the next call detects afresh.
     */
    public static void setMockInstalled(@Nullable Boolean installed) {
        mockInstalled = installed;
        installedCache = null;
    }

    public static void setMockDhActive(@Nullable Boolean active) {
        mockDhActive = active;
    }

    /**
     * After this, the next isInstalled call repeats real detection.
     */
    public static void resetMocks() {
        mockInstalled  = null;
        mockDhActive   = null;
        installedCache = null;
    }
}
