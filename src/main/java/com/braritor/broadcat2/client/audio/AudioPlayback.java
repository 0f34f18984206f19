package com.braritor.broadcat2.client.audio;

import com.braritor.broadcat2.Broadcat2;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the cast's sound on the default output, at the volume last set. */
public final class AudioPlayback {
    /** Chunks queued at most, about 200 ms; older ones are dropped. */
    private static final int MAX_QUEUED = 10;

    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile SourceDataLine line;
    private volatile float volume = 1f;

    /** @return whether the output and its playback thread could be started */
    public synchronized boolean start() {
        if (line != null) return true;
        try {
            SourceDataLine opened = AudioSystem.getSourceDataLine(SoundSource.FORMAT);
            // Five chunks (100 ms) of line buffer ride out a late packet without lagging far.
            opened.open(SoundSource.FORMAT, SoundSource.CHUNK_BYTES * 5);
            opened.start();
            line = opened;
            Thread thread = new Thread(() -> play(opened), "broadcat2-audio-out");
            thread.setDaemon(true);
            thread.start();
            return true;
        } catch (Exception e) {
            Broadcat2.LOGGER.debug("No sound output", e);
            return false;
        }
    }

    /** Queues a chunk of wire-format sound. */
    public void accept(byte[] pcm) {
        if (line == null || pcm == null) return;
        queue.offer(pcm);
        while (queue.size() > MAX_QUEUED) queue.poll();
    }

    /** @param volume 0 is silent, 1 as sent, 2 twice as loud */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float volume() {
        return volume;
    }

    public boolean isRunning() {
        return line != null;
    }

    public synchronized void stop() {
        SourceDataLine closing = line;
        line = null;
        queue.clear();
        if (closing != null) closing.close();
    }

    private void play(SourceDataLine out) {
        try {
            while (line == out) {
                byte[] pcm = queue.poll(100, TimeUnit.MILLISECONDS);
                if (pcm == null) continue;
                byte[] scaled = new byte[pcm.length & ~1];
                float v = volume;
                for (int i = 0; i < scaled.length; i += 2) {
                    int sample = Math.round((short) (pcm[i] & 0xFF | pcm[i + 1] << 8) * v);
                    // Clipped rather than wrapped: 20000 at volume 2 plays as 32767, not -25536.
                    sample = Math.clamp(sample, Short.MIN_VALUE, Short.MAX_VALUE);
                    scaled[i] = (byte) sample;
                    scaled[i + 1] = (byte) (sample >> 8);
                }
                out.write(scaled, 0, scaled.length);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
