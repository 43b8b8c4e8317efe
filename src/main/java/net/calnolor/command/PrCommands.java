/*
 * Builds a Brigadier command tree rooted at "calnolor" that starts, stops and reports a chunk
 * pregeneration task and prints help. Registration events reach register through
 * onRegisterCommands. Each executing node calls one of four private handlers, which turn the
 * parsed arguments and the source's position into calls on PrPregenTask and return 1 as the
 * command result. The class itself keeps no state.
 */
package net.calnolor.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.calnolor.world.PrPregenTask;

public final class PrCommands {

    /**
     * Only static members are used, and the private constructor prevents instances.
     */
    private PrCommands() {
    }

    /**
     * Adapts the registration event to register, so the same tree can also be built against any
     * dispatcher passed in directly.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root, so it guards every subcommand. In singleplayer not
        // opened to the local network it always passes; otherwise the source needs gamemaster permission.
        LiteralArgumentBuilder<CommandSourceStack> root = literal("calnolor")
                .requires(source -> (source.getServer().isSingleplayer() && !source.getServer().isPublished())
                        || source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));

        // Two forms lead to startPregen: "pregen <radius> [mode]" and "pregen start <radius>
        // [mode]". When mode is omitted, "full" is used. Brigadier rejects a radius outside 1..256
        // while parsing, so startPregen never sees one. A bare "pregen" reports status.
        root.then(literal("pregen")
                .then(argument("radius", IntegerArgumentType.integer(1, 256))
                        .then(argument("mode", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // These are only hints, because the word argument accepts any
                                    // word. Unrecognised words fall back to FULL in startPregen.
                                    builder.suggest("full");
                                    builder.suggest("lod");
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> startPregen(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                        StringArgumentType.getString(ctx, "mode")))
                        )
                        .executes(ctx -> startPregen(
                                ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "radius"),
                                "full"))
                )
                .then(literal("start")
                        .then(argument("radius", IntegerArgumentType.integer(1, 256))
                                .then(argument("mode", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            builder.suggest("full");
                                            builder.suggest("lod");
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> startPregen(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius"),
                                                StringArgumentType.getString(ctx, "mode")))
                                )
                                .executes(ctx -> startPregen(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius"),
                                        "full"))))
                .then(literal("stop")
                        .executes(ctx -> stopPregen(ctx.getSource())))
                .then(literal("cancel")
                        .executes(ctx -> stopPregen(ctx.getSource())))
                .then(literal("status")
                        .executes(ctx -> statusPregen(ctx.getSource())))
                .executes(ctx -> statusPregen(ctx.getSource())));

        root.then(literal("help")
                .executes(ctx -> sendHelp(ctx.getSource())));
        // A bare "calnolor" prints the same help as "calnolor help".
        root.executes(ctx -> sendHelp(ctx.getSource()));

        dispatcher.register(root);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    private static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(
            String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static int startPregen(CommandSourceStack source, int radius, String modeStr) {
        ServerLevel level = source.getLevel();
        // The source position may be fractional, so BlockPos.containing floors each coordinate
        // before ChunkPos.containing maps the block to its chunk. For example, x = -0.5 floors to
        // block -1, which lies in chunk -1.
        BlockPos pos = BlockPos.containing(source.getPosition());
        ChunkPos origin = ChunkPos.containing(pos);
        // "lod" or "surface", in any letter case, selects LOD. Anything else, including "full" or
        // a typo, selects FULL. "surface" is accepted even though it is not suggested.
        PrPregenTask.Mode mode = "lod".equalsIgnoreCase(modeStr) || "surface".equalsIgnoreCase(modeStr)
                ? PrPregenTask.Mode.LOD : PrPregenTask.Mode.FULL;
        PrPregenTask.start(source, level, origin.x(), origin.z(), radius, mode);
        // Returns 1 whatever PrPregenTask.start does, so any refusal has to be reported to the
        // source by PrPregenTask itself.
        return 1;
    }

    /**
     * Both "stop" and "cancel" route here.
     */
    private static int stopPregen(CommandSourceStack source) {
        PrPregenTask.stop(source);
        return 1;
    }

    private static int statusPregen(CommandSourceStack source) {
        PrPregenTask.status(source);
        return 1;
    }

    private static int sendHelp(CommandSourceStack source) {
        // sendSuccess takes a supplier, so the message is built only if it is sent. Passing false
        // keeps it from being broadcast to other operators.
        source.sendSuccess(() -> Component.empty()
                .append(Component.translatable("calnolor.command.help.header"))
                .append("\n")
                .append(Component.translatable("calnolor.command.help.pregen"))
                .append("\n")
                .append(Component.translatable("calnolor.command.help.stop"))
                .append("\n")
                .append(Component.translatable("calnolor.command.help.status")), false);
        return 1;
    }
}
