// Stand-in for Brigadier's Suggestions, written for this project's build and host programs; not the real class.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A list of completions for one command line. */
public final class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /** All suggestions of the given lists, one per text, sorted ignoring case. */
    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions suggestions : all) {
            suggestions.list.forEach(s -> byText.putIfAbsent(s.getText(), s));
        }
        List<Suggestion> merged = new ArrayList<>(byText.values());
        merged.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(merged);
    }

    public List<Suggestion> getList() {
        return list;
    }
}
