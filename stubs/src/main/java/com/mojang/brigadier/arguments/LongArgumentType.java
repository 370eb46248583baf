// Stand-in for Mojang's Brigadier: a long argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min) { return new LongArgumentType(min, Long.MAX_VALUE); }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        String error = value < minimum ? "less than " + minimum : value > maximum ? "more than " + maximum : null;
        if (error != null) {
            // The reader stays after the number here, unlike Brigadier, which moves its cursor
            // back to start before throwing.
            throw new CommandSyntaxException("Long must not be " + error + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
