// Stand-in for Mojang's Brigadier: the code run when a typed command reaches a node with executes.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the returned int is what CommandDispatcher.execute returns. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
