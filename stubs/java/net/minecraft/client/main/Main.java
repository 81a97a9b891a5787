// Stand-in du lanceur de Minecraft et de NeoForge : charge le mod comme FML (bus du mod, abonnés, événements
// de démarrage, greffons JEI), ouvre le monde d'un fichier JSON, puis joue les commandes lues sur l'entrée standard
// (ticks, images, touches, souris) comme le ferait le jeu.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.minecolonies.core.colony.ColonyManager;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.JeiRuntimeStandIn;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;

public final class Main {

    private static Minecraft minecraft;
    private static IntegratedServer server;
    private static ServerPlayer serverPlayer;

    /** L'écran du chat, ici un écran vide. */
    private static final class ChatScreen extends Screen {
        ChatScreen() { super(Component.literal("Chat")); }
    }

    private Main() {}

    /**
     * Unlike Minecraft's Main, which starts the game window and its loop, this replays one command
     * per standard-input line until end of input or "quit"; NumberFormatException is an
     * IllegalArgumentException, so a bad number prints the invalid-command message and the loop
     * goes on.
     */
    public static void main(String[] args) throws Exception {
        boot(args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.strip().equals("quit"); ) {
            try {
                run(line);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("Commande invalide : " + line.strip() + " (" + e.getMessage() + ")");
            }
        }
        // Laisse finir les sauvegardes du mod (fils « galvenia-… »), puis quitte.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("galvenia")) thread.join(2000);
        }
        System.exit(0);
    }

    /** Options : --gameDir DOSSIER (run), --world FICHIER (stubs/world.json), --no-jei. */
    public static void boot(String... args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--gameDir", "run", "--world", "stubs/world.json"));
        boolean jei = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-jei")) jei = false;
            else options.put(args[i], args[++i]);
        }
        minecraft = new Minecraft(new File(options.get("--gameDir")));
        loadMods(jei);
        joinWorld(JsonParser.parseString(Files.readString(Path.of(options.get("--world")))).getAsJsonObject());
    }

    // ── Chargement du mod, comme FML et JEI ──────────────────────────────────

    private static void loadMods(boolean jei) throws Exception {
        List<Class<?>> classes = modClasses();
        List<String> loaded = new ArrayList<>(List.of("minecraft", "neoforge", "minecolonies"));
        if (jei) loaded.add("jei");
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) loaded.add(type.getAnnotation(Mod.class).value());
        }
        ModList.setLoaded(loaded);
        FMLEnvironment.dist = Dist.CLIENT;

        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(mod.value()));
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(Dist.CLIENT)) NeoForge.EVENT_BUS.register(type);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        minecraft.options.keyMappings = modBus.post(new RegisterKeyMappingsEvent()).getKeyMappings().toArray(KeyMapping[]::new);
        modBus.post(new FMLClientSetupEvent());

        if (!jei) return;
        JeiRuntimeStandIn runtime = new JeiRuntimeStandIn();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(JeiPlugin.class)) ((IModPlugin) type.getConstructor().newInstance()).onRuntimeAvailable(runtime);
        }
    }

    /**
     * Les classes du dossier ou du jar qui porte META-INF/neoforge.mods.toml (ici target/classes, où les
     * stand-ins sont aussi compilés : seules les classes annotées comptent), chargées sans être initialisées.
     */
    private static List<Class<?>> modClasses() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        URI toml = loader.getResource("META-INF/neoforge.mods.toml").toURI();
        Path root = toml.getScheme().equals("jar")
                ? FileSystems.newFileSystem(toml, Map.of()).getPath("/")
                : Path.of(toml).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace('/', '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        return classes;
    }

    // ── Monde : serveur intégré, niveaux, joueurs, colonies ──────────────────

    private static void joinWorld(JsonObject world) {
        server = new IntegratedServer(world.get("world").getAsString());
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) serverLevel(dimension);
        JsonElement address = world.get("server");
        if (address == null || address.isJsonNull()) minecraft.setSingleplayerServer(server);
        else minecraft.setCurrentServer(new ServerData(world.get("world").getAsString(), address.getAsString()));

        JsonObject player = world.getAsJsonObject("player");
        GameProfile profile = new GameProfile(UUID.fromString(player.get("uuid").getAsString()), player.get("name").getAsString());
        ResourceKey<Level> dimension = dimension(player.get("dimension").getAsString());
        minecraft.level = new ClientLevel(dimension);
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        minecraft.level.addEntity(minecraft.player);
        serverPlayer = new ServerPlayer(server, serverLevel(dimension), profile);
        JsonArray pos = player.getAsJsonArray("pos");
        teleport(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(), dimension);
        for (JsonElement stack : player.has("inventory") ? player.getAsJsonArray("inventory") : new JsonArray()) {
            give(stack.getAsJsonObject().get("item").getAsString(), stack.getAsJsonObject().get("count").getAsInt());
        }
        PacketDistributor.serverPlayer = serverPlayer;
        // Chaque dimension d'une colonie est chargée ; le stand-in de Level partage son contenu entre client et serveur.
        ColonyManager.load(world, key -> {
            serverLevel(key);
            return new ClientLevel(key);
        });
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id));
    }

    /** Le niveau serveur de la dimension, créé (et inscrit auprès du serveur) à sa première demande. */
    private static ServerLevel serverLevel(ResourceKey<Level> dimension) {
        ServerLevel level = server.getLevel(dimension);
        return level != null ? level : new ServerLevel(server, dimension);
    }

    /** Déplace les deux joueurs ; une autre dimension change le niveau client et le niveau serveur. */
    private static void teleport(double x, double y, double z, ResourceKey<Level> dimension) {
        if (dimension != minecraft.level.dimension()) {
            minecraft.level = new ClientLevel(dimension);
            minecraft.level.addEntity(minecraft.player);
            serverPlayer.setLevel(serverLevel(dimension));
        }
        minecraft.player.setPos(x, y, z);
        serverPlayer.setPos(x, y, z);
    }

    /** Le même joueur des deux côtés : chaque inventaire reçoit sa pile. */
    private static void give(String item, int count) {
        for (Player player : List.of(minecraft.player, serverPlayer)) {
            player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)), count));
        }
    }

    // ── Commandes ────────────────────────────────────────────────────────────

    /** Joue une ligne de commande (voir le README) ; une commande inconnue ou mal formée lève IllegalArgumentException. */
    public static void run(String line) throws InterruptedException {
        String[] words = line.strip().split("\\s+");
        String rest = line.strip().substring(words[0].length()).strip();
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "" -> { }
            case "login" -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
            case "logout" -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
            }
            case "render" -> frame().getRecorded().forEach(System.out::println);
            case "key" -> {
                int key = keyCode(words[1]);
                int scanCode = GLFW.glfwGetKeyScancode(key);
                // With no screen open only KeyMapping.click runs, so the mapping's click count
                // grows but it is never marked as held; the game's keyboard handler also calls
                // KeyMapping.set, with true on press and false on release.
                if (screen == null) KeyMapping.click(InputConstants.getKey(key, scanCode));
                else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode)).isCanceled()) {
                    screen.keyPressed(key, scanCode, 0);
                }
            }
            case "type" -> {
                for (char character : rest.toCharArray()) {
                    if (!NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(needScreen(), character)).isCanceled()) {
                        needScreen().charTyped(character, 0);
                    }
                }
            }
            case "screen" -> minecraft.setScreen(switch (words[1]) {
                case "none" -> null;
                case "chat" -> new ChatScreen();
                case "scroll" -> ColonyManager.openResourceScroll(rest.substring("scroll".length()).strip());
                case "recipes" -> ColonyManager.openRecipeWindow();
                default -> throw new IllegalArgumentException("écran inconnu : " + words[1]);
            });
            case "mouse" -> moveCursor(words);
            case "click" -> {
                double[] at = moveCursor(words);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(needScreen(), at[0], at[1], button)).isCanceled()) {
                    needScreen().mouseClicked(at[0], at[1], button);
                }
            }
            case "drag" -> {
                double[] from = cursor();
                double[] at = moveCursor(words);
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(needScreen(), at[0], at[1])).isCanceled()) {
                    needScreen().mouseDragged(at[0], at[1], 0, at[0] - from[0], at[1] - from[1]);
                }
            }
            case "release" -> {
                double[] at = moveCursor(words);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                needScreen().mouseReleased(at[0], at[1], button);
                // Only the Post event is sent, after the screen has handled the release; NeoForge
                // also posts MouseButtonReleased.Pre before the screen sees it, which can cancel
                // the release.
                NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Post(needScreen(), at[0], at[1], button));
            }
            case "scroll" -> {
                double[] at = moveCursor(words);
                double delta = Double.parseDouble(words[3]);
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(needScreen(), at[0], at[1], delta)).isCanceled()) {
                    needScreen().mouseScrolled(at[0], at[1], 0, delta);
                }
            }
            case "give" -> give(words[1], Integer.parseInt(words[2]));
            case "tp" -> teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    words.length > 4 ? dimension(words[4]) : minecraft.level.dimension());
            default -> throw new IllegalArgumentException("commande inconnue");
        }
    }

    /**
     * Un tick client de 50 ms réelles : tâches en attente, tick du joueur (le mod y lit ses touches), puis une image
     * non écrite, comme les images que MC dessine entre deux ticks (le mod y place ses zones cliquables).
     */
    private static void tick() throws InterruptedException {
        long end = System.nanoTime() + 50_000_000L;
        minecraft.runTasks();
        // Only PlayerTickEvent.Post is posted each tick; the game also posts ClientTickEvent.Pre
        // and Post and ticks the level, none of which happens here.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(minecraft.player));
        frame();
        // Sleeps what is left of the 50 ms: if the tasks and the frame take 20 ms, the sleep is 30
        // ms, and if they take 60 ms, the sleep is 0 rather than a negative wait.
        Thread.sleep(Math.max(0L, (end - System.nanoTime()) / 1_000_000L));
    }

    /** Une image, comme GameRenderer : l'interface en jeu, puis l'écran ouvert. */
    private static GuiGraphics frame() {
        GuiGraphics graphics = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        Screen screen = minecraft.screen;
        if (screen != null) {
            double[] at = cursor();
            // The partial tick is always 0, whereas the game passes the fraction of a tick elapsed
            // since the last one.
            screen.render(graphics, (int) at[0], (int) at[1], 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        return graphics;
    }

    /** Code GLFW d'un nom de touche : H, K, ESCAPE, BACKSPACE, SPACE, ENTER, LEFT… */
    private static int keyCode(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("touche inconnue : " + name);
        }
    }

    private static Screen needScreen() {
        if (minecraft.screen == null) throw new IllegalArgumentException("aucun écran ouvert");
        return minecraft.screen;
    }

    /** Position du curseur GLFW, en coordonnées GUI. */
    private static double[] cursor() {
        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(minecraft.getWindow().getWindow(), x, y);
        double scale = minecraft.getWindow().getGuiScale();
        return new double[] {x[0] / scale, y[0] / scale};
    }

    /** Place le curseur GLFW en (words[1], words[2]), coordonnées GUI, et les rend. */
    private static double[] moveCursor(String[] words) {
        double[] at = {Double.parseDouble(words[1]), Double.parseDouble(words[2])};
        double scale = minecraft.getWindow().getGuiScale();
        GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), at[0] * scale, at[1] * scale);
        return at;
    }
}
