// Stand-in for Brigadier's StringArgumentType, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Text: one word, or the whole rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // An empty word or empty rest of line is rejected here, while Brigadier returns an empty
        // string for both.
        if (!reader.canRead() || reader.peek() == ' ') {
            throw reader.error("Expected text");
        }
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case GREEDY -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
    }
}
