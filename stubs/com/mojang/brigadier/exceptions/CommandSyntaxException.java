// Stand-in for Brigadier's CommandSyntaxException, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run, with where in the line it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message followed by up to ten characters before the fault and a marker. */
    @Override
    public String getMessage() {
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
            + input.substring(from, cursor) + "<--[HERE]";
    }
}
