// Stand-in for Minecraft's Minecraft, written for this project's build and host programs; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.level.Level;

/**
 * The client: its window, font, textures, the open screen, the player and level while connected,
 * and the queue of tasks the client thread runs at the start of each tick.
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public volatile LocalPlayer player;
    public volatile Level level;
    public Screen screen;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Window window) {
        this.window = window;
        this.gameRenderer = new GameRenderer(new RenderTarget("main", window.getWidth(), window.getHeight()));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the client thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task, including those queued meanwhile. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Closes the open screen (calling its removed) and shows the new one, laid out for the window. */
    public void setScreenAndShow(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPacketListener getConnection() {
        LocalPlayer current = player;
        return current == null ? null : current.connection;
    }
}
