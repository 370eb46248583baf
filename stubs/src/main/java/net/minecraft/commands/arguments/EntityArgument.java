// Stand-in for Minecraft's EntityArgument: a player typed by name (or @s for oneself).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads only '@' plus one word or a bare name; Minecraft's also parses bracketed selector options
 * and UUIDs.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {

    public static EntityArgument player() { return new EntityArgument(); }

    @Override
    public EntitySelector parse(StringReader r) throws CommandSyntaxException {
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            return new EntitySelector("@" + r.readUnquotedString());
        }
        return new EntitySelector(r.readUnquotedString());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> c, String nom) throws CommandSyntaxException {
        return c.getArgument(nom, EntitySelector.class).findSinglePlayer(c.getSource());
    }
}
