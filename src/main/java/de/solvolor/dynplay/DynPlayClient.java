package de.solvolor.dynplay;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = DynPlay.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = DynPlay.MODID, value = Dist.CLIENT)
public class DynPlayClient {
    /**
     * Lets the in-game mods screen edit this mod's config through NeoForge's generic configuration
     * screen.
     */
    public DynPlayClient(ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    /**
     * Runs only on the physical client and only logs; it does not affect the player limit.
     */
    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        DynPlay.LOGGER.info("HELLO FROM CLIENT SETUP");
        DynPlay.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
    }
}
