// Stand-in for Minecraft's Options, written for this project's build and host programs; not the real class.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/** The game settings the mod reads: volume per sound category, 1.0 unless set. */
public class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1f);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, Math.clamp(volume, 0f, 1f));
    }
}
