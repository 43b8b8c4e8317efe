package net.calnolor.farlands;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports whether Distant Horizons is installed and rendering, and adjusts
 * DH's threading config so it does not compete with Farlands for CPU.
 *
 * <p>All access to DH goes through reflection; this mod has no compile-time
 * dependency on Distant Horizons. Every DH call is best-effort and failures
 * are swallowed.
 */
public final class DistantHorizonsBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Calnolor/DistantHorizonsBridge");

    /** Test-only override: forces {@link #isInstalled()} regardless of real DH state. */
    private static Boolean mockInstalled = null;
    /** Test-only override: forces {@link #isDhActive()} regardless of real DH state. */
    private static Boolean mockDhActive = null;
    /** Cached value of {@link #isInstalled()} — saves repeated ModList lookups. */
    private static Boolean installedCache = null;

    private DistantHorizonsBridge() {}

    /**
     * The mock wins over the cache. The first detected answer is kept for the rest of the run, and
     * only setMockInstalled and resetMocks clear it.
     */
    public static boolean isInstalled() {
        if (mockInstalled != null) return mockInstalled;
        if (installedCache != null) return installedCache;
        installedCache = detectInstalled();
        return installedCache;
    }

    /**
     * Three probes run in order: the loaded mod list, the loading-time mod list, then class
     * presence. Each failure is swallowed, so this returns false only when all three fail.
     */
    private static boolean detectInstalled() {
        try {
            ModList list = ModList.get();
            if (list != null && list.isLoaded("distanthorizons")) return true;
        } catch (Throwable ignored) {}
        try {
            LoadingModList loading = FMLLoader.getCurrent().getLoadingModList();
            if (loading != null && loading.getModFileById("distanthorizons") != null) return true;
        } catch (Throwable ignored) {}
        // Last-resort class-present probe.
        try {
            Class.forName("com.seibel.distanthorizons.api.DhApi");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isDhActive() {
        if (mockDhActive != null) return mockDhActive;
        // When DH is not installed, this answers false without touching any DH class.
        if (!isInstalled()) return false;
        return queryDhRenderingActive();
    }

    /**
     * Tries {@code DhApi.Delayed.configs.graphics().renderingEnabled().getValue()},
     * falling back to the older {@code Config.Client#quickEnableRendering} /
     * {@code rendererMode} reads if the API path isn't present.
     */
    private static boolean queryDhRenderingActive() {
        // A null anywhere on this chain, or a non-Boolean value, falls through to the older path
        // instead of returning.
        try {
            Class<?> delayedClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayedClass.getField("configs").get(null);
            if (configs != null) {
                Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
                if (graphics != null) {
                    Object renderingEnabled = graphics.getClass().getMethod("renderingEnabled").invoke(graphics);
                    if (renderingEnabled != null) {
                        Object val = renderingEnabled.getClass().getMethod("getValue").invoke(renderingEnabled);
                        if (val instanceof Boolean b) return b;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the older-DH fallback below.
        }
        // quickEnableRendering set to false means inactive. A missing rendererMode entry counts as
        // active, and a mode named DISABLED (any case) as inactive. Any reflection failure on this
        // path means inactive.
        try {
            Class<?> configClientClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Client");
            Object quickEntry = configClientClass.getField("quickEnableRendering").get(null);
            if (quickEntry != null) {
                Object quickVal = quickEntry.getClass().getMethod("get").invoke(quickEntry);
                if (quickVal instanceof Boolean b && !b) return false;
            }
            Class<?> debugClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Client$Advanced$Debugging");
            Object modeEntry = debugClass.getField("rendererMode").get(null);
            if (modeEntry == null) return true;
            Object modeVal = modeEntry.getClass().getMethod("get").invoke(modeEntry);
            if (modeVal != null && "DISABLED".equalsIgnoreCase(modeVal.toString())) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clears the thread budget and any {@code renderingEnabled} override this
     * mod may have set on DH's config.
     */
    public static void clearLegacyDhOverrides() {
        // Any mock value, even false, lets this run. Without a mock, it runs only when DH is
        // detected.
        if (!isInstalled() && mockInstalled == null) return;

        // Clear all threading/workers budgets so DH recalculates them itself.
        clearThreadBudget();

        try {
            Class<?> delayedClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayedClass.getField("configs").get(null);
            if (configs != null) {
                Object graphics = configs.getClass().getMethod("graphics").invoke(configs);
                if (graphics != null) {
                    Object renderingEnabled = graphics.getClass().getMethod("renderingEnabled").invoke(graphics);
                    if (renderingEnabled != null) {
                        // Reset the override to "no value"; fall back to clearValue() when
                        // setValue(value, message) isn't available.
                        try {
                            // Only a missing two-argument setValue falls back to clearValue. Any
                            // other failure lands in the outer catch.
                            renderingEnabled.getClass().getMethod("setValue", Object.class, String.class)
                                .invoke(renderingEnabled, null, "Calnolor Farlands");
                        } catch (NoSuchMethodException e) {
                            renderingEnabled.getClass().getMethod("clearValue").invoke(renderingEnabled);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Limits DH's worker threads so DH and Farlands don't compete for the
     * same CPU. Only DH's own threading settings are touched.
     */
    public static void applyThreadBudget() {
        if (!isInstalled() && mockInstalled == null) return;

        // DH threads are cores / 4, kept within 1 to 6. For example, 4 cores give 1, 16 give 4,
        // and 32 give 6.
        int cores = Runtime.getRuntime().availableProcessors();
        // Conservative limit: max 6 threads, min 1.
        int safeDhThreads = Math.max(1, Math.min(6, cores / 4));

        try {
            Class<?> delayedClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayedClass.getField("configs").get(null);
            if (configs != null) {
                Object multiThreading = configs.getClass().getMethod("multiThreading").invoke(configs);
                if (multiThreading != null) {
                    // 1. DH's worker thread count.
                    Object threadCount = multiThreading.getClass().getMethod("threadCount").invoke(multiThreading);
                    if (threadCount != null) {
                        try {
                            // The two-argument setValue is tried first, and the one-argument form
                            // only if it is missing. The count is passed as a boxed Integer.
                            threadCount.getClass().getMethod("setValue", Object.class, String.class)
                                .invoke(threadCount, safeDhThreads, "Calnolor Farlands");
                        } catch (NoSuchMethodException e) {
                            threadCount.getClass().getMethod("setValue", Object.class)
                                .invoke(threadCount, safeDhThreads);
                        }
                    }

                    // 2. Runtime ratio clamp on machines with 8 or fewer cores.
                    if (cores <= 8) {
                        // The 0.7 ratio is boxed as a Double and applied only at 8 cores or fewer.
                        Object runtimeRatio = multiThreading.getClass().getMethod("threadRuntimeRatio").invoke(multiThreading);
                        if (runtimeRatio != null) {
                            try {
                                runtimeRatio.getClass().getMethod("setValue", Object.class, String.class)
                                    .invoke(runtimeRatio, 0.7, "Calnolor Farlands");
                            } catch (NoSuchMethodException e) {
                                runtimeRatio.getClass().getMethod("setValue", Object.class)
                                    .invoke(runtimeRatio, 0.7);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 3. Set DH's thread priority to 3.
        try {
            // This has its own try, so the priority is set even when the API path above failed.
            // Any failure of setApiValue, not just a missing method, falls back to set.
            Class<?> configMtClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Common$MultiThreading");
            Object priorityEntry = configMtClass.getField("threadPriority").get(null);
            if (priorityEntry != null) {
                try {
                    priorityEntry.getClass().getMethod("setApiValue", Object.class)
                        .invoke(priorityEntry, 3);
                } catch (Throwable t) {
                    priorityEntry.getClass().getMethod("set", Object.class)
                        .invoke(priorityEntry, 3);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clears the runtime overrides we put on DH threads, allowing DH to manage
     * and distribute its own work freely.
     */
    public static void clearThreadBudget() {
        if (!isInstalled() && mockInstalled == null) return;

        // clearValue has no fallback here. If clearing threadCount throws, threadRuntimeRatio is
        // left as is.
        try {
            Class<?> delayedClass = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayedClass.getField("configs").get(null);
            if (configs != null) {
                Object multiThreading = configs.getClass().getMethod("multiThreading").invoke(configs);
                if (multiThreading != null) {
                    // 1. Clear threadCount
                    Object threadCount = multiThreading.getClass().getMethod("threadCount").invoke(multiThreading);
                    if (threadCount != null) {
                        threadCount.getClass().getMethod("clearValue").invoke(threadCount);
                    }

                    // 2. Clear threadRuntimeRatio
                    Object runtimeRatio = multiThreading.getClass().getMethod("threadRuntimeRatio").invoke(multiThreading);
                    if (runtimeRatio != null) {
                        runtimeRatio.getClass().getMethod("clearValue").invoke(runtimeRatio);
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 3. Clear any custom apiOverrideValue on threadPriority
        try {
            Class<?> configMtClass = Class.forName("com.seibel.distanthorizons.core.config.Config$Common$MultiThreading");
            Object priorityEntry = configMtClass.getField("threadPriority").get(null);
            if (priorityEntry != null) {
                try {
                    // The cast passes one null argument. A bare null would be taken as the varargs
                    // array, meaning no arguments.
                    priorityEntry.getClass().getMethod("setApiValue", Object.class)
                        .invoke(priorityEntry, (Object) null);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clears any DH overrides and reapplies the thread budget; the Farlands
     * state itself does not change what is done.
     */
    public static void onFarlandsChanged(boolean farlandsEnabled) {
        // Remove any overrides left by previous versions
        clearLegacyDhOverrides();

        // Adjust threading/workers budgets
        applyThreadBudget();
    }

    /**
     * Never disables DH rendering; when suppression is turned off, any DH
     * overrides are cleared.
     */
    public static void setDhRenderingDisabledByFarlands(boolean disable) {
        // A true argument does nothing.
        if (!disable) {
            clearLegacyDhOverrides();
        }
    }

    /**
     * Reapplies the thread budget; DH rendering is left alone regardless of
     * the Farlands state.
     */
    public static void syncWithFarlandsState(boolean farlandsEnabled) {
        applyThreadBudget();
    }

    // --- Test-only injection hooks ----------------------------------------

    public static void setMockInstalled(@Nullable Boolean installed) {
        mockInstalled = installed;
        // Dropping the cache makes isInstalled detect again once the mock is removed.
        installedCache = null;
    }

    public static void setMockDhActive(@Nullable Boolean active) {
        mockDhActive = active;
    }

    public static void resetMocks() {
        mockInstalled = null;
        mockDhActive = null;
        installedCache = null;
    }

    /**
     * Always {@code false}: nothing here suppresses DH rendering.
     */
    public static boolean isFarlandsSuppressionActive() {
        return false;
    }
}
