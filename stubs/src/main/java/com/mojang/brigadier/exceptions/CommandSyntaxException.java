// Stand-in for Mojang's Brigadier: the error for typed input that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** An error with no position in the input. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** An error at cursor (0-based) in input. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position. */
    public String getRawMessage() { return rawMessage; }
    /** The typed input, or null. */
    public String getInput() { return input; }
    /** The position of the error in the input, or -1. */
    public int getCursor() { return cursor; }

    /** E.g. "Integer must not be less than 1, found 0 at position 4: a b <--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        return rawMessage + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }
}
