// Stand-in for Brigadier's ParseResults, written for this project's build and host programs; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How far a command line was understood: the nodes matched, where each began, the argument values,
 * and, when the line was not read to its end, why.
 */
public final class ParseResults<S> {
    final String input;
    final S source;
    final List<CommandNode<S>> nodes;
    final List<Integer> starts;
    final Map<String, Object> arguments;
    final int cursor;
    final CommandSyntaxException error;

    ParseResults(String input, S source, List<CommandNode<S>> nodes, List<Integer> starts,
                 Map<String, Object> arguments, int cursor, CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.nodes = nodes;
        this.starts = starts;
        this.arguments = arguments;
        this.cursor = cursor;
        this.error = error;
    }

    /** These results extended by one more node spanning start..end. */
    ParseResults<S> with(CommandNode<S> node, int start, int end, Object value) {
        List<CommandNode<S>> moreNodes = new ArrayList<>(nodes);
        moreNodes.add(node);
        List<Integer> moreStarts = new ArrayList<>(starts);
        moreStarts.add(start);
        Map<String, Object> moreArguments = new HashMap<>(arguments);
        if (value != null) {
            moreArguments.put(node.getName(), value);
        }
        return new ParseResults<>(input, source, moreNodes, moreStarts, moreArguments, end, null);
    }

    ParseResults<S> failing(CommandSyntaxException why) {
        return new ParseResults<>(input, source, nodes, starts, arguments, cursor, why);
    }

    /** Whether the whole line was matched. */
    public boolean isComplete() {
        return cursor == input.length();
    }

    public CommandContext<S> getContext() {
        return new CommandContext<>(source, arguments);
    }
}
