package net.calnolor.farlands.client.iris;

import net.calnolor.farlands.FarlandsSettings;

import org.joml.Matrix4f;

/**
 * Shared state between Farlands' tile renderer and its Iris integration.
 * <p>
 * The Iris path is only active when Distant Horizons is not installed.
 */
public final class IrisState {
    /** Whether Distant Horizons is on the classpath. */
    private static final boolean DH_MOD_PRESENT = IrisState.class.getClassLoader()
            .getResource("com/seibel/distanthorizons/api/DhApi.class") != null;

    /** False when DH is installed or Farlands is disabled. */
    public static boolean active() { return !DH_MOD_PRESENT && FarlandsSettings.enabled; }

    /**
     * Written and read from different threads; volatile makes each write visible without locking.
     */
    public static volatile boolean enabled;

    /** Near and far clip planes used for the Farlands terrain. */
    public static volatile float near = 16f, far = 4096f;

    public static volatile int renderBlocks = 2048;

    /** Depth texture handles. */
    public static volatile int depthTex, depthTexNoTranslucent;

    /**
     * Volatile covers only replacing the reference: assign a new matrix rather than changing the
     * shared one in place.
     */
    public static volatile Matrix4f projection = new Matrix4f();

    /**
     * Static holder only; never instantiated.
     */
    private IrisState() {
    }
}
