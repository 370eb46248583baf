// Stand-in for Mojang's Brigadier: a double argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min) { return new DoubleArgumentType(min, Double.MAX_VALUE); }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        String error = value < minimum ? "less than " + minimum : value > maximum ? "more than " + maximum : null;
        if (error != null) {
            // The reader stays after the number here, unlike Brigadier, which moves its cursor
            // back to start before throwing.
            throw new CommandSyntaxException("Double must not be " + error + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
