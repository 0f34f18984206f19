package com.braritor.broadcat2.client.capture;

import java.awt.image.BufferedImage;

/** Something that pictures can be taken from: a monitor, a region or a window. */
public interface CaptureSource {
    /** @return the current picture, or null if this grab failed */
    BufferedImage grab();

    /** A short name for the source, shown to watchers. */
    String describe();

    /** Releases whatever the source holds. */
    void close();

    /**
     * Whether a failed grab is worth trying again. A monitor may come back after a moment; a
     * window that has closed will not.
     */
    default boolean retryable() {
        return true;
    }

    /** Why grabs are failing, or null if there is nothing to say. */
    default String problem() {
        return null;
    }

    /** The process that owns what is captured, or 0 if there is none. */
    default long processId() {
        return 0;
    }
}
