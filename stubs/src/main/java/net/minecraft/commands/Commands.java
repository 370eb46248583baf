// Stand-in for Minecraft's Commands: the server's dispatcher, with the two vanilla commands the jobs need (tp, give).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Coordinates here are plain numbers with only a lower bound; the vanilla command also
        // takes relative ~ and ^ coordinates and an entity as destination.
        var tp = argument("x", DoubleArgumentType.doubleArg(-3.0E7)).then(argument("y", DoubleArgumentType.doubleArg(-3.0E7))
                .then(argument("z", DoubleArgumentType.doubleArg(-3.0E7)).executes(c -> teleporter(c, false))
                        .then(argument("lacet", DoubleArgumentType.doubleArg(-360)).then(argument("tangage", DoubleArgumentType.doubleArg(-90))
                                .executes(c -> teleporter(c, true))))));
        dispatcher.register(literal("tp").requires(s -> s.hasPermission(2)).then(tp)
                .then(argument("cible", EntityArgument.player()).then(tp)));
        // The item is read as raw text up to the next space, so no component brackets are parsed,
        // unlike the vanilla item argument.
        ArgumentType<String> objet = r -> {
            int debut = r.getCursor();
            while (r.canRead() && r.peek() != ' ') r.skip();
            return r.getString().substring(debut, r.getCursor());
        };
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2)).then(argument("cible", EntityArgument.player())
                .then(argument("objet", objet).executes(c -> donner(c, 1))
                        .then(argument("nombre", IntegerArgumentType.integer(1)).executes(c -> donner(c, IntegerArgumentType.getInteger(c, "nombre")))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String nom) { return LiteralArgumentBuilder.literal(nom); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String nom, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(nom, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed command (with or without its slash); an error goes back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String commande) {
        try {
            dispatcher.execute(commande.startsWith("/") ? commande.substring(1) : commande, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private static int teleporter(CommandContext<CommandSourceStack> c, boolean rotation) throws CommandSyntaxException {
        ServerPlayer j = c.getNodes().get(1).getNode().getName().equals("cible")
                ? EntityArgument.getPlayer(c, "cible") : c.getSource().getPlayerOrException();
        float lacet = rotation ? (float) DoubleArgumentType.getDouble(c, "lacet") : j.getYRot();
        float tangage = rotation ? (float) DoubleArgumentType.getDouble(c, "tangage") : j.getXRot();
        j.teleportTo(j.serverLevel(), DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"),
                DoubleArgumentType.getDouble(c, "z"), lacet, tangage);
        return 1;
    }

    private static int donner(CommandContext<CommandSourceStack> c, int nombre) throws CommandSyntaxException {
        ServerPlayer j = EntityArgument.getPlayer(c, "cible");
        String id = c.getArgument("objet", String.class);
        var objet = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (objet == Items.AIR) throw new CommandSyntaxException("Unknown item '" + id + "'");
        ItemStack pile = new ItemStack(objet, nombre);
        if (!j.getInventory().add(pile)) j.drop(pile, false);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + nombre + " [" + id + "] to " + j.getGameProfile().getName()), true);
        return 1;
    }
}
