// Stand-in for Brigadier's Message, written for this project's build and host programs; not the real class.
package com.mojang.brigadier;

/** Text shown to the user, such as a suggestion's tooltip. */
public interface Message {
    String getString();
}
