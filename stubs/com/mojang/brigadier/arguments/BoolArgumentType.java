// Stand-in for Brigadier's BoolArgumentType, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** {@code true} or {@code false}. */
public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only an unquoted word is read, so a quoted "true" fails here, though Brigadier also
        // accepts quoted booleans.
        String text = reader.readUnquotedString();
        if (text.equals("true") || text.equals("false")) {
            return text.equals("true");
        }
        reader.setCursor(start);
        throw reader.error("Expected true or false, found '" + text + "'");
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        for (String option : new String[] {"true", "false"}) {
            if (option.startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                builder.suggest(option);
            }
        }
        return builder.buildFuture();
    }
}
