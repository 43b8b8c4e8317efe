// Stand-in for Minecraft's client: the one instance, with its model manager, level, player and options.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final ModelManager modelManager = new ModelManager();
    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    private final DeltaTracker deltaTracker = new DeltaTracker();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
