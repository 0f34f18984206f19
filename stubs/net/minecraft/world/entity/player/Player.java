// Stand-in for Minecraft's Player, written for this project's build and host programs; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player in a level, with a position and a sneak flag. */
public abstract class Player {
    private final Level level;
    private final GameProfile gameProfile;
    private volatile Vec3 position = new Vec3(0, 0, 0);
    private volatile boolean shiftKeyDown;

    protected Player(Level level, GameProfile gameProfile) {
        this.level = level;
        this.gameProfile = gameProfile;
    }

    public Level level() {
        return level;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /** Shows a message in this player's chat. */
    public abstract void sendSystemMessage(Component message);
}
