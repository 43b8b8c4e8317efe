/*
 * connects the loader-neutral mod code to neoforge's two event buses. each register method first
 * fills static LoaderHooks fields with lambdas over neoforge networking and registry calls, so
 * those hooks stay unset until that method has run. it then adds listeners: registration events
 * (pipelines, sprite source, payload types, atlas stitch) go on the first bus, and per-tick,
 * chunk, render-stage, fog, login and server-stop events go on the second. client events are
 * forwarded to the FarlandsClient instance, and server events to WorldgenExport and BiomeService.
 */
package net.calnolor.farlands.neoforge;

import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourcesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;
import net.calnolor.farlands.LoaderHooks;
import net.calnolor.farlands.client.FarlandsClient;
import net.calnolor.farlands.client.FarlandsPipelines;
import net.calnolor.farlands.client.RemoteBiomes;
import net.calnolor.farlands.client.RemoteWorldgen;
import net.calnolor.farlands.net.BiomeGridPayload;
import net.calnolor.farlands.net.BiomeRequestPayload;
import net.calnolor.farlands.net.BiomeService;
import net.calnolor.farlands.net.LimitsPayload;
import net.calnolor.farlands.net.WorldgenExport;
import net.calnolor.farlands.net.WorldgenPayload;

/** neoforge-bus wiring: pipeline, atlas, sprite source, tick, chunk, render and fog
 * events on the client; loader hooks, payloads, login and server stop in common. */
public final class FarlandsEvents {

    private FarlandsEvents() {}

    /**
     * client-side wiring; `mod` takes the one-time registration listeners and `game` the per-tick,
     * per-chunk and per-frame ones.
     */
    public static void registerClient(IEventBus mod, IEventBus game) {
        mod.addListener(FarlandsEvents::onPipelines);
        mod.addListener(FarlandsEvents::onAtlas);
        mod.addListener(FarlandsEvents::onSpriteSources);
        mod.addListener(FarlandsEvents::onClientPayloads);

        // client-to-server payloads from shared code leave through this hook.
        LoaderHooks.clientSender = p -> ClientPacketDistributor.sendToServer(p);

        game.addListener(FarlandsEvents::onTick);
        game.addListener(FarlandsEvents::onChunkLoad);
        game.addListener(FarlandsEvents::onChunkUnload);
        game.addListener(FarlandsEvents::onPrepare);
        game.addListener(FarlandsEvents::onOpaque);
        game.addListener(FarlandsEvents::onTranslucent);
        // LOWEST priority makes this listener run after higher-priority fog listeners, so
        // adjustFog works on fog data they have already changed.
        game.addListener(EventPriority.LOWEST, FarlandsEvents::onFog);
    }

    public static void registerCommon(IEventBus mod, IEventBus game) {
        LoaderHooks.biomeEncoder = NeoForgeBiomes::encode;
        // every world datapack registry is kept except those in
        // RegistryDataLoader.DIMENSION_REGISTRIES.
        LoaderHooks.worldRegistries = () -> DataPackRegistriesHooks.getWorldRegistriesWithDimensions()
                .filter(d -> !RegistryDataLoader.DIMENSION_REGISTRIES.contains(d)).toList();
        LoaderHooks.biomeModifiers = NeoForgeBiomes::applyModifiers;
        // true only when the player's connection has negotiated the payload channel `id`. this
        // matters because the payloads are registered as optional.
        LoaderHooks.canReceive = (p, id) -> p.connection.hasChannel(id);
        LoaderHooks.sender = (p, pay) -> PacketDistributor.sendToPlayer(p, pay);

        mod.addListener(FarlandsEvents::onCommonPayloads);

        game.addListener(FarlandsEvents::onLogin);
        game.addListener(FarlandsEvents::onStopped);
    }

    private static void onClientPayloads(RegisterClientPayloadHandlersEvent e) {
        // these two handlers use the default handler thread. BiomeGridPayload below is handled on
        // the network thread, so RemoteBiomes.receive runs off the client main thread.
        e.register(WorldgenPayload.TYPE, (p, ctx) -> RemoteWorldgen.receive(p));
        e.register(LimitsPayload.TYPE, (p, ctx) -> RemoteWorldgen.receiveLimits(p));
        e.register(BiomeGridPayload.TYPE,
                HandlerThread.NETWORK,
                (p, ctx) -> RemoteBiomes.receive(p));
    }

