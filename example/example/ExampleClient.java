// The client side of the example host, in the same process as the integrated server: it reloads the resources
// as the game does at start (the mod's render pipelines and sprite sources, then the blocks atlas), ticks the
// client (with no level first, as while the world loads), joins the server's overworld with the chunks around
// the player copied from the server, draws frames into recording render passes, sets the fog, and leaves.
// The game's own block textures are not available here, so each block gets a plain generated texture.
// Given a shader pack folder, the client opens the game's window and GL context, loads the pack into the shader
// pipeline and draws each frame through it.
package example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.calnolor.farlands.client.FarlandsClient;
import net.calnolor.shader.CalnolorShaders;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourcesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public final class ExampleClient {
    private final ExampleHost host;
    private final Minecraft mc = Minecraft.getInstance();
    public final List<Identifier> pipelines = new ArrayList<>();
    public final FogData fog = new FogData();
    public RenderPass solidPass = new RenderPass();
    public RenderPass fluidPass = new RenderPass();
    public final Entity camera = new Entity();
    private long ticks;
    /** A shader pack folder, or null for the normal path. */
    public @Nullable Path shaderPack;
    private @Nullable GlWindow window;

    public ExampleClient(ExampleHost host, int renderDistance) {
        this.host = host;
        mc.options.renderDistance.set(renderDistance);
        mc.gameDirectory = host.runDir.toFile();
        mc.cameraEntity = camera;
        // Grass and leaves take the biome's colour: dry yellow-green when warm, lush green when mild.
        mc.getBlockColors().register((state, level, pos) -> level.getBlockTint(pos, (biome, x, z) -> {
            float dry = Math.clamp((biome.getBaseTemperature() - 0.5f) / 1.5f, 0f, 1f);
            return (int) (0x59 + (0xBF - 0x59) * dry) << 16 | (int) (0xC9 + (0xB7 - 0xC9) * dry) << 8 | (int) (0x3C + (0x55 - 0x3C) * dry);
        }), Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS, Blocks.OAK_LEAVES);
    }

    /** Class-path resources; a missing game block texture is generated from the block's name. */
    private final ResourceManager resources = id -> {
        InputStream own = ExampleClient.class.getClassLoader().getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath());
        if (own != null || !id.getNamespace().equals("minecraft") || !id.getPath().startsWith("textures/block/")) return Optional.ofNullable(own);
        String name = id.getPath().substring("textures/block/".length(), id.getPath().length() - ".png".length());
        return Optional.of(new ByteArrayInputStream(png(name)));
    };

    /** A 16x16 texture whose hue comes from the name; leaves have holes, water is translucent. */
    private static byte[] png(String name) {
        int hash = name.hashCode();
        float hue = name.startsWith("water") ? 0.6f : (hash & 0xFFFF) / 65536f;
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                float shade = 0.55f + 0.1f * (((x * 7 + y * 13 + hash) & 3) / 3f);
                int alpha = name.startsWith("water") ? 0xB0 : name.contains("leaves") && ((x + y) & 3) == 0 ? 0 : 0xFF;
                image.setRGB(x, y, alpha << 24 | java.awt.Color.HSBtoRGB(hue, 0.5f, shade) & 0xFFFFFF);
            }
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Registers and compiles the render pipelines, then stitches the blocks atlas from one texture per block
     * (block/NAME, block/NAME_still for liquids), the mod's own block textures and the sources its atlas file
     * lists, and posts the stitch.
     */
    public void reloadResources() {
        pipelines.clear();
        for (var pipeline : host.modBus.post(new RegisterRenderPipelinesEvent()).pipelines()) {
            RenderSystem.getCompiledPipeline(pipeline);
            pipelines.add(pipeline.location());
        }
        Map<Identifier, MapCodec<? extends SpriteSource>> types = host.modBus.post(new RegisterSpriteSourcesEvent()).types();
        SpriteResourceLoader loader = new SpriteResourceLoader();
        List<SpriteContents> sprites = new ArrayList<>();
        List<Identifier> names = new ArrayList<>(List.of(Identifier.fromNamespaceAndPath("calnolor", "block/farlands_water")));
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            names.add(Identifier.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath() + (block instanceof LiquidBlock ? "_still" : "")));
        }
        for (Identifier name : names) {
            resources.getResource(SpriteSource.TEXTURE_ID_CONVERTER.idToFile(name))
                    .ifPresent(resource -> sprites.add(loader.loadSprite(name, resource, SpriteContents::new)));
        }
        try (InputStream in = resources.open(Identifier.withDefaultNamespace("atlases/blocks.json")).orElseThrow()) {
            JsonObject atlas = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var entry : atlas.getAsJsonArray("sources")) {
                Identifier type = Identifier.parse(entry.getAsJsonObject().get("type").getAsString());
                MapCodec<? extends SpriteSource> codec = types.get(type);
                if (codec == null) throw new IllegalStateException("unknown sprite source " + type);
                codec.codec().parse(JsonOps.INSTANCE, entry).getOrThrow().run(resources, (id, sprite) -> {
                    SpriteContents contents = sprite.get(loader);
                    if (contents != null) sprites.add(contents);
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TextureAtlas blocks = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        blocks.stitch(sprites);
        mc.getModelManager().clear();
        host.modBus.post(new TextureAtlasStitchedEvent(blocks));
    }

    /** One client tick, then the frame. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.runTasks();
        if (mc.level != null) frame();
        ticks++;
    }

    /** Joins the server's overworld: the chunks within the render distance of the spawn are copied and loaded. */
    public void join() {
        ServerLevel server = host.server.overworld();
        // A remote client has the registries the server synchronized, a singleplayer one the server's own.
        ClientLevel level = new ClientLevel(server.dimension(), server.dimensionType(),
                mc.getConnection() != null ? mc.getConnection().registryAccess() : server.registryAccess());
        BlockPos spawn = host.server.getRespawnData().pos();
        int radius = mc.options.getEffectiveRenderDistance();
        int cx = spawn.getX() >> 4, cz = spawn.getZ() >> 4;
        List<LevelChunk> loaded = new ArrayList<>();
        for (int dz = -radius; dz <= radius; dz++)
            for (int dx = -radius; dx <= radius; dx++) loaded.add(copy(level, server.getChunkSource().getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true)));
        int top = level.getMinY();
        for (int y = level.getMaxY(); y > level.getMinY() && top == level.getMinY(); y--)
            if (!loaded.get(loaded.size() / 2).getBlockState(new BlockPos(spawn.getX(), y, spawn.getZ())).isAir()) top = y;
        camera.position = new Vec3(spawn.getX() + 0.5, top + 24, spawn.getZ() + 0.5);
        mc.level = level;
        for (LevelChunk chunk : loaded) {
            level.getChunkSource().add(chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
        }
    }

    /** The server chunk's blocks in a client chunk; its non-empty sections count as drawn by the game. */
    private LevelChunk copy(ClientLevel level, ChunkAccess source) {
        ChunkPos pos = source.getPos();
        LevelChunk chunk = new LevelChunk(level, pos, level.palettedContainerFactory().defaultBiome());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            int y0 = (level.getMinSectionY() + i) << 4;
            for (int b = 0; b < 4096; b++) {
                var state = source.getBlockState(at.set((pos.x() << 4) + (b & 15), y0 + (b >> 8), (pos.z() << 4) + (b >> 4 & 15)));
                if (!state.isAir()) sections[i].setBlockState(b & 15, b >> 8, b >> 4 & 15, state);
            }
            mc.levelRenderer.setSectionVisible(pos.x(), level.getMinSectionY() + i, pos.z(), !sections[i].hasOnlyAir());
        }
        return chunk;
    }

    /** Unloads every chunk and leaves the level. */
    public void leave() {
        ClientLevel level = mc.level;
        if (level == null) return;
        for (LevelChunk chunk : toList(level.getChunkSource().chunks())) {
            level.getChunkSource().drop(chunk.getPos().x(), chunk.getPos().z());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
        }
        mc.levelRenderer.clearSections();
        mc.level = null;
    }

    private static <T> List<T> toList(Iterable<T> items) {
        List<T> out = new ArrayList<>();
        items.forEach(out::add);
        return out;
    }

    /** A frame: the camera looks north-east and slightly down; fog at the vanilla reach, then the passes. */
    private void frame() {
        LevelRenderState state = new LevelRenderState();
        Vec3 pos = camera.position;
        int reach = mc.options.getEffectiveRenderDistance() * 16;
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(15)).rotateY((float) Math.toRadians(225));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(mc.options.fov().get()),
                mc.getWindow().width / (float) mc.getWindow().height, 0.05f, 16384f);
        state.cameraRenderState.pos = pos;
        state.cameraRenderState.viewRotationMatrix = view;
        state.cameraRenderState.cullFrustum = new Frustum(new Matrix4f(projection).mul(view), pos.x, pos.y, pos.z);
        fog.renderDistanceStart = reach - 16;
        fog.renderDistanceEnd = reach;
        fog.environmentalStart = 512;
        fog.environmentalEnd = 1024;
        fog.skyEnd = reach;
        fog.cloudEnd = reach * 2;
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(fog, FogType.ATMOSPHERIC, new AtmosphericFogEnvironment()));
        Runnable levelStage = () -> {
            NeoForge.EVENT_BUS.post(new PrepareRenderBuffersEvent(state));
            solidPass = new RenderPass();
            fluidPass = new RenderPass();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(solidPass));
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(fluidPass));
        };
        if (CalnolorShaders.getPipelineManager().getPipelineNullable() instanceof ShadedWorldRenderingPipeline pack) {
            pack.renderLevel(projection, view, levelStage);
        } else {
            levelStage.run();
        }
    }

    /** The game's window and GL context (small, drawn in software), with the pack loaded. */
    private void openShaderPack() {
        mc.getWindow().width = mc.gameRenderer.mainRenderTarget().width = 480;
        mc.getWindow().height = mc.gameRenderer.mainRenderTarget().height = 270;
        window = GlWindow.open(480, 270);
        try {
            CalnolorShaders.load(shaderPack);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Shader pack " + shaderPack + ": " + GL11C.glGetString(GL11C.GL_RENDERER));
    }

    /** What the last frame drew into the pack's colortex0: the pixels covered and their mean colour. */
    public String shaderLine() {
        var pack = (ShadedWorldRenderingPipeline) CalnolorShaders.getPipelineManager().getPipelineNullable();
        int w = mc.gameRenderer.mainRenderTarget().width, h = mc.gameRenderer.mainRenderTarget().height;
        ByteBuffer rgba = MemoryUtil.memAlloc(w * h * 4);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, pack.colorTarget(0));
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
        long drawn = 0, r = 0, g = 0, b = 0;
        for (int i = 0; i < w * h * 4; i += 4) {
            if (rgba.getInt(i) == 0) continue;
            drawn++;
            r += rgba.get(i) & 255;
            g += rgba.get(i + 1) & 255;
            b += rgba.get(i + 2) & 255;
        }
        MemoryUtil.memFree(rgba);
        long n = Math.max(1, drawn);
        return String.format("Shader pack: %d of %d pixels of colortex0 drawn, mean colour #%02x%02x%02x", drawn, w * h, r / n, g / n, b / n);
    }

    private volatile boolean running;
    private Thread thread;

    /**
     * Runs the client on its own thread at 20 ticks a second: resources, warmTicks ticks with no level (the
     * world loading), then in the world, printing the F3 line and the fog range every printTicks ticks, until stop.
     */
    public void start(int warmTicks, int printTicks) {
        running = true;
        thread = new Thread(() -> {
            try {
                if (shaderPack != null) openShaderPack();
                reloadResources();
                // Joined as a remote player, the client has no singleplayer server.
                if (mc.getConnection() == null) mc.singleplayerServer = host.server;
                for (int i = 0; i < warmTicks && running; i++) step();
                join();
                while (running) {
                    step();
                    if (ticks % printTicks == 0) System.out.println(debugLine() + "\nFog: " + (int) fog.renderDistanceStart + ".." + (int) fog.renderDistanceEnd);
                    if (ticks % printTicks == 0 && window != null) System.out.println(shaderLine());
                }
                var world = FarlandsClient.get().world();
                if (world != null)
                    System.out.println("Farlands this run: " + world.generatedCount() + " tiles generated, " + world.cacheHits() + " served from the cache");
                leave();
                tick();
                System.out.println(debugLine());
            } finally {
                if (window != null) window.close();
            }
        }, "Render thread");
        thread.start();
    }

    private void step() {
        long next = System.nanoTime() + 50_000_000L;
        tick();
        long left = next - System.nanoTime();
        if (left > 0) java.util.concurrent.locks.LockSupport.parkNanos(left);
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    /** The mod's F3 line, as the debug screen shows it. */
    public String debugLine() {
        FarlandsClient farlands = FarlandsClient.peek();
        return farlands == null ? "Farlands: not started" : farlands.debugLine();
    }

    public long ticks() {
        return ticks;
    }
}
