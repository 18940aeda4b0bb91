/*
 * Declares the player-limit settings as a ModConfigSpec, and copies them between the live spec
 * values and dynplay-server.toml in the config directory through a NightConfig file handle.
 * calculateAllowedPlayers turns a CPU load into a player limit, either by picking a manual
 * threshold entry or by a logarithmic curve over the effective base count. Every branch of
 * calculateAllowedPlayers ends in enforceMaxPlayers, which applies the minimum, the optional
 * ceiling and the server.properties cap. All state lives in the static config values, so results
 * follow any reload or set at once.
 */
package de.solvolor.dynplay;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class DynPlayConfig {
    /**
     * Each field below registers itself on this builder during static initialisation, so every
     * define must run before SPEC is built, or that key would be left out of the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("dynplay-server.toml");

    public static final ModConfigSpec.BooleanValue USE_MANUAL_THRESHOLDS = BUILDER
            .comment("Set to true to use manual CPU thresholds for player limits.")
            .define("useManualThresholds", false);

    /**
     * The validator rejects entries that are not "percent:players" strings, so the default empty
     * list passes and malformed entries are refused by the spec.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CPU_THRESHOLDS = BUILDER
            .comment(
                    "CPU load thresholds mapping to allowed player counts.",
                    "Each entry must be of the form '<percentage>:<allowedPlayers>'.",
                    "Percentages should be between 0.0 and 1.0.",
                    "Example thresholds (uncomment and tweak):",
                    "cpuThresholds = [\"0.5:40\", \"0.8:20\"]"
            )
            .defineListAllowEmpty("cpuThresholds", List.of(), DynPlayConfig::validateThresholdEntry);

    /**
     * The lower bound of 20 keeps checks at least that many ticks apart; the default is 100.
     */
    public static final ModConfigSpec.IntValue UPDATE_INTERVAL_TICKS = BUILDER
            .comment("Number of server ticks between CPU load checks and player limit updates.")
            .defineInRange("updateIntervalTicks", 100, 20, Integer.MAX_VALUE);

    public static final ModConfigSpec.BooleanValue ALLOW_ADMINS = BUILDER
            .comment("Allow admins to bypass the player limit.")
            .define("allowAdmins", true);

    public static final ModConfigSpec.IntValue MIN_ALLOWED_PLAYERS = BUILDER
            .comment("Global minimum number of allowed players.")
            .defineInRange("minAllowedPlayers", 1, 1, Integer.MAX_VALUE);

    /**
     * Zero is the only value that disables the ceiling; both enforceMaxPlayers and
     * getEffectiveBasePlayers test for a value above 0.
     */
    public static final ModConfigSpec.IntValue MAX_ALLOWED_PLAYERS = BUILDER
        .comment("Additional ceiling for DynPlay. Set to 0 to disable.")
        .defineInRange("maxAllowedPlayers", 0, 0, Integer.MAX_VALUE);

    public static final ModConfigSpec.BooleanValue ALLOW_EXCEED_BASE_MAX = BUILDER
        .comment("Allow DynPlay to exceed the server.properties max player count.")
        .define("allowExceedBaseMaxPlayers", false);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private DynPlayConfig() {
    }

    /**
     * Returns false without creating anything when the file is absent. Each key overwrites its
     * spec value only when the stored type matches, so missing or mistyped keys keep their current
     * values and the call still returns true.
     */
    public static boolean reloadFromDisk() {
        try {
            ensureConfigDirectory();
        } catch (IOException exception) {
            DynPlay.LOGGER.error("Failed to prepare dynplay config directory", exception);
            return false;
        }

        if (!Files.exists(CONFIG_PATH)) {
            return false;
        }

        // try-with-resources closes the file handle on both the success and the exception path.
        try (CommentedFileConfig configData = CommentedFileConfig.builder(CONFIG_PATH).sync().build()) {
            configData.load();

            applyBoolean(configData, "useManualThresholds", USE_MANUAL_THRESHOLDS);
            applyBoolean(configData, "allowAdmins", ALLOW_ADMINS);
            applyInt(configData, "minAllowedPlayers", MIN_ALLOWED_PLAYERS);
            applyInt(configData, "maxAllowedPlayers", MAX_ALLOWED_PLAYERS);
            applyBoolean(configData, "allowExceedBaseMaxPlayers", ALLOW_EXCEED_BASE_MAX);
            applyInt(configData, "updateIntervalTicks", UPDATE_INTERVAL_TICKS);
            applyStringList(configData, "cpuThresholds", CPU_THRESHOLDS);

            return true;
        } catch (Exception exception) {
            DynPlay.LOGGER.error("Failed to reload dynplay config", exception);
            return false;
        }
    }

    /**
     * The existing file is loaded before the seven keys are set, so any other keys already in it
     * are written back as they were.
     */
    public static boolean saveToDisk() {
        try {
            ensureConfigDirectory();
        } catch (IOException exception) {
            DynPlay.LOGGER.error("Failed to prepare dynplay config directory", exception);
            return false;
        }

        try (CommentedFileConfig configData = CommentedFileConfig.builder(CONFIG_PATH).sync().build()) {
            configData.load();

            configData.set("useManualThresholds", USE_MANUAL_THRESHOLDS.get());
            configData.set("allowAdmins", ALLOW_ADMINS.get());
            configData.set("minAllowedPlayers", MIN_ALLOWED_PLAYERS.get());
            configData.set("maxAllowedPlayers", MAX_ALLOWED_PLAYERS.get());
            configData.set("allowExceedBaseMaxPlayers", ALLOW_EXCEED_BASE_MAX.get());
            configData.set("updateIntervalTicks", UPDATE_INTERVAL_TICKS.get());
            // Hands NightConfig a fresh ArrayList rather than the spec's own list object.
            configData.set("cpuThresholds", new ArrayList<>(CPU_THRESHOLDS.get()));

            configData.save();
            return true;
        } catch (Exception exception) {
            DynPlay.LOGGER.error("Failed to save dynplay config", exception);
            return false;
        }
    }

    private static void applyBoolean(CommentedFileConfig configData, String key, ModConfigSpec.BooleanValue target) {
        Object value = configData.get(key);
        // Non-Boolean values are ignored, so a quoted "true" in the file leaves the setting
        // unchanged.
        if (value instanceof Boolean bool) {
            target.set(bool);
        }
    }

    private static void applyInt(CommentedFileConfig configData, String key, ModConfigSpec.IntValue target) {
        Object value = configData.get(key);
        // Any Number is accepted and narrowed with intValue, so 2.9 becomes 2.
        if (value instanceof Number number) {
            target.set(number.intValue());
        }
    }

    private static void applyStringList(CommentedFileConfig configData, String key, ModConfigSpec.ConfigValue<List<? extends String>> target) {
        Object value = configData.get(key);
        // Each element is turned into text with String.valueOf, so a bare 5 becomes "5"; entries
        // that are not valid pairs are later dropped by parseThresholds.
        if (value instanceof List<?> list) {
            List<String> sanitized = new ArrayList<>();
            for (Object entry : list) {
                sanitized.add(String.valueOf(entry));
            }
            target.set(sanitized);
        }
    }

    private static void ensureConfigDirectory() throws IOException {
        Path parent = CONFIG_PATH.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Entries with the same percentage overwrite each other, so the last one wins. Example:
     * ["0.5:40", "0.8:20"] gives {0.8=20, 0.5=40}, iterated from 0.8 down.
     */
    public static Map<Double, Integer> parseThresholds() {
        // Sorted by threshold, highest first
        Map<Double, Integer> thresholds = new TreeMap<>((a, b) -> Double.compare(b, a));
        for (String entry : CPU_THRESHOLDS.get()) {
            try {
                String[] parts = entry.split(":");
                if (parts.length != 2) continue;
                double percent = Double.parseDouble(parts[0].trim());
                int players = Integer.parseInt(parts[1].trim());
                // Same range rules as validateThresholdEntry, applied again because values set
                // through applyStringList may not have passed the validator.
                if (percent < 0.0 || percent > 1.0 || players < 0) continue;
                thresholds.put(percent, players);
            } catch (NumberFormatException ignored) {
                // malformed entries are skipped
            }
        }
        return thresholds;
    }

    private static boolean validateThresholdEntry(Object obj) {
        if (!(obj instanceof String entry)) return false;
        String[] parts = entry.split(":");
        if (parts.length != 2) return false;
        try {
            double percent = Double.parseDouble(parts[0].trim());
            int players = Integer.parseInt(parts[1].trim());
            return percent >= 0.0 && percent <= 1.0 && players >= 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Load is clamped to 0..1 first. In manual mode the threshold limit is used as is, not scaled
     * by the base count, and still passes through enforceMaxPlayers.
     */
    public static int calculateAllowedPlayers(double cpuLoad, int baseMaxPlayers) {
        cpuLoad = Math.max(0.0, Math.min(cpuLoad, 1.0));
        int basePlayers = getEffectiveBasePlayers(baseMaxPlayers);
        // An empty list, or manual mode turned off, falls through to the logarithmic curve.
        if (USE_MANUAL_THRESHOLDS.get() && !CPU_THRESHOLDS.get().isEmpty()) {
            Map<Double, Integer> thresholds = parseThresholds();
            Integer selectedLimit = null;
            double selectedThreshold = Double.NEGATIVE_INFINITY;
            for (Map.Entry<Double, Integer> entry : thresholds.entrySet()) {
                double threshold = entry.getKey();
                int players = entry.getValue();
                // Among thresholds at or below the load, the smallest player count wins. Example:
                // load 0.9 with {0.8=20, 0.5=40} selects 20. With load 0.3 nothing qualifies, and
                // the base count is used instead.
                if (cpuLoad >= threshold && (selectedLimit == null || players < selectedLimit || (players == selectedLimit && threshold > selectedThreshold))) {
                    selectedLimit = players;
                    selectedThreshold = threshold;
                }
            }
            if (selectedLimit != null) {
                return enforceMaxPlayers(selectedLimit, baseMaxPlayers);
            }
            return enforceMaxPlayers(basePlayers, baseMaxPlayers);
        } else {
            // With load in 0..1, ln(load+1) runs from 0 to about 0.693, so the fraction stays
            // between about 0.307 and 1. Example: load 0.5 gives 1 - 0.405 = 0.595, and base 20
            // yields floor(11.9) = 11.
            double fraction = 1.0 - Math.log(cpuLoad + 1.0);
            fraction = Math.max(0.0, Math.min(1.0, fraction));
            int allowed = (int) Math.floor(basePlayers * fraction);
            return enforceMaxPlayers(allowed, baseMaxPlayers);
        }
    }

    /**
     * Steps run in order and later ones win: floor of 1, then the configured minimum, then the
     * optional ceiling, then the base cap. Example: minimum 10 with ceiling 5 returns 5.
     */
    public static int enforceMaxPlayers(int desired, int baseMaxPlayers) {
        int result = Math.max(1, desired);
        int minimum = Math.max(1, MIN_ALLOWED_PLAYERS.get());
        result = Math.max(result, minimum);

        int configuredMax = MAX_ALLOWED_PLAYERS.get();
        if (configuredMax > 0) {
            result = Math.min(result, configuredMax);
        }

        // A base of 0 or less falls back to the current result, so no server.properties cap
        // applies.
        int base = baseMaxPlayers > 0 ? baseMaxPlayers : result;
        if (!ALLOW_EXCEED_BASE_MAX.get()) {
            result = Math.min(result, Math.max(1, base));
        }

        return result;
    }

    /**
     * When exceeding is allowed, a positive ceiling replaces the base outright: base 20 with
     * ceiling 30 gives 30, and with ceiling 10 gives 10. Otherwise the smaller of the two is used,
     * so base 20 with ceiling 30 gives 20.
     */
    public static int getEffectiveBasePlayers(int baseMaxPlayers) {
        int base = Math.max(1, baseMaxPlayers);
        int configMax = MAX_ALLOWED_PLAYERS.get();
        if (configMax > 0) {
            if (ALLOW_EXCEED_BASE_MAX.get()) {
                base = configMax;
            } else {
                base = Math.min(base, configMax);
            }
        }
        return base;
    }
}
