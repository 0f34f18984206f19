/*
 * Tests SoundSource.open, which turns config settings and a process id into either a capture
 * source or a problem message. Also tests how AudioCapture sorts devices into loopback and
 * microphone, and how AudioPlayback scales and clips samples by volume. The tests rely on
 * AudioCapture.devices() listing the two named devices. The playback test sends its output to a
 * file through the broadcat2.speakers system property and counts the non-zero samples written
 * there.
 */
package com.braritor.broadcat2.client.audio;

import com.braritor.broadcat2.client.Broadcat2Config;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SoundSourceTest {
    private static final String LOOPBACK = "Stereo Mix (stand-in)";
    private static final String MICROPHONE = "Microphone (stand-in)";

    /**
     * Builds a fresh config on each call, so each case sees only the four settings given here.
     */
    private static SoundSource.Result open(String device, boolean audio, boolean allowMicrophone, long pid) {
        Broadcat2Config cfg = new Broadcat2Config();
        cfg.audioDevice = device;
        cfg.audio = audio;
        cfg.allowMicrophone = allowMicrophone;
        return SoundSource.open(cfg, pid);
    }

    @Test
    void openChoosesTheSourceTheSettingsAskFor() throws Exception {
        // With sound off, neither the device name nor the microphone permission matters.
        SoundSource.Result off = open("", false, true, 0);
        assertNull(off.source());
        assertEquals("sound is off", off.problem());

        // A name starting with a NUL character asks for window sound; with no window streamed,
        // open gives a problem and no source.
        SoundSource.Result window = open("\0window", true, false, 0);
        assertNull(window.source());
        assertTrue(window.problem().contains("no window is streamed"), window.problem());

        // A microphone without allowMicrophone is refused, and the message names the command, with
        // this device, that would allow it.
        SoundSource.Result refused = open(MICROPHONE, true, false, 0);
        assertNull(refused.source());
        assertTrue(refused.problem().contains("/broadcat2 audio microphone " + MICROPHONE), refused.problem());

        SoundSource device = open(LOOPBACK, true, false, 0).source();
        assertEquals(LOOPBACK, device.describe());
        device.close();

        // An empty device name with sound on picks the loopback device, not the microphone.
        SoundSource auto = open("", true, false, 0).source();
        try {
            assertEquals(LOOPBACK, auto.describe());
            assertFalse(auto.isMicrophone());
            byte[] chunk = null;
            // read may return null before any audio is ready, so it is polled up to 100 times at
            // 10 ms; once a chunk comes, it must be exactly CHUNK_BYTES long.
            for (int i = 0; i < 100 && chunk == null; i++) {
                Thread.sleep(10);
                chunk = auto.read();
            }
            assertEquals(SoundSource.CHUNK_BYTES, chunk.length);
        } finally {
            auto.close();
        }

        // The same microphone now opens, because allowMicrophone is true.
        SoundSource mic = open(MICROPHONE, true, true, 0).source();
        try {
            assertEquals(MICROPHONE, mic.describe());
            assertTrue(mic.isMicrophone());
        } finally {
            mic.close();
        }
    }

    @Test
    void devicesAreToldApartIntoLoopbackAndMicrophone() {
        assertTrue(AudioCapture.devices().contains(new AudioCapture.Device(LOOPBACK, true)));
        assertTrue(AudioCapture.devices().contains(new AudioCapture.Device(MICROPHONE, false)));
        // Output devices whose names start with Speakers are not offered as sources.
        assertTrue(AudioCapture.devices().stream().noneMatch(d -> d.name().startsWith("Speakers")));
        assertTrue(AudioCapture.isMicrophone(MICROPHONE));
        assertFalse(AudioCapture.isMicrophone(LOOPBACK));
    }

    @Test
    void playbackScalesByVolumeAndClips(@TempDir Path dir) throws Exception {
        Path speakers = dir.resolve("speakers.pcm");
        // Set before start so playback writes raw little-endian 16-bit samples to this file; it is
        // cleared in finally so the property does not outlive the test.
        System.setProperty("broadcat2.speakers", speakers.toString());
        AudioPlayback playback = new AudioPlayback();
        try {
            assertTrue(playback.start());
            playback.setVolume(0.5f);
            playback.accept(chunk((short) 10_001));
            // The pause lets the first chunk play at volume 0.5 before the volume is raised to 2.
            Thread.sleep(200);
            playback.setVolume(2f);
            playback.accept(chunk((short) 20_000));
            playback.accept(chunk((short) -20_000));
            Thread.sleep(300);
        } finally {
            playback.stop();
            System.clearProperty("broadcat2.speakers");
        }
        ShortBuffer played = ByteBuffer.wrap(Files.readAllBytes(speakers)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        Map<Short, Integer> counts = new HashMap<>();
        while (played.hasRemaining()) {
            short sample = played.get();
            // Zero samples are skipped, so silence written around the chunks does not affect the
            // counts.
            if (sample != 0) counts.merge(sample, 1, Integer::sum);
        }
        int samples = SoundSource.CHUNK_BYTES / 2;
        // 10001 × 0.5 = 5000.5 becomes 5001; 20000 × 2 = 40000 clips to 32767 and −40000 to
        // −32768. Each chunk contributes CHUNK_BYTES/2 samples.
        assertEquals(Map.of((short) 5001, samples, Short.MAX_VALUE, samples, Short.MIN_VALUE, samples), counts);
    }

    private static byte[] chunk(short sample) {
        // Little-endian, matching how the played file is read back.
        ByteBuffer out = ByteBuffer.allocate(SoundSource.CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        while (out.hasRemaining()) out.putShort(sample);
        return out.array();
    }
}
