// Stand-in for Brigadier's Suggestion, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

/** Text to put in place of the line from {@code start} to its end, with an optional tooltip. */
public final class Suggestion {
    private final int start;
    private final String text;
    private final Message tooltip;

    public Suggestion(int start, String text, Message tooltip) {
        this.start = start;
        this.text = text;
        this.tooltip = tooltip;
    }

    public String getText() {
        return text;
    }

    /** The tooltip, or null. */
    public Message getTooltip() {
        return tooltip;
    }

    /** The line with this suggestion filled in. */
    public String apply(String input) {
        return input.substring(0, start) + text;
    }

    @Override
    public String toString() {
        return text;
    }
}
