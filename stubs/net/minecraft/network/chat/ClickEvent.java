// Stand-in for Minecraft's ClickEvent, written for this project's build and host programs; not the real class.
package net.minecraft.network.chat;

/** What clicking a piece of chat does with its command text. */
public sealed interface ClickEvent {
    String command();

    /** Runs the command straight away. */
    record RunCommand(String command) implements ClickEvent {
    }

    /** Puts the command into the chat box for editing. */
    record SuggestCommand(String command) implements ClickEvent {
    }
}
