// Stand-in for Brigadier's IntegerArgumentType, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole number within an inclusive range. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        int value;
        try {
            // Integer.parseInt takes a leading plus, so +5 gives 5 here, while Brigadier reads
            // only digits, points and minus signs and rejects it.
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw reader.error(text.isEmpty() ? "Expected a whole number" : "Invalid whole number '" + text + "'");
        }
        if (value < min || value > max) {
            reader.setCursor(start);
            throw reader.error("Whole number must be " + (value < min ? "at least " + min : "at most " + max) + ", found " + value);
        }
        return value;
    }
}
