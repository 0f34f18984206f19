// Stand-in for the machine's sound card, written for this project's host programs; not a real device.
package host.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Java Sound devices for a machine without a sound card: a loopback recorder hearing a stand-in
 * program's 440 Hz tone, a microphone hearing 880 Hz, and speakers that write what they play to
 * the file named by {@value StandInMixer#SPEAKERS_PROPERTY}.
 */
public final class StandInMixers extends MixerProvider {
    private static final StandInMixer[] MIXERS = {
            new StandInMixer("Stereo Mix (stand-in)", 440),
            new StandInMixer("Microphone (stand-in)", 880),
            new StandInMixer("Speakers (stand-in)", 0)
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        Mixer.Info[] out = new Mixer.Info[MIXERS.length];
        for (int i = 0; i < out.length; i++) out[i] = MIXERS[i].getMixerInfo();
        return out;
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (StandInMixer mixer : MIXERS) {
            if (mixer.getMixerInfo().equals(info)) return mixer;
        }
        throw new IllegalArgumentException("Not a stand-in mixer: " + info);
    }
}
