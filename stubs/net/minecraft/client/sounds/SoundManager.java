// Stand-in for Minecraft's SoundManager, written for this project's build and host programs; not the real class.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

/** Plays nothing here; it keeps the names of the sounds asked for, in order. */
public class SoundManager {
    private final List<String> played = new ArrayList<>();

    public synchronized void play(String sound) {
        played.add(sound);
    }

    public synchronized List<String> played() {
        return List.copyOf(played);
    }
}
