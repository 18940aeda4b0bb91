// Stand-in for the NeoForge loader and the Minecraft dedicated server (or client): loads the mod as
// they do and drives it from standard input, the server console. Arguments: [maxPlayers] for the
// server (20 when none is given), or "client NAME" for the client.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import de.solvolor.dynplay.DynPlay;
import de.solvolor.dynplay.DynPlayClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public final class Host {
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    /** Prints a command reply rendered, failures marked. */
    private static final BiConsumer<Component, Boolean> CONSOLE =
            (message, failure) -> System.out.println((failure ? "[failure] " : "") + message.getString());
    public static ModContainer container;
    public static MinecraftServer server;
    public static CommandDispatcher<CommandSourceStack> dispatcher;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("client")) {
            startClient(args.length > 1 ? args[1] : "Dev");
            return;
        }
        startServer(args.length > 0 ? Integer.parseInt(args[0]) : 20);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Unlike a real dedicated server, nothing ticks on its own: time moves only on a "tick N"
        // line, and the loop ends when standard input closes.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                console(line.trim());
            }
        }
    }

    /** The loader's part, once per process: reads the mod's metadata and language file, then constructs DynPlay. */
    public static ModContainer loadMod() throws Exception {
        if (container == null) {
            // Only the first mods entry is read, where NeoForge's loader loads every mod the file
            // lists.
            Config mods = new TomlParser().parse(resource("META-INF/neoforge.mods.toml"));
            String modId = mods.<List<Config>>get("mods").get(0).get("modId");
            Component.LANGUAGE.putAll(new Gson().<Map<String, String>>fromJson(
                    resource("assets/" + modId + "/lang/en_us.json"), new TypeToken<Map<String, String>>() { }.getType()));
            container = new ModContainer(modId);
            new DynPlay(MOD_BUS, container);
        }
        return container;
    }

    /** The dedicated server's start: commands are registered, then ServerAboutToStartEvent is posted. */
    public static MinecraftServer startServer(int maxPlayers) throws Exception {
        loadMod();
        server = new MinecraftServer(maxPlayers);
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        return server;
    }

    /** The client's start: DynPlayClient is constructed and subscribed, client setup runs, the config screen opens. */
    public static Screen startClient(String name) throws Exception {
        new Minecraft(new User(name));
        loadMod();
        new DynPlayClient(container);
        MOD_BUS.register(DynPlayClient.class);
        MOD_BUS.post(new FMLClientSetupEvent());
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(container, new Screen());
        ModContainer shown = ((ConfigurationScreen) screen).getContainer();
        System.out.println("Opened " + screen.getClass().getSimpleName() + " for mod " + shown.getModId()
                + " with configs " + shown.getConfigs().keySet());
        return screen;
    }

    /** A player joins; the reply says whether they stayed or were kicked, and why. */
    public static String join(String name, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(new ServerLevel(server), name, permissionLevel);
        server.getPlayerList().placeNewPlayer(player);
        Component reason = player.connection.getDisconnectReason();
        return reason == null ? name + " joined the game" : name + " was kicked: " + reason.getString();
    }

    /** Runs a command and reports a refused one as a failure. */
    private static void run(String command, CommandSourceStack source) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println("[failure] " + e.getMessage());
        }
    }

    private static void console(String line) throws Exception {
        String[] words = line.split(" +", 3);
        // join, list and as are words of this console only, not Minecraft commands. join NAME op
        // gives level 4 and any other join gives level 0; every other line runs at level 4, like
        // the real server console.
        switch (words[0]) {
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    server.tickServer();
                }
            }
            case "join" -> System.out.println(join(words[1], words.length > 2 && words[2].equals("op") ? 4 : 0));
            case "list" -> System.out.println("Players online (" + server.getPlayerCount() + " of max "
                    + server.getMaxPlayers() + "): " + String.join(", ",
                    server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList()));
            case "as" -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
                if (player == null) {
                    System.out.println("[failure] No player named " + words[1] + " is online");
                } else {
                    run(words[2], new CommandSourceStack(player.getPermissionLevel(), server, CONSOLE));
                }
            }
            default -> run(line, new CommandSourceStack(4, server, CONSOLE));
        }
    }

    private static Reader resource(String path) {
        return new InputStreamReader(Host.class.getClassLoader().getResourceAsStream(path), StandardCharsets.UTF_8);
    }
}
