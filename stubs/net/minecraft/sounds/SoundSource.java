// Stand-in for Minecraft's SoundSource, written for this project's build and host programs; not the real class.
package net.minecraft.sounds;

/** Volume categories; only the master one is read by this project. */
public enum SoundSource {
    MASTER
}
