// Stand-in for Minecraft's Commands, written for this project's build and host programs; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.function.Predicate;

public final class Commands {
    /** Operators who may use game-management commands. */
    public static final int LEVEL_GAMEMASTERS = 2;
    /** The server console. */
    public static final int LEVEL_OWNERS = 4;

    private Commands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        DEDICATED
    }
}
