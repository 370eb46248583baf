// Stand-in for Mojang's Brigadier: a node of the command tree, with its children, command and requirement.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** The command run when input ends at this node, or null. */
    public Command<S> getCommand() { return command; }

    /** False when the source fails the requirement: the node is then invisible to it. */
    public boolean canUse(S source) { return requirement.test(source); }

    /** The children in the order they were added. */
    public Collection<CommandNode<S>> getChildren() { return Collections.unmodifiableCollection(children.values()); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /**
     * Adds a child. A child of the same name already there is merged instead: it takes the new
     * command if there is one and the new node's children, and keeps its own requirement.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : node.children.values()) existing.addChild(grandchild);
    }
}
