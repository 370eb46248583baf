// Stand-in for Mojang's Brigadier: a text argument, read as one word, a quotable phrase or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** Letters, digits and _ - . + up to the next space. */
    public static StringArgumentType word() { return new StringArgumentType(Kind.WORD); }
    /** A word, or "a quoted phrase" with \" and \\ escapes. */
    public static StringArgumentType string() { return new StringArgumentType(Kind.QUOTABLE); }
    /** Everything left in the input, spaces included. */
    public static StringArgumentType greedyString() { return new StringArgumentType(Kind.GREEDY); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** The text as string() reads it back: unchanged if it is a plain word, else quoted and escaped. */
    public static String escapeIfRequired(String input) {
        for (char c : input.toCharArray()) {
            if (!StringReader.isAllowedInUnquotedString(c)) {
                return '"' + input.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            }
        }
        return input;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == Kind.GREEDY) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        int start = reader.getCursor();
        String text = kind == Kind.WORD ? reader.readUnquotedString() : reader.readString();
        // Nothing read, yet no space follows: say what a word may hold.
        if (reader.getCursor() == start && reader.canRead() && reader.peek() != ' ') {
            throw new CommandSyntaxException("Expected a word (letters, digits, _ - . +)"
                    + (kind == Kind.QUOTABLE ? " or a quoted string" : "") + ", found '" + reader.peek() + "'",
                    reader.getString(), reader.getCursor());
        }
        return text;
    }
}
