package com.braritor.broadcat2.client.audio;

import com.braritor.broadcat2.Broadcat2;
import com.braritor.broadcat2.client.Broadcat2Config;
import com.braritor.broadcat2.client.capture.WindowCapture;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import java.util.ArrayList;
import java.util.List;

/** Where the streamed sound comes from. Everything it reads is in {@link #FORMAT}. */
public interface SoundSource {
    /** The wire format: 48 kHz, 16-bit signed little-endian, mono. */
    AudioFormat FORMAT = new AudioFormat(48_000f, 16, 1, true, false);

    /** Bytes in one 20 ms chunk. */
    int CHUNK_BYTES = 1_920;

    /** Either a source or why there is none. */
    record Result(SoundSource source, String problem) {
    }

    String describe();

    boolean isMicrophone();

    /** @return the next 20 ms chunk, or null when none is ready yet */
    byte[] read() throws Exception;

    void close();

    /**
     * Opens the source the settings ask for.
     *
     * @param pid the streamed window's process, or 0 when a monitor is streamed
     */
    static Result open(Broadcat2Config cfg, long pid) {
        if (!cfg.audio) return new Result(null, "sound is off");
        // "\0window" and "\0system" are the settings' own choices; the NUL keeps them apart from
        // any device name. Blank means whatever plays: the system sound.
        String device = cfg.audioDevice == null ? "" : cfg.audioDevice;
        try {
            if ("\0window".equals(device)) {
                if (pid == 0) return new Result(null, "no window is streamed, so there is no window sound");
                return new Result(WasapiCapture.ofProcess(pid), null);
            }
            if (device.isBlank() || "\0system".equals(device)) {
                if (WindowCapture.supported()) return new Result(WasapiCapture.ofSystem(), null);
                for (AudioCapture.Device d : AudioCapture.devices()) {
                    if (d.loopback()) return new Result(LineSource.open(d), null);
                }
                return new Result(null, "no loopback recording device (such as Stereo Mix) was found");
            }
            for (AudioCapture.Device d : AudioCapture.devices()) {
                if (!d.name().equals(device)) continue;
                if (!d.loopback() && !cfg.allowMicrophone) {
                    return new Result(null, "\"" + device + "\" is a microphone; /broadcat2 audio microphone "
                            + device + " streams it");
                }
                return new Result(LineSource.open(d), null);
            }
            return new Result(null, "no recording device \"" + device + "\"");
        } catch (Throwable t) {
            Broadcat2.LOGGER.warn("Could not open the sound source", t);
            return new Result(null, "could not record sound: " + t.getMessage());
        }
    }

    /** A Java Sound recording line, converted to the wire format. */
    final class LineSource implements SoundSource {
        private final AudioCapture.Device device;
        private final TargetDataLine line;
        private final AudioInputStream in;
        /** Bytes the line holds for one chunk in its own format. */
        private final int lineChunkBytes;

        private LineSource(AudioCapture.Device device, TargetDataLine line) {
            this.device = device;
            this.line = line;
            AudioFormat own = line.getFormat();
            AudioInputStream raw = new AudioInputStream(line);
            this.in = own.matches(FORMAT) ? raw : AudioSystem.getAudioInputStream(FORMAT, raw);
            // 20 ms of the line's own bytes: 44.1 kHz 16-bit stereo gives 882 frames of 4 bytes.
            this.lineChunkBytes = (int) (own.getFrameRate() / 50) * own.getFrameSize();
        }

        static LineSource open(AudioCapture.Device device) throws Exception {
            Mixer mixer = AudioCapture.mixer(device.name());
            if (mixer == null) throw new IllegalStateException("\"" + device.name() + "\" is gone");
            for (AudioFormat format : formats(mixer)) {
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
                if (!mixer.isLineSupported(info)) continue;
                TargetDataLine line = (TargetDataLine) mixer.getLine(info);
                line.open(format, (int) (format.getFrameRate() / 5) * format.getFrameSize());
                line.start();
                return new LineSource(device, line);
            }
            throw new IllegalStateException("\"" + device.name() + "\" offers no format we can convert");
        }

        /** The wire format first, then the line's own formats that convert to it. */
        private static List<AudioFormat> formats(Mixer mixer) {
            List<AudioFormat> out = new ArrayList<>(List.of(FORMAT));
            for (Line.Info info : mixer.getTargetLineInfo()) {
                if (!(info instanceof DataLine.Info data)) continue;
                for (AudioFormat f : data.getFormats()) {
                    // Drivers list open-ended formats; the likeliest rate and channel count stand
                    // in for an unspecified one, so the line can be opened with them.
                    float rate = f.getSampleRate() == AudioSystem.NOT_SPECIFIED ? 48_000f : f.getSampleRate();
                    int channels = f.getChannels() == AudioSystem.NOT_SPECIFIED ? 2 : f.getChannels();
                    if (f.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED) continue;
                    AudioFormat concrete = new AudioFormat(f.getEncoding(), rate, f.getSampleSizeInBits(),
                            channels, (f.getSampleSizeInBits() + 7) / 8 * channels, rate, f.isBigEndian());
                    if (AudioSystem.isConversionSupported(FORMAT, concrete)) out.add(concrete);
                }
            }
            return out;
        }

        @Override
        public String describe() {
            return device.name();
        }

        @Override
        public boolean isMicrophone() {
            return !device.loopback();
        }

        @Override
        public byte[] read() throws Exception {
            // Waiting for a whole chunk keeps the read below from blocking the capture thread.
            if (line.available() < lineChunkBytes) return null;
            byte[] chunk = in.readNBytes(CHUNK_BYTES);
            return chunk.length == CHUNK_BYTES ? chunk : null;
        }

        @Override
        public void close() {
            line.close();
        }
    }
}
