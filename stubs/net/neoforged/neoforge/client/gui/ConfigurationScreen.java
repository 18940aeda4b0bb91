// Stand-in for NeoForge's ConfigurationScreen: the generic config screen for a mod's container;
// it keeps its container and parent and draws nothing here.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/**
 * Draws no config entries, unlike NeoForge's screen.
 */
public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        this.container = container;
        this.parent = parent;
    }

    public ModContainer getContainer() {
        return container;
    }
}
