// Stand-in for Mojang's Brigadier: what a command gets when run: its source, parsed arguments and path.
package com.mojang.brigadier.context;

import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final List<ParsedCommandNode<S>> nodes;

    public CommandContext(S source, Map<String, Object> arguments, List<ParsedCommandNode<S>> nodes) {
        this.source = source;
        this.arguments = new HashMap<>(arguments);
        this.nodes = List.copyOf(nodes);
    }

    public S getSource() { return source; }

    /** The nodes matched, in order, from the first word on (the root is not included). */
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    /** The value parsed for the named argument; int.class and Integer.class both work. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Class<?> boxed = MethodType.methodType(clazz).wrap().returnType();
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }
}
