// Stand-in for Minecraft's MinecraftServer, written for this project's build and host programs; not the real class.
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.players.PlayerList;

/** The players and the queue of tasks for the server thread, which the host program runs. */
public class MinecraftServer implements Executor {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList();

    /** Queues a task for the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * Runs queued tasks until System.nanoTime() reaches the deadline; called on the server thread.
     * A task that throws is reported and the rest still run.
     */
    public void runTasksUntil(long deadlineNanos) throws InterruptedException {
        for (long left; (left = deadlineNanos - System.nanoTime()) > 0; ) {
            Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
            try {
                if (task != null) {
                    task.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
