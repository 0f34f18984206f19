// Stand-in for Minecraft's SoundManager, written for this project's build and host programs; not the real class.
package net.minecraft.client.sounds;

/** Plays nothing here. */
public class SoundManager {
    public void play(String sound) {
    }
}
