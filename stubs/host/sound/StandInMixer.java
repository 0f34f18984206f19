// Stand-in for the machine's sound card, written for this project's host programs; not a real device.
package host.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** One stand-in device: a recorder hearing a steady tone, or (tone 0) speakers. */
final class StandInMixer implements Mixer, NoControls {
    /** System property naming the file the speakers write raw PCM to; unset discards it. */
    static final String SPEAKERS_PROPERTY = "broadcat2.speakers";

    /** 48 kHz, 16-bit signed little-endian, mono: the one format the lines take. */
    static final AudioFormat FORMAT = new AudioFormat(48_000f, 16, 1, true, false);

    private final Mixer.Info info;
    private final int toneHz;
    private final DataLine.Info lineInfo;
    private boolean open;

    StandInMixer(String name, int toneHz) {
        this.info = new Mixer.Info(name, "stand-in", name, "1") {
        };
        this.toneHz = toneHz;
        this.lineInfo = new DataLine.Info(toneHz == 0 ? SourceDataLine.class : TargetDataLine.class,
                new AudioFormat[]{FORMAT}, 2, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return info;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return toneHz == 0 ? new Line.Info[]{lineInfo} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return toneHz == 0 ? new Line.Info[0] : new Line.Info[]{lineInfo};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info asked) {
        return toneHz == 0 && asked.matches(lineInfo) ? new Line.Info[]{lineInfo} : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info asked) {
        return toneHz != 0 && asked.matches(lineInfo) ? new Line.Info[]{lineInfo} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info asked) {
        return asked.matches(lineInfo);
    }

    @Override
    public Line getLine(Line.Info asked) throws LineUnavailableException {
        if (!isLineSupported(asked)) throw new IllegalArgumentException("Not offered here: " + asked);
        return new StandInLine(lineInfo, toneHz, toneHz == 0 ? System.getProperty(SPEAKERS_PROPERTY) : null);
    }

    @Override
    public int getMaxLines(Line.Info asked) {
        return isLineSupported(asked) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        // Opened lines are not tracked, so this always returns an empty array, even while a line
        // from getLine is open; the Mixer contract has it list the source lines currently open.
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        // Likewise always empty here, where a real Mixer lists its currently open target lines.
        return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronizing is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronizing is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
