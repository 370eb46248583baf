// Stand-in for Mojang's Brigadier: holds the command tree, parses typed input along it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command to the root, merged into one of the same name if there is one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /**
     * Parses input (no leading slash) word by word along the tree, then runs the command of the
     * last node and returns its result. Nodes the source fails the requirement of are invisible.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, new StringReader(input), source, List.of(), Map.of());
        return context.getNodes().get(context.getNodes().size() - 1).getNode().getCommand().run(context);
    }

    /**
     * Parses on from node, whose own text ends at the reader's cursor, and returns the context of
     * the first path that uses up the input at a node with a command. A literal child matching the
     * next word is the only path tried; otherwise each argument child is, in the order added.
     */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source,
            List<ParsedCommandNode<S>> nodes, Map<String, Object> arguments) throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return new CommandContext<>(source, arguments, nodes);
            String expected = expected(node, source);
            throw new CommandSyntaxException(node == root ? "Empty command"
                    : "Incomplete command" + (expected.isEmpty() ? "" : ", expected " + expected), input, reader.getCursor());
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected a space after the argument, found '"
                        + reader.getRemaining() + "'", input, reader.getCursor());
            }
            reader.skip();
            if (!reader.canRead()) throw new CommandSyntaxException("Unexpected trailing space", input, reader.getCursor());
        }
        int start = reader.getCursor();
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);

        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            reader.setCursor(start + word.length());
            return parse(literal, reader, source, with(nodes, literal), arguments);
        }
        CommandSyntaxException furthest = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode) || !child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = ((ArgumentCommandNode<S, ?>) child).getType().parse(reader);
                Map<String, Object> next = new LinkedHashMap<>(arguments);
                next.put(child.getName(), value);
                return parse(child, reader, source, with(nodes, child), next);
            } catch (CommandSyntaxException e) {
                // An error from an argument type with no position is placed at the argument.
                if (e.getInput() == null) e = new CommandSyntaxException(e.getRawMessage(), input, start);
                if (furthest == null || e.getCursor() > furthest.getCursor()) furthest = e;
            }
        }
        if (furthest != null) throw furthest;
        throw new CommandSyntaxException((node == root ? "Unknown command '" : "Unknown argument '") + word + "'"
                + (node == root ? "" : ", expected " + expected(node, source)), input, start);
    }

    private static <S> List<ParsedCommandNode<S>> with(List<ParsedCommandNode<S>> nodes, CommandNode<S> node) {
        List<ParsedCommandNode<S>> next = new ArrayList<>(nodes);
        next.add(new ParsedCommandNode<>(node));
        return next;
    }

    /** The visible children of node, as "a, b or <n>"; empty if none. */
    private String expected(CommandNode<S> node, S source) {
        List<String> names = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) names.add(child instanceof LiteralCommandNode ? child.getName() : "<" + child.getName() + ">");
        }
        if (names.size() <= 1) return String.join("", names);
        StringJoiner joiner = new StringJoiner(", ");
        names.subList(0, names.size() - 1).forEach(joiner::add);
        return joiner + " or " + names.get(names.size() - 1);
    }
}
