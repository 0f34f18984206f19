// Stand-in for Brigadier's CommandDispatcher, written for this project's build and host programs; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A tree of commands that reads lines of space-separated words, runs the command where a line ends,
 * and completes partly typed lines. A literal that matches a word is taken over any argument;
 * otherwise arguments are tried in the order they were added.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds a top-level command; one with the same name is merged into the existing one. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (!parse.isComplete()) {
            throw parse.error;
        }
        CommandNode<S> last = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1);
        if (last == null || last.getCommand() == null) {
            throw new CommandSyntaxException(last == null ? "Unknown command" : "Unknown or incomplete command",
                parse.input, parse.input.length());
        }
        return last.getCommand().run(parse.getContext());
    }

    public ParseResults<S> parse(String input, S source) {
        return parseChildren(root, new ParseResults<>(input, source, List.of(), List.of(), Map.of(), 0, null));
    }

    /** Reads past node as far as possible; the first parse that reaches the end wins, else the longest. */
    private ParseResults<S> parseChildren(CommandNode<S> node, ParseResults<S> sofar) {
        String input = sofar.input;
        if (sofar.isComplete()) {
            return sofar;
        }
        int start = sofar.cursor;
        if (node != root) {
            if (input.charAt(start) != ' ') {
                return sofar.failing(new CommandSyntaxException("Expected a space after the argument", input, start));
            }
            start++;
        }
        StringReader reader = new StringReader(input, start);
        String word = reader.readUnquotedString();
        CommandNode<S> literal = node.getChild(word);
        List<CommandNode<S>> candidates = new ArrayList<>();
        if (literal != null && literal.getType() == null && literal.canUse(sofar.source)) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() != null && child.canUse(sofar.source)) {
                    candidates.add(child);
                }
            }
        }
        ParseResults<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Object value = null;
            try {
                if (child.getType() == null) {
                    reader.readUnquotedString();
                } else {
                    value = child.getType().parse(reader);
                }
            } catch (CommandSyntaxException e) {
                firstError = firstError == null ? e : firstError;
                continue;
            }
            ParseResults<S> next = parseChildren(child, sofar.with(child, start, reader.getCursor(), value));
            if (next.isComplete()) {
                return next;
            }
            if (best == null || next.cursor > best.cursor) {
                best = next;
            }
        }
        if (best != null) {
            return best;
        }
        if (firstError == null) {
            firstError = new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
        }
        return sofar.failing(firstError);
    }

    /**
     * Completions for the word being typed at the end of the line: the usable children of the last
     * node fully typed, literals by prefix, arguments through their suggestion provider or type.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        int count = parse.nodes.size();
        CommandNode<S> parent;
        int start;
        if (parse.isComplete() && count > 0 && !input.endsWith(" ")) {
            parent = count > 1 ? parse.nodes.get(count - 2) : root;
            start = parse.starts.get(count - 1);
        } else {
            parent = count > 0 ? parse.nodes.get(count - 1) : root;
            start = count > 0 && parse.cursor < input.length() && input.charAt(parse.cursor) == ' ' ? parse.cursor + 1 : parse.cursor;
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) {
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            try {
                if (child.getType() == null) {
                    if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        builder.suggest(child.getName());
                    }
                    futures.add(builder.buildFuture());
                } else if (child.getCustomSuggestions() != null) {
                    futures.add(child.getCustomSuggestions().getSuggestions(parse.getContext(), builder));
                } else {
                    futures.add(child.getType().listSuggestions(parse.getContext(), builder));
                }
            } catch (CommandSyntaxException e) {
                // a provider that cannot suggest adds nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
            .thenApply(done -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
