// Stand-in for the NeoForge loader's ModConfig: the kinds of config a mod registers.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    /**
     * Only SERVER here; NeoForge also has COMMON and CLIENT.
     */
    public enum Type {
        SERVER
    }
}
