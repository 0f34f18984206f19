// Stand-in for Minecraft's LocalPlayer, written for this project's build and host programs; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The player this client plays as; system messages go to its chat. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Consumer<Component> chat;

    public LocalPlayer(Level level, GameProfile profile, ClientPacketListener connection, Consumer<Component> chat) {
        super(level, profile);
        this.connection = connection;
        this.chat = chat;
    }

    @Override
    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }
}
