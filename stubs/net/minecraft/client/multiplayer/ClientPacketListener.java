// Stand-in for Minecraft's ClientPacketListener, written for this project's build and host programs; not the real class.
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The client's side of the connection to a server; here it keeps the tab list. Skins cannot be
 * downloaded, so each player gets a plain skin made from their name, registered like a downloaded one.
 */
public class ClientPacketListener {
    private final Map<String, PlayerInfo> players = new ConcurrentHashMap<>();

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Replaces the tab list with the server's list of names; runs on the client thread. */
    public void setPlayers(Collection<String> names) {
        Map<String, String> wanted = new ConcurrentHashMap<>();
        for (String name : names) wanted.put(name.toLowerCase(Locale.ROOT), name);
        players.keySet().retainAll(wanted.keySet());
        wanted.forEach((key, name) -> players.computeIfAbsent(key, k -> {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Identifier texture = Identifier.fromNamespaceAndPath("minecraft", "skins/" + id);
            Minecraft.getInstance().getTextureManager().register(texture, plainSkin(name));
            return new PlayerInfo(new PlayerSkin(texture));
        }));
    }

    /** A 64x64 skin whose face (8..16, 8..16) has hair, skin and eyes in colours taken from the name. */
    private static DynamicTexture plainSkin(String name) {
        DynamicTexture skin = new DynamicTexture("skin " + name, 64, 64, true);
        int hash = name.hashCode();
        int hair = 0xFF000000 | (hash & 0x7F7F7F);
        int face = 0xFFE0A080 - ((hash >>> 24) & 0x1F) * 0x010101;
        int eyes = 0xFF000000 | ((hash >>> 8) & 0x3F3FFF);
        for (int y = 8; y < 16; y++) {
            for (int x = 8; x < 16; x++) {
                boolean eye = y == 12 && (x == 9 || x == 10 || x == 13 || x == 14);
                skin.getPixels().setPixel(x, y, y < 10 ? hair : eye ? (x == 9 || x == 14 ? 0xFFFFFFFF : eyes) : face);
            }
        }
        skin.upload();
        return skin;
    }
}
