// Stand-in for Minecraft's Options, written for this project's build and host programs; not the real class.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

/** The game settings the mod reads: volume per sound category, 1.0 for every one here. */
public class Options {
    public float getSoundSourceVolume(SoundSource source) {
        return 1f;
    }
}
