// Stand-in for the machine's sound card, written for this project's host programs; not a real device.
package host.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A line that runs on the wall clock like a sound card. A recording line hears a steady tone;
 * a playing line (tone 0) emits what it is given, or silence when it runs dry, into a file.
 */
final class StandInLine implements TargetDataLine, SourceDataLine, NoControls {
    private static final float RATE = StandInMixer.FORMAT.getFrameRate();

    private final DataLine.Info info;
    private final int toneHz;
    private final String speakersFile;
    private volatile boolean open;
    private volatile boolean running;
    private int bufferBytes;
    /** The device's own frame count: it moves only while the line runs. */
    private long framesAtStart;
    private long startedAt;
    /** Recording: frames handed to the reader. Playing: frames emitted to the file. */
    private long frames;
    /** Playing: bytes written but not yet played. */
    private byte[] queue = new byte[0];
    private int queued;
    private OutputStream out;

    StandInLine(DataLine.Info info, int toneHz, String speakersFile) {
        this.info = info;
        this.toneHz = toneHz;
        this.speakersFile = speakersFile;
    }

    private synchronized long clock() {
        return running ? framesAtStart + (long) ((System.nanoTime() - startedAt) * (double) RATE / 1e9) : framesAtStart;
    }

    @Override
    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!StandInMixer.FORMAT.matches(format)) throw new IllegalArgumentException("Unsupported format " + format);
        if (open) return;
        bufferBytes = bufferSize > 0 ? bufferSize & ~1 : (int) RATE;
        queue = new byte[bufferBytes];
        if (speakersFile != null) {
            try {
                out = new FileOutputStream(speakersFile, true);
            } catch (IOException e) {
                throw new LineUnavailableException("Cannot write " + speakersFile + ": " + e.getMessage());
            }
        }
        open = true;
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() throws LineUnavailableException {
        open(StandInMixer.FORMAT);
    }

    @Override
    public synchronized void close() {
        if (!open) return;
        if (toneHz == 0) settle();
        open = false;
        running = false;
        queued = 0;
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
            // Nothing more will be written anyway.
        }
        out = null;
    }

    @Override
    public synchronized void start() {
        if (!open || running) return;
        startedAt = System.nanoTime();
        running = true;
    }

    @Override
    public synchronized void stop() {
        if (toneHz == 0) settle();
        framesAtStart = clock();
        running = false;
    }

    /** Recording: waits until the tone has played that many bytes, then hands them over. */
    @Override
    public int read(byte[] b, int off, int len) {
        int wanted = len / 2;
        long first;
        synchronized (this) {
            if (!open || !running) return 0;
            // A reader that fell behind a full buffer loses the oldest sound, as with a real card.
            frames = Math.max(frames, clock() - bufferBytes / 2);
            first = frames;
            frames += wanted;
        }
        while (open && clock() < first + wanted) pause();
        for (int i = 0; i < wanted; i++) {
            int sample = (int) Math.round(16_000 * Math.sin(2 * Math.PI * toneHz * (first + i) / RATE));
            b[off + 2 * i] = (byte) sample;
            b[off + 2 * i + 1] = (byte) (sample >> 8);
        }
        return wanted * 2;
    }

    /** Playing: queues the bytes, waiting while the buffer is full. */
    @Override
    public int write(byte[] b, int off, int len) {
        int done = 0;
        len &= ~1;
        while (done < len && open) {
            synchronized (this) {
                settle();
                int n = Math.min(bufferBytes - queued, len - done);
                System.arraycopy(b, off + done, queue, queued, n);
                queued += n;
                done += n;
            }
            if (done < len) pause();
        }
        return done;
    }

    /** Emits to the file what the speakers have played by now: queued sound, else silence. */
    private synchronized void settle() {
        long due = clock() - frames;
        if (due <= 0 || !open) return;
        int sound = (int) Math.min(due, queued / 2) * 2;
        try {
            if (out != null) {
                out.write(queue, 0, sound);
                byte[] silence = new byte[(int) RATE];
                for (long left = due * 2 - sound; left > 0; left -= silence.length) {
                    out.write(silence, 0, (int) Math.min(left, silence.length));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + speakersFile, e);
        }
        System.arraycopy(queue, sound, queue, 0, queued - sound);
        queued -= sound;
        frames += due;
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized int available() {
        if (!open) return 0;
        if (toneHz != 0) return (int) Math.min(bufferBytes, (clock() - frames) * 2);
        settle();
        return bufferBytes - queued;
    }

    @Override
    public void drain() {
        while (open && running && available() < bufferBytes) pause();
    }

    @Override
    public synchronized void flush() {
        if (toneHz == 0) {
            settle();
            queued = 0;
        } else {
            frames = Math.max(frames, clock());
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public AudioFormat getFormat() {
        return StandInMixer.FORMAT;
    }

    @Override
    public int getBufferSize() {
        return bufferBytes;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        if (toneHz == 0) settle();
        return frames;
    }

    @Override
    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / RATE);
    }

    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
