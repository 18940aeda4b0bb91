/*
 * Drives the mod through Host as a dedicated server with a base of 20 players, with every
 * DynPlayConfig value reset and the config file deleted before each test, since those values are
 * static and would otherwise carry over. Tests send commands through run, which returns the
 * replies as text, advance time with tick, and capture log output with stderrOf. They then check
 * the server's player limit, DynPlay's static fields and the pure helpers of DynPlayConfig. Most
 * expected values follow from a single threshold such as "0.0:3", which maps any CPU load to a
 * fixed count.
 */
package de.solvolor.dynplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The mod as the stand-in dedicated server joins it: events on NeoForge.EVENT_BUS, commands through its dispatcher. */
class DynPlayServerTest {
    /**
     * Relative to the working directory; the interval command writes it and the reload command
     * reads it, as configFileWrittenByCommandsAndReadByReload expects.
     */
    private static final Path CONFIG = Path.of("config", "dynplay-server.toml");
    private MinecraftServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Restores the values every test assumes: thresholds off and empty, a 100-tick interval,
        // admins allowed, minimum 1 and maximum 0, which the setmax 0 reply calls a disabled cap.
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(false);
        DynPlayConfig.CPU_THRESHOLDS.set(List.of());
        DynPlayConfig.UPDATE_INTERVAL_TICKS.set(100);
        DynPlayConfig.ALLOW_ADMINS.set(true);
        DynPlayConfig.MIN_ALLOWED_PLAYERS.set(1);
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(0);
        DynPlayConfig.ALLOW_EXCEED_BASE_MAX.set(false);
        // Removed before each start so the reload test begins with no file and its first reload
        // fails.
        Files.deleteIfExists(CONFIG);
        // serverStartCapturesBaseAndClearsState shows that each start also clears any manual or
        // disabled state left by the previous test.
        server = Host.startServer(20);
    }

    /** Runs a command at a permission level; replies come back rendered, failures and parse errors marked. */
    private List<String> run(String command, int level) {
        List<String> replies = new ArrayList<>();
        try {
            // Replies arrive through the source's output callback, whose second argument is true
            // for sendFailure; level 4 is the highest level any test uses.
            Host.dispatcher.execute(command, new CommandSourceStack(level, server, (message, failure) ->
                    replies.add((failure ? "FAIL " : "") + message.getString())));
        } catch (CommandSyntaxException e) {
            // Unknown nodes and bad arguments are raised by the dispatcher instead of being sent
            // as replies, so they are added in the same FAIL form to let tests compare one list.
            replies.add("FAIL " + e.getMessage());
        }
        return replies;
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Each call posts ServerTickEvent.Post, which the tests rely on to recompute the limit
            // on the interval.
            server.tickServer();
        }
    }

    /** What the loggers print while the action runs. */
    static String stderrOf(Executable action) throws Throwable {
        PrintStream old = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read; the finally block
        // restores the old stream even when the action throws. DynPlayClientTest uses this method
        // too.
        System.setErr(new PrintStream(captured, true));
        try {
            action.execute();
        } finally {
            System.setErr(old);
        }
        return captured.toString();
    }

    @Test
    void modLoadRegistersServerSpecAndCommandListener() throws Exception {
        // loadMod builds the mod only once per process, so this returns the container created by
        // the earlier start.
        assertSame(DynPlayConfig.SPEC, Host.loadMod().getConfigs().get(ModConfig.Type.SERVER));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // A fresh dispatcher shows that the mod's listener is on NeoForge.EVENT_BUS; the bare
        // dynplay command at level 4 must return 0.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        assertEquals(0, dispatcher.execute("dynplay", new CommandSourceStack(4, server, (m, f) -> { })));
    }

    @Test
    void serverStartCapturesBaseAndClearsState() throws Exception {
        // The manual limit and the disabled flag are set first, so the second start below must
        // visibly clear them and capture the new base of 15; -1 is what manualAllowedPlayers holds
        // after that clearing.
        run("dynplay set 5", 4);
        run("dynplay disable", 4);
        server = Host.startServer(15);
        assertEquals(15, DynPlay.baseMaxPlayers);
        assertFalse(DynPlay.manualOverride);
        assertTrue(DynPlay.dynamicEnabled);
        assertEquals(-1, DynPlay.manualAllowedPlayers);
    }

    @Test
    void dynamicLimitUpdatesEveryIntervalAndLogsChange() throws Throwable {
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(true);
        DynPlayConfig.CPU_THRESHOLDS.set(List.of("0.0:3"));
        // With interval 100, 99 ticks leave the base of 20; the 100th tick updates the limit to 3
        // and logs it. The next 100 ticks reach another update but print nothing, because the
        // value stays at 3.
        tick(99);
        assertEquals(20, server.getMaxPlayers());
        String log = stderrOf(() -> tick(1));
        assertEquals(3, server.getMaxPlayers());
        assertTrue(log.contains("DynPlay updated allowed players to 3"), log);
        assertEquals("", stderrOf(() -> tick(100)));
    }

    @Test
    void manualLimitHeldUntilResetAndClampedByConfig() {
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(true);
        DynPlayConfig.CPU_THRESHOLDS.set(List.of("0.0:3"));
        // The request for 50 is cut to the base of 20 because exceeding the base is off, so two
        // reply lines come back.
        assertEquals(List.of("Player limit set manually to 20.",
                "The requested limit was clamped to 20 by the minimum, maximum or base player count."), run("dynplay set 50", 4));
        run("dynplay set 8", 4);
        // The manual 8 holds through two update intervals that would otherwise give 3.
        tick(200);
        assertEquals(8, server.getMaxPlayers());
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(6);
        // Tick 201 is not an update tick, yet the new maximum of 6 applies at once, so the config
        // cap is enforced even under a manual limit.
        tick(1);
        assertEquals(6, server.getMaxPlayers());
        // The reset drops the manual limit and applies the dynamic 3 at once, without waiting for
        // a tick.
        assertEquals(List.of("Manual limit cleared; dynamic limit restored at 3 players."), run("dynplay reset", 4));
        assertEquals(3, server.getMaxPlayers());
    }

    @Test
    void loginPastLimitIsKickedUnlessAdminAllowed() {
        // With the limit at 1, alice fills the server and bob at level 0 is refused with the text
        // from the language file. eve at level 3 still gets in because admins are allowed, so
        // level 3 already counts as an admin here.
        run("dynplay set 1", 4);
        assertEquals("alice joined the game", Host.join("alice", 0));
        assertEquals("bob was kicked: The server is full: DynPlay's current player limit has been reached. Please try again later.",
                Host.join("bob", 0));
        assertEquals("eve joined the game", Host.join("eve", 3));
        // With admins no longer allowed, even level 4 is refused, leaving alice and eve online.
        DynPlayConfig.ALLOW_ADMINS.set(false);
        assertTrue(Host.join("op", 4).startsWith("op was kicked"));
        assertEquals(2, server.getPlayerCount());
    }

    @Test
    void commandRepliesAndRefusals() {
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(true);
        DynPlayConfig.CPU_THRESHOLDS.set(List.of("0.0:3"));
        // Level 2 cannot see the dynplay node, so the dispatcher reports it as unknown, while
        // level 3 can.
        assertEquals(List.of("FAIL Unknown or incomplete command: dynplay"), run("dynplay", 2));
        assertTrue(run("dynplay", 3).get(0).startsWith("DynPlay commands:"));
        assertEquals(List.of("Dynamic player limit is already enabled."), run("dynplay enable", 3));
        assertEquals(List.of("Dynamic player limit disabled."), run("dynplay disable", 3));
        assertEquals(List.of("Dynamic player limit is already disabled."), run("dynplay disable", 3));
        assertEquals(List.of("Dynamic player limit enabled. Current limit: 3 players."), run("dynplay enable", 3));
        assertEquals(List.of("Already using the dynamic limit: 3 players."), run("dynplay reset", 3));
        // 0 is refused by the integer argument's minimum of 1, before the command runs.
        assertEquals(List.of("FAIL Integer must not be less than 1, found 0"), run("dynplay set 0", 3));
        assertEquals(List.of("FAIL Invalid integer 'x'"), run("dynplay set x", 3));
        assertEquals(List.of("FAIL Unknown or incomplete command: dynplay set"), run("dynplay set", 3));
        // Raising the minimum to 5 lifts the dynamic limit of 3 to 5.
        assertEquals(List.of("Minimum players set to 5. Current limit: 5 players."), run("dynplay setmin 5", 3));
        // 4 is refused because it is below the minimum of 5; 30 is accepted but cut to the base of
        // 20, and that maximum then refuses a minimum of 21.
        assertEquals(List.of("FAIL The maximum cannot be below the minimum of 5 players."), run("dynplay setmax 4", 3));
        assertEquals(List.of("Maximum players set to 20. Current limit: 5 players.",
                "The maximum was clamped to the server's base of 20 players."), run("dynplay setmax 30", 3));
        assertEquals(List.of("FAIL The minimum cannot be above the maximum of 20 players."), run("dynplay setmin 21", 3));
        assertEquals(List.of("Maximum player cap disabled. Current limit: 5 players."), run("dynplay setmax 0", 3));
    }

    @Test
    void configFileWrittenByCommandsAndReadByReload() throws Exception {
        // No file exists yet because startServer deleted it.
        assertEquals(List.of("FAIL Could not reload the DynPlay config: config/dynplay-server.toml is missing or unreadable."),
                run("dynplay reload", 4));
        // interval takes no value below 20.
        assertEquals(List.of("FAIL Integer must not be less than 20, found 5"), run("dynplay interval 5", 4));
        assertEquals(List.of("Update interval set to 40 ticks."), run("dynplay interval 40", 4));
        assertTrue(Files.readString(CONFIG).contains("updateIntervalTicks = 40"));
        // The edit turns thresholds on with "0.0:4". The in-memory interval is then set back to
        // 100, so the reload must read 40 from the file and apply the limit of 4 at once.
        Files.writeString(CONFIG, Files.readString(CONFIG)
                .replace("useManualThresholds = false", "useManualThresholds = true")
                .replace("cpuThresholds = []", "cpuThresholds = [\"0.0:4\"]"));
        DynPlayConfig.UPDATE_INTERVAL_TICKS.set(100);
        assertEquals(List.of("DynPlay config reloaded. Current limit: 4 players."), run("dynplay reload", 4));
        assertEquals(40, DynPlayConfig.UPDATE_INTERVAL_TICKS.get());
        run("dynplay set 9", 4);
        run("dynplay enable", 4);
        // 40 ticks is one interval, after which the limit must be 4, not the manual 9.
        tick(40);
        assertEquals(4, server.getMaxPlayers());
    }

    @Test
    void allowedPlayersFromCurveAndThresholds() {
        // On the curve with a base of 20, load 0.5 gives 11, a negative load gives the full 20,
        // and load 4.0 gives 6.
        assertEquals(11, DynPlayConfig.calculateAllowedPlayers(0.5, 20));
        assertEquals(20, DynPlayConfig.calculateAllowedPlayers(-3.0, 20));
        assertEquals(6, DynPlayConfig.calculateAllowedPlayers(4.0, 20));
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(true);
        // "bad", "0.1:x", "-0.5:1", "0.2:-1" and "0.3:4:5" are malformed; load 0.4 must still give
        // 20, so none of them takes part.
        DynPlayConfig.CPU_THRESHOLDS.set(List.of("0.5:40", "0.8:12", "0.9:2", "bad", "0.1:x", "-0.5:1", "0.2:-1", "0.3:4:5"));
        // 0.85 picks the highest valid threshold at or below it, 0.8, which gives 12. 0.6 picks
        // 0.5:40, which is capped at the base of 20, and 1.0 picks 0.9, which gives 2.
        assertEquals(12, DynPlayConfig.calculateAllowedPlayers(0.85, 20));
        assertEquals(20, DynPlayConfig.calculateAllowedPlayers(0.6, 20));
        assertEquals(20, DynPlayConfig.calculateAllowedPlayers(0.4, 20));
        assertEquals(2, DynPlayConfig.calculateAllowedPlayers(1.0, 20));
    }

    @Test
    void limitsClampedByMinMaxAndBase() {
        DynPlayConfig.MIN_ALLOWED_PLAYERS.set(30);
        // A minimum of 30 above a base of 20 yields 20, so the base wins over the minimum. A base
        // of 0 imposes no cap, so the minimum gives 30, and a maximum of 25 then cuts that to 25.
        assertEquals(20, DynPlayConfig.enforceMaxPlayers(5, 20));
        assertEquals(30, DynPlayConfig.enforceMaxPlayers(5, 0));
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(25);
        assertEquals(25, DynPlayConfig.enforceMaxPlayers(5, 0));
        assertEquals(20, DynPlayConfig.getEffectiveBasePlayers(20));
        // Once exceeding the base is allowed, a request of 40 is capped only by the maximum of 25,
        // which also becomes the effective base.
        DynPlayConfig.ALLOW_EXCEED_BASE_MAX.set(true);
        assertEquals(25, DynPlayConfig.enforceMaxPlayers(40, 20));
        assertEquals(25, DynPlayConfig.getEffectiveBasePlayers(20));
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(0);
        // With no maximum, a negative base of -4 still yields an effective base of 1.
        assertEquals(1, DynPlayConfig.getEffectiveBasePlayers(-4));
    }
}