    private static void onCommonPayloads(RegisterPayloadHandlersEvent e) {
        // version "1" with optional() lets peers that lack these channels still connect; senders
        // should check canReceive first.
        PayloadRegistrar r = e.registrar("1").optional();
        r.playToClient(WorldgenPayload.TYPE, WorldgenPayload.CODEC);
        r.playToClient(LimitsPayload.TYPE, LimitsPayload.CODEC);
        r.playToClient(BiomeGridPayload.TYPE,
                BiomeGridPayload.CODEC);
        // the only server-bound payload. a request whose context player is not a ServerPlayer is
        // dropped without a reply.
        r.playToServer(BiomeRequestPayload.TYPE,
                BiomeRequestPayload.CODEC, (p, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        BiomeService.onRequest(sp, p);
                });
    }

    private static void onPipelines(RegisterRenderPipelinesEvent e) {
        e.registerPipeline(FarlandsPipelines.TERRAIN);
        e.registerPipeline(FarlandsPipelines.TERRAIN_CLIP);
        e.registerPipeline(FarlandsPipelines.FLUID);
        e.registerPipeline(FarlandsPipelines.FLUID_CLIP);
        e.registerPipeline(FarlandsPipelines.WATER);
        e.registerPipeline(FarlandsPipelines.WATER_MULTIDRAW);
        e.registerPipeline(FarlandsPipelines.TERRAIN_COMPACT);
        e.registerPipeline(FarlandsPipelines.TERRAIN_COMPACT_CLIP);
    }

    private static void onSpriteSources(RegisterSpriteSourcesEvent e) {
        e.register(TiledWaterSource.TYPE, TiledWaterSource.CODEC);
    }

    /**
     * this fires once per stitched atlas; only the block atlas triggers a reload notice. peek can
     * return null, and then nothing is notified.
     */
    private static void onAtlas(TextureAtlasStitchedEvent e) {
        if (e.getAtlas().location().equals(TextureAtlas.LOCATION_BLOCKS)) {
            FarlandsClient c = FarlandsClient.peek();
            if (c != null) c.onResourcesReloaded();
        }
    }

    private static void onTick(ClientTickEvent.Post e) {
        FarlandsClient.get().tick();
    }

    /**
     * chunk events fire on both sides and may carry non-LevelChunk chunks; only client-side
     * LevelChunks are forwarded.
     */
    private static void onChunkLoad(ChunkEvent.Load e) {
        if (e.getLevel().isClientSide() && e.getChunk() instanceof LevelChunk lc)
            FarlandsClient.get().onChunkLoad(lc);
    }

    private static void onChunkUnload(ChunkEvent.Unload e) {
        if (e.getLevel().isClientSide() && e.getChunk() instanceof LevelChunk lc)
            FarlandsClient.get().onChunkUnload(lc);
    }

    /**
     * hands the camera state for the frame to the client before its render stages run.
     */
    private static void onPrepare(PrepareRenderBuffersEvent e) {
        FarlandsClient.get().prepare(e.getLevelRenderState().cameraRenderState);
    }

    /**
     * terrain is drawn in the pass after opaque blocks, and fluids in the pass after translucent
     * blocks.
     */
    private static void onOpaque(RenderLevelStageEvent.AfterOpaqueBlocks e) {
        FarlandsClient.get().render(e.getRenderPass());
    }

    private static void onTranslucent(RenderLevelStageEvent.AfterTranslucentBlocks e) {
        FarlandsClient.get().renderFluid(e.getRenderPass());
    }

    /**
     * the last argument says whether the fog comes from the atmospheric environment, as opposed to
     * any other fog environment.
     */
    private static void onFog(ViewportEvent.RenderFog e) {
        FarlandsClient c = FarlandsClient.peek();
        if (c != null) c.adjustFog(e.getFogData(), e.getType(),
                e.getEnvironment() instanceof AtmosphericFogEnvironment);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) WorldgenExport.onJoin(sp);
    }

    /**
     * both services receive the stopped server so they can drop state tied to it.
     */
    private static void onStopped(ServerStoppedEvent e) {
        WorldgenExport.onStopped(e.getServer());
        BiomeService.onStopped(e.getServer());
    }
}
