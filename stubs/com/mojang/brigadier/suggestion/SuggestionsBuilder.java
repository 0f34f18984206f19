// Stand-in for Brigadier's SuggestionsBuilder, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the part of the line from {@code start} on. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    /** What has been typed of the argument so far. */
    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        return suggest(text, null);
    }

    /** Adds a completion, unless it is exactly what is typed already. */
    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(getRemaining())) {
            result.add(new Suggestion(text, tooltip));
        }
        return this;
    }

    public Suggestions build() {
        return new Suggestions(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
