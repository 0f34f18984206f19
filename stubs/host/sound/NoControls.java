// Stand-in for the machine's sound card, written for this project's host programs; not a real device.
package host.sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/** The stand-in mixers and lines have no controls and send no line events. */
interface NoControls extends Line {
    @Override
    default Control[] getControls() {
        return new Control[0];
    }

    @Override
    default boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    default Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    @Override
    default void addLineListener(LineListener listener) {
    }

    @Override
    default void removeLineListener(LineListener listener) {
    }
}
