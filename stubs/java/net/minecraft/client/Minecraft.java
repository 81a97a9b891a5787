// Stand-in de net.minecraft.client.Minecraft (Minecraft 1.21.1) : le client, créé une fois par le lanceur.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {

    private static Minecraft instance;

    public final File gameDirectory;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Font font;
    public final Options options;
    public final Gui gui;

    private final Window window;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = new Window("Minecraft* 1.21.1");
        this.font = new Font();
        this.options = new Options();
        this.gui = new Gui();
    }

    public static Minecraft getInstance() { return instance; }

    /** Comme MC : ScreenEvent.Closing puis removed() pour l'écran remplacé, puis init du nouveau à la taille GUI. */
    public void setScreen(Screen guiScreen) {
        Screen old = screen;
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        // This stub posts no ScreenEvent.Opening and leaves a null screen as null, while Minecraft
        // opens the title screen when no level is loaded, or the death screen for a dead player.
        screen = guiScreen;
        if (guiScreen != null) guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Tâche exécutée au prochain tick client (runTasks). */
    public void execute(Runnable task) { pendingTasks.add(task); }

    /** Exécute les tâches en attente ; le lanceur l'appelle à chaque tick client. */
    public void runTasks() {
        for (Runnable task; (task = pendingTasks.poll()) != null; ) task.run();
    }

    public Window getWindow() { return window; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(IntegratedServer singleplayerServer) { this.singleplayerServer = singleplayerServer; }

    public ServerData getCurrentServer() { return currentServer; }

    public void setCurrentServer(ServerData currentServer) { this.currentServer = currentServer; }
}
