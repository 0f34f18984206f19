// Stand-in for Minecraft's InputConstants, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

/** Key codes (GLFW's numbering) and the keys built from them. */
public final class InputConstants {
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    /** One key of a device. */
    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        /** "J" for a letter or digit, a short word for the few named keys, "Not bound" for none. */
        public Component getDisplayName() {
            if (value == -1) return Component.literal("Not bound");
            if (type == Type.KEYSYM && (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9')) {
                return Component.literal(String.valueOf((char) value));
            }
            if (type == Type.KEYSYM && value == KEY_ESCAPE) return Component.literal("Escape");
            return Component.literal(type.name().toLowerCase() + "." + value);
        }
    }
}
