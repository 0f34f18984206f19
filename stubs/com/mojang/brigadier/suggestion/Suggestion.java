// Stand-in for Brigadier's Suggestion, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

/** Text to complete the line with, with an optional tooltip. */
public final class Suggestion {
    private final String text;
    private final Message tooltip;

    public Suggestion(String text, Message tooltip) {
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

    @Override
    public String toString() {
        return text;
    }
}
