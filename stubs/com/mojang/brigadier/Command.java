// Stand-in for Brigadier's Command, written for this project's build and host programs; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs; the result is handed back by {@link CommandDispatcher#execute}. */
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
