// Stand-in for Minecraft's Component: a translatable text rendered through the language table that
// the host fills from each loaded mod's assets/<modid>/lang/en_us.json.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public final class Component {
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    private final String key;
    private final Object[] args;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    /** A key missing from the table renders as the key itself; each %s takes the next argument. */
    public String getString() {
        return String.format(LANGUAGE.getOrDefault(key, key), args);
    }
}
