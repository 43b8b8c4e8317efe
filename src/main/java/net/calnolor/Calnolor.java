/*
 * Sets up the mod: it registers two client config specs and one server spec, routes every config
 * load and reload through onConfig, and registers the Farlands event handlers (the client ones
 * only on the client side) and the command registration. When the server is stopping, all
 * pregeneration tasks are stopped.
 */
package net.calnolor;

import net.calnolor.command.PrCommands;
import net.calnolor.farlands.FarlandsConfig;
import net.calnolor.farlands.FarlandsServerConfig;
import net.calnolor.farlands.neoforge.FarlandsEvents;
import net.calnolor.world.PrPregenTask;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start: NeoForge constructs it with the mod bus, the container and the side.
 */
@Mod(Calnolor.MOD_ID)
public final class Calnolor {
    public static final String MOD_ID = "calnolor";
    public static final Logger LOGGER = LoggerFactory.getLogger("Calnolor");

    public Calnolor(IEventBus modBus, ModContainer container, Dist dist) {
        container.registerConfig(ModConfig.Type.CLIENT, CalnolorConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, FarlandsConfig.SPEC, MOD_ID + "-farlands-client.toml");
        container.registerConfig(ModConfig.Type.SERVER, FarlandsServerConfig.SPEC);
        // Loading and reloading share one handler, so an edited file is applied the same way as at
        // start.
        modBus.addListener((ModConfigEvent.Loading event) -> onConfig(event));
        modBus.addListener((ModConfigEvent.Reloading event) -> onConfig(event));

        FarlandsEvents.registerCommon(modBus, NeoForge.EVENT_BUS);
        if (dist == Dist.CLIENT) FarlandsEvents.registerClient(modBus, NeoForge.EVENT_BUS);

        NeoForge.EVENT_BUS.addListener(PrCommands::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> PrPregenTask.stopAll());
        LOGGER.info("Calnolor constructed on {}", dist);
    }

    /** Applies a loaded file; the Farlands settings are applied after either file, as they read both. */
    private static void onConfig(ModConfigEvent event) {
        // Only the CalnolorConfig file copies its values into CalnolorConfig's fields; events for
        // the other specs skip this step.
        if (event.getConfig().getSpec() == CalnolorConfig.SPEC) {
            CalnolorConfig.apply();
        }
        // This is skipped until the Farlands client spec has loaded, so FarlandsConfig.apply never
        // reads an unloaded spec.
        if (FarlandsConfig.SPEC.isLoaded()) {
            FarlandsConfig.apply();
        }
    }
}
