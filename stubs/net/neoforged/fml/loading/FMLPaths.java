// Stand-in for the NeoForge loader's FMLPaths: the game folder's config/, here under the working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    /**
     * Relative to the working directory; NeoForge's resolves under the game directory.
     */
    public Path get() {
        return Path.of("config");
    }
}
