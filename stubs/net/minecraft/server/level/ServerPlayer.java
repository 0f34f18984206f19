// Stand-in for Minecraft's ServerPlayer, written for this project's build and host programs; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A connected player on the server; the host program sets {@link #connection}. */
public class ServerPlayer extends Player {
    public volatile ServerGamePacketListenerImpl connection;

    public ServerPlayer(Level level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /** Shows the message in this player's chat and on the server console. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getGameProfile().name() + "] " + message.getString());
        if (connection != null) {
            connection.sendSystemMessage(message);
        }
    }
}
