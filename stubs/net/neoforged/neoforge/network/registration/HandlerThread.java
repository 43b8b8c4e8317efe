// Stand-in for NeoForge's HandlerThread: where a payload handler runs (the side's main thread or the network thread).
package net.neoforged.neoforge.network.registration;

public enum HandlerThread {
    MAIN,
    NETWORK
}
