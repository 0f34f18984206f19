// Stand-in for Minecraft's Style, written for this project's build and host programs; not the real class.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style: a colour and a click action, either may be null. */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final ChatFormatting color;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, clickEvent);
    }
}
