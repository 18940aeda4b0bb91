/*
 * Starts the client once through Host.startClient as user Steve, keeping the screen it opens and
 * everything printed to stderr meanwhile, so each test only inspects those results.
 */
package de.solvolor.dynplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod as the stand-in loader starts it on a client: DynPlayClient on the mod bus, the config screen from its container. */
class DynPlayClientTest {
    private static String log;
    private static Screen screen;

    @BeforeAll
    static void startClient() throws Throwable {
        // @BeforeAll runs once for the class, so both static fields are filled before any test;
        // stderrOf captures the start because the setup messages checked below appear in stderr.
        log = DynPlayServerTest.stderrOf(() -> screen = Host.startClient("Steve"));
    }

    @Test
    void configScreenIsForTheModsServerSpec() {
        // The cast throws ClassCastException if the screen factory the mod registered returns any
        // other screen type.
        ConfigurationScreen config = (ConfigurationScreen) screen;
        assertSame(Host.container, config.getContainer());
        assertEquals(DynPlayConfig.SPEC, config.getContainer().getConfigs().get(ModConfig.Type.SERVER));
    }

    @Test
    void clientSetupLogsUserName() {
        assertTrue(log.contains("HELLO FROM CLIENT SETUP"), log);
        assertTrue(log.contains("MINECRAFT NAME >> Steve"), log);
    }
}
