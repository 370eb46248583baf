// Stand-in for Minecraft's EntitySelector: a player name, @s or @p.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public record EntitySelector(String texte) {

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // @p gives the source's own player, not the nearest one.
        ServerPlayer j = texte.equals("@s") || texte.equals("@p") ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(texte);
        if (j == null) throw new CommandSyntaxException("No player was found");
        return j;
    }
}
