// Stand-in for Minecraft's PlayerList, written for this project's build and host programs; not the real class.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The connected players, in the order they joined. */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    /** The player with this UUID, or null. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** Shows the message in every player's chat and on the server console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[Chat] " + message.getString());
        for (ServerPlayer player : players) {
            if (player.connection != null) {
                player.connection.sendSystemMessage(message);
            }
        }
    }
}
