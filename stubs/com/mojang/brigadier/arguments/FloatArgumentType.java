// Stand-in for Brigadier's FloatArgumentType, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A decimal number (digits, optional sign and point) within an inclusive range. */
public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // The whole word up to a space must be a number, so 1.5x fails here, while Brigadier reads
        // only number characters and leaves the x.
        String text = reader.readUnquotedString();
        if (!text.matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
            reader.setCursor(start);
            throw reader.error(text.isEmpty() ? "Expected a number" : "Invalid number '" + text + "'");
        }
        float value = Float.parseFloat(text);
        if (value < min || value > max) {
            reader.setCursor(start);
            throw reader.error("Number must be " + (value < min ? "at least " + min : "at most " + max) + ", found " + value);
        }
        return value;
    }
}
