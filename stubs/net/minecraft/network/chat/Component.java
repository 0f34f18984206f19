// Stand-in for Minecraft's Component, written for this project's build and host programs; not the real class.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

/** A piece of chat text with a style and child components appended after it. */
public interface Component extends Message {
    /** This component's own text, without its children. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** Plain text of this component followed by all of its children. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
