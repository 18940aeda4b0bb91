/*
 * Registers the /dynplay command tree for sources with permission level 3, whose subcommands
 * switch DynPlay between dynamic, frozen and manual modes or change config values. Config changes
 * are saved to disk, and most of them are followed by recomputeDynamicLimit, which writes a fresh
 * CPU-based limit into DynPlay's shared state and the player list at once. Each handler returns 1
 * on success and 0 on failure as its Brigadier result.
 */
package de.solvolor.dynplay;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class DynPlayCommands {

    private DynPlayCommands() {
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Brigadier rejects arguments below each declared minimum (count 1 for set and setmin, 0
        // for setmax, 20 ticks for interval) before a handler runs.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dynplay")
            .requires(source -> source.hasPermission(DynPlay.ADMIN_PERMISSION_LEVEL))
            .executes(DynPlayCommands::showHelp)
            .then(Commands.literal("enable")
                .executes(ctx -> enableDynamic(ctx.getSource())))
            .then(Commands.literal("disable")
                .executes(ctx -> disableDynamic(ctx.getSource())))
            .then(Commands.literal("set")
                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                    .executes(ctx -> setManualLimit(ctx, IntegerArgumentType.getInteger(ctx, "count")))))
            .then(Commands.literal("reset")
                .executes(ctx -> reset(ctx.getSource())))
            .then(Commands.literal("reload")
                .executes(ctx -> reloadConfig(ctx.getSource())))
            .then(Commands.literal("interval")
                .then(Commands.argument("ticks", IntegerArgumentType.integer(20))
                    .executes(ctx -> setUpdateInterval(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "ticks")))))
            .then(Commands.literal("setmax")
                .then(Commands.argument("count", IntegerArgumentType.integer(0))
                    .executes(ctx -> setMaxLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))))
            .then(Commands.literal("setmin")
                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                    .executes(ctx -> setMinLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))));

        dispatcher.register(root);
    }

    private static int showHelp(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> Component.translatable("dynplay.command.help"), false);
        return 0;
    }

    private static int enableDynamic(CommandSourceStack source) {
        // Counts as already enabled only in dynamic mode; frozen or manual mode falls through to
        // re-enabling.
        if (DynPlay.dynamicEnabled && !DynPlay.manualOverride) {
            source.sendSuccess(() -> Component.translatable("dynplay.command.already_enabled"), false);
        } else {
            DynPlay.manualOverride = false;
            DynPlay.manualAllowedPlayers = -1;
            DynPlay.dynamicEnabled = true;
            // Recomputed now instead of at the next tick interval, so the message shows the new
            // limit.
            int newLimit = recomputeDynamicLimit(source);
            source.sendSuccess(() -> Component.translatable("dynplay.command.enabled", newLimit), true);
        }
        return 1;
    }

    private static int disableDynamic(CommandSourceStack source) {
        // Only dynamic mode can be frozen; in manual mode nothing changes and the reply is
        // "already disabled".
        if (DynPlay.dynamicEnabled && !DynPlay.manualOverride) {
            DynPlay.dynamicEnabled = false;
            source.sendSuccess(() -> Component.translatable("dynplay.command.disabled"), true);
        } else {
            source.sendSuccess(() -> Component.translatable("dynplay.command.already_disabled"), false);
        }
        return 1;
    }

    private static int setManualLimit(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack source = ctx.getSource();
        if (count < 1) {
            source.sendFailure(Component.translatable("dynplay.command.invalid"));
            return 0;
        }

        MinecraftServer server = source.getServer();
        // Without a server the stored base is used as it stands, possibly -1 before it has been
        // captured.
        int basePlayers = DynPlay.baseMaxPlayers;
        if (server != null) {
            basePlayers = DynPlay.ensureBasePlayers(server);
        }

        // wasClamped is true whenever DynPlayConfig.enforceMaxPlayers returns something other than
        // the requested count.
        int clampedCount = DynPlayConfig.enforceMaxPlayers(count, basePlayers);
        boolean wasClamped = clampedCount != count;
        DynPlay.manualOverride = true;
        DynPlay.manualAllowedPlayers = clampedCount;
        DynPlay.dynamicEnabled = false;
        // Setting the current limit here too means the next tick's manual branch sees no change,
        // so it neither writes nor logs again.
        DynPlay.currentAllowedPlayers = clampedCount;

        if (server != null) {
            DynPlay.applyAllowedPlayersToServer(server, clampedCount);
        }

        source.sendSuccess(() -> Component.translatable("dynplay.command.set", clampedCount), true);
        if (wasClamped) {
            source.sendSuccess(() -> Component.translatable("dynplay.command.set_clamped", clampedCount), false);
        }
        return 1;
    }

    /**
     * Always ends in dynamic mode; the reply only tells whether a manual limit was active before.
     */
    private static int reset(CommandSourceStack source) {
        boolean wasManual = DynPlay.manualOverride;
        DynPlay.manualOverride = false;
        DynPlay.manualAllowedPlayers = -1;
        if (!DynPlay.dynamicEnabled) {
            DynPlay.dynamicEnabled = true;
        }

        int newLimit = recomputeDynamicLimit(source);
        if (wasManual) {
            source.sendSuccess(() -> Component.translatable("dynplay.command.reset", newLimit), true);
        } else {
            source.sendSuccess(() -> Component.translatable("dynplay.command.already_dynamic", newLimit), false);
        }
        return 1;
    }

    private static int reloadConfig(CommandSourceStack source) {
        // The limit is recomputed only when the reload succeeded.
        if (DynPlayConfig.reloadFromDisk()) {
            int newLimit = recomputeDynamicLimit(source);
            source.sendSuccess(() -> Component.translatable("dynplay.command.reload.success", newLimit), true);
            return 1;
        }
        source.sendFailure(Component.translatable("dynplay.command.reload.fail"));
        return 0;
    }

    private static int setUpdateInterval(CommandSourceStack source, int ticks) {
        // onServerTick reads the interval from the config every tick, so the new value is used
        // from the next tick.
        DynPlayConfig.UPDATE_INTERVAL_TICKS.set(ticks);
        DynPlayConfig.saveToDisk();
        source.sendSuccess(() -> Component.translatable("dynplay.command.interval_set", ticks), true);
        return 1;
    }

    private static int setMaxLimit(CommandSourceStack source, int count) {
        // A count of 0 turns the configured maximum off, so the cap and minimum checks below are
        // skipped.
        int value = Math.max(0, count);
        MinecraftServer server = source.getServer();
        int basePlayers = DynPlay.baseMaxPlayers;
        if (server != null) {
            basePlayers = DynPlay.ensureBasePlayers(server);
        }

        boolean disable = value == 0;
        boolean clamped = false;
        // The requested maximum is capped at the base only when the config forbids exceeding it
        // and a base is known; with a base of 20, a request for 50 becomes 20.
        if (!disable && !DynPlayConfig.ALLOW_EXCEED_BASE_MAX.get() && basePlayers > 0 && value > basePlayers) {
            value = basePlayers;
            clamped = true;
        }

        int minAllowed = Math.max(1, DynPlayConfig.MIN_ALLOWED_PLAYERS.get());
        // Checked after the cap, so a capped value below the minimum fails; with a base of 20 and
        // a minimum of 25, a request for 50 is capped to 20 and then rejected.
        if (!disable && value < minAllowed) {
            source.sendFailure(Component.translatable("dynplay.command.max_below_min", minAllowed));
            return 0;
        }

        // A separate final copy, because value is reassigned above and the reply lambdas can only
        // capture effectively final variables.
        int appliedValue = value;
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(appliedValue);
        DynPlayConfig.saveToDisk();
        int newLimit = recomputeDynamicLimit(source);

        if (disable) {
            source.sendSuccess(() -> Component.translatable("dynplay.command.max_disabled", newLimit), true);
        } else {
            source.sendSuccess(() -> Component.translatable("dynplay.command.max_set", appliedValue, newLimit), true);
            if (clamped) {
                source.sendSuccess(() -> Component.translatable("dynplay.command.max_clamped", appliedValue), false);
            }
        }
        return 1;
    }

    private static int setMinLimit(CommandSourceStack source, int count) {
        if (count < 1) {
            source.sendFailure(Component.translatable("dynplay.command.invalid"));
            return 0;
        }

        int maxConfigured = DynPlayConfig.MAX_ALLOWED_PLAYERS.get();
        // A configured maximum of 0 or less means no maximum, so any minimum of at least 1 is
        // accepted.
        if (maxConfigured > 0 && count > maxConfigured) {
            source.sendFailure(Component.translatable("dynplay.command.min_above_max", maxConfigured));
            return 0;
        }

        DynPlayConfig.MIN_ALLOWED_PLAYERS.set(count);
        DynPlayConfig.saveToDisk();
        int newLimit = recomputeDynamicLimit(source);
        source.sendSuccess(() -> Component.translatable("dynplay.command.min_set", count, newLimit), true);
        return 1;
    }

    /**
     * Runs the CPU-based calculation whatever the current mode is. In frozen mode the new limit
     * stays; in manual mode the next tick restores the manual limit, because currentAllowedPlayers
     * then differs from it.
     */
    private static int recomputeDynamicLimit(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        int basePlayers = DynPlay.baseMaxPlayers;
        if (server != null) {
            basePlayers = DynPlay.ensureBasePlayers(server);
        } else {
            // Without a server the stored base is floored at 1, so a base of -1 that was never
            // captured is treated as 1.
            basePlayers = Math.max(1, basePlayers);
        }
        int newLimit = DynPlayConfig.calculateAllowedPlayers(CPUUtil.getSystemCpuLoad(), basePlayers);
        DynPlay.currentAllowedPlayers = newLimit;
        if (server != null) {
            DynPlay.applyAllowedPlayersToServer(server, newLimit);
        }
        return newLimit;
    }
}
