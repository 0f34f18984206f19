package com.braritor.broadcat2.client.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The recording devices Java Sound knows, told apart into loopback devices and microphones. */
public final class AudioCapture {
    /**
     * Words in a device's name that mark it as recording what the speakers play, such as
     * "Stereo Mix (Realtek Audio)" on Windows or "Monitor of Built-in Audio" under PulseAudio.
     */
    private static final List<String> LOOPBACK_WORDS =
            List.of("stereo mix", "what u hear", "wave out mix", "loopback", "monitor of");

    private AudioCapture() {
    }

    /** A recording device, by its Java Sound mixer name. */
    public record Device(String name, boolean loopback) {
        @Override
        public String toString() {
            return name + (loopback ? " (loopback)" : " (microphone)");
        }
    }

    /** Every mixer that offers a recording line. */
    public static List<Device> devices() {
        List<Device> out = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // Outputs such as speakers offer no recording line.
            if (mixer(info.getName()) == null) continue;
            String lower = info.getName().toLowerCase(Locale.ROOT);
            out.add(new Device(info.getName(), LOOPBACK_WORDS.stream().anyMatch(lower::contains)));
        }
        return out;
    }

    /** Whether {@code name} is a listed device that is not a loopback one. */
    public static boolean isMicrophone(String name) {
        return devices().stream().anyMatch(d -> d.name().equals(name) && !d.loopback());
    }

    /** The mixer of that name with a recording line, or null. */
    static Mixer mixer(String name) {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (!info.getName().equals(name)) continue;
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                if (mixer.isLineSupported(new Line.Info(TargetDataLine.class))) return mixer;
            } catch (Exception ignored) {
                // A mixer that cannot be reached is left out.
            }
        }
        return null;
    }
}
