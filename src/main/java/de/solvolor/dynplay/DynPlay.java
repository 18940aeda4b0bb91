/*
 * Mod entry point that caps how many players may be online, either from system CPU load or from an
 * admin-set manual limit. The constructor registers the server config and four listeners. Server
 * start captures the vanilla max players and resets all mode flags. Each server tick then either
 * enforces the manual limit or, every configured interval, recomputes the limit from CPU load, and
 * login kicks anyone beyond it. The package-visible static fields are shared with DynPlayCommands,
 * which switches modes and recomputes limits. The limit is written into PlayerList by reflection,
 * so the server list shows the current number.
 */
package de.solvolor.dynplay;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(DynPlay.MODID)
public class DynPlay {

    public static final String MODID = "dynplay";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final int ADMIN_PERMISSION_LEVEL = 3;

    /**
     * Server tick count of the last CPU-based recompute; 0 after server start, so the first check
     * runs once the tick count reaches the interval.
     */
    private static long lastUpdateTick = 0L;
    /**
     * Values of -1 or 0 mean "not captured yet"; ensureBasePlayers fills them lazily.
     */
    static int baseMaxPlayers = -1;
    static int currentAllowedPlayers = -1;
    /**
     * Together these encode three modes: dynamic (enabled, no override), frozen (disabled, no
     * override, limit left as it was) and manual (override on, dynamic off).
     */
    public static boolean dynamicEnabled = true;
    public static boolean manualOverride = false;
    public static int manualAllowedPlayers = -1;

    private static final Field PLAYER_LIST_MAX_PLAYERS_FIELD = findMaxPlayersField();

    /**
     * Fills base and current limits from the server if server start has not set them, and returns
     * a base of at least 1, so a captured base of 0 still yields 1 for the calculations.
     */
    static int ensureBasePlayers(MinecraftServer server) {
        if (baseMaxPlayers <= 0) {
            baseMaxPlayers = server.getMaxPlayers();
        }
        if (currentAllowedPlayers <= 0) {
            currentAllowedPlayers = baseMaxPlayers;
        }
        return Math.max(1, baseMaxPlayers);
    }

    static void applyAllowedPlayersToServer(MinecraftServer server, int allowedPlayers) {
        // The field is null when the reflective lookup failed, and the push then does nothing,
        // while the login check still uses currentAllowedPlayers.
        if (server == null || PLAYER_LIST_MAX_PLAYERS_FIELD == null) {
            return;
        }
        try {
            // Floored at 1 so the value written to the player list is never zero or negative.
            PLAYER_LIST_MAX_PLAYERS_FIELD.setInt(server.getPlayerList(), Math.max(1, allowedPlayers));
        } catch (IllegalAccessException e) {
            LOGGER.warn("Failed to push DynPlay max players {} to the server list", allowedPlayers, e);
        }
    }

    private static Field findMaxPlayersField() {
        try {
            // Looked up once while the class initialises; a failure is logged here only once.
            Field field = PlayerList.class.getDeclaredField("maxPlayers");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("DynPlay could not access PlayerList.maxPlayers; server list numbers will not update.", e);
            return null;
        }
    }
    
    public DynPlay(IEventBus modEventBus, ModContainer modContainer) {
        // Register our mod's ModConfigSpec so that FML can create and load the config file for us
        modContainer.registerConfig(ModConfig.Type.SERVER, DynPlayConfig.SPEC);

        NeoForge.EVENT_BUS.addListener(DynPlayEvents::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(DynPlayEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(DynPlayEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DynPlayCommands::onRegisterCommands);
    }

    public static class DynPlayEvents {

        /**
         * Static state survives between server starts in the same JVM, so every mode flag and the
         * last update tick are reset here.
         */
        public static void onServerAboutToStart(ServerAboutToStartEvent event) {
            MinecraftServer server = event.getServer();
            baseMaxPlayers = server.getMaxPlayers();
            currentAllowedPlayers = baseMaxPlayers;
            lastUpdateTick = 0L;
            manualOverride = false;
            manualAllowedPlayers = -1;
            dynamicEnabled = true;
            LOGGER.info("DynPlay captured base max players: {}", baseMaxPlayers);
        }

        public static void onServerTick(ServerTickEvent.Post event) {
            MinecraftServer server = event.getServer();
            if (server == null) {
                return;
            }
            int basePlayers = ensureBasePlayers(server);
            // Used only in the log message below; the limit itself is computed from basePlayers.
            int effectiveBase = DynPlayConfig.getEffectiveBasePlayers(basePlayers);

            long currentTick = server.getTickCount();
            // The manual branch runs on every tick, without the interval, so config changes are
            // applied to the manual limit at once.
            if (manualOverride) {
                // A manual limit of 0 or less falls back to the base, and the result is passed
                // through DynPlayConfig.enforceMaxPlayers before use.
                int manualLimit = manualAllowedPlayers > 0 ? manualAllowedPlayers : basePlayers;
                manualLimit = DynPlayConfig.enforceMaxPlayers(manualLimit, basePlayers);
                if (manualLimit != manualAllowedPlayers) {
                    manualAllowedPlayers = manualLimit;
                    LOGGER.info("DynPlay clamped manual player limit to {}", manualLimit);
                }
                // The player list is written only when the limit changes, not on every tick.
                if (currentAllowedPlayers != manualLimit) {
                    currentAllowedPlayers = manualLimit;
                    applyAllowedPlayersToServer(server, currentAllowedPlayers);
                    LOGGER.info("DynPlay enforcing manual player limit {}", manualLimit);
                }
                return;
            }

            // In frozen mode currentAllowedPlayers stays at whatever it was last set to.
            if (!dynamicEnabled) {
                return;
            }

            int interval = DynPlayConfig.UPDATE_INTERVAL_TICKS.get();
            // A non-positive configured interval falls back to 20 ticks.
            if (interval <= 0) {
                interval = 20;
            }
            // For example, with an interval of 100, a last update at tick 200 and a current tick
            // of 250, the difference of 50 is below 100, so nothing is recomputed.
            if (currentTick - lastUpdateTick < interval) {
                return;
            }
            lastUpdateTick = currentTick;

            double cpuLoad = CPUUtil.getSystemCpuLoad();
            int computed = DynPlayConfig.calculateAllowedPlayers(cpuLoad, basePlayers);
            if (computed != currentAllowedPlayers) {
                currentAllowedPlayers = computed;
                applyAllowedPlayersToServer(server, currentAllowedPlayers);
                LOGGER.info(
                    "DynPlay updated allowed players to {} based on CPU load {} (effective max {} players)",
                    computed,
                    String.format("%.2f", cpuLoad),
                    effectiveBase
                );
            }
        }

        public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer player)) {
                return;
            }

            MinecraftServer server = player.serverLevel().getServer();
            // A limit of 0 or less falls back to the server's own max players.
            int allowed = currentAllowedPlayers > 0 ? currentAllowedPlayers : server.getMaxPlayers();
            // The count already includes the player who just joined, so with an allowed count of
            // 10, the eleventh player makes the count 11 and is handled below.
            if (server.getPlayerCount() <= allowed) {
                return;
            }

            // Players with permission level 3 stay over the limit only when the config allows
            // admins.
            if (DynPlayConfig.ALLOW_ADMINS.get() && player.hasPermissions(ADMIN_PERMISSION_LEVEL)) {
                return;
            }

            player.connection.disconnect(Component.translatable("dynplay.server_full"));
        }
    }
}
