// Stand-in for Fabric API's ServerLifecycleEvents, written for this project's build and host programs; not the real class.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /** After the server has stopped and saved. */
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(listeners -> server ->
        listeners.forEach(l -> l.onServerStopped(server)));

    private ServerLifecycleEvents() {
    }

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
