// Stand-in for Minecraft's InputConstants, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

/** Key codes (GLFW's numbering) and the keys built from them. */
public final class InputConstants {
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }

    /** One key of a device. */
    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }

        /** "J" for a letter key, the only kind whose name is asked for. */
        public Component getDisplayName() {
            return Component.literal(String.valueOf((char) value));
        }
    }
}
