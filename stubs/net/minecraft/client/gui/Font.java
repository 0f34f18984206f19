// Stand-in for Minecraft's Font, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The GUI font with a fixed metric: every character is {@link #CHAR_WIDTH} wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
