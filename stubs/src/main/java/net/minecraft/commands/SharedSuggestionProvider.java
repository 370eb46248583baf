// Stand-in for Minecraft's SharedSuggestionProvider: suggests the texts that start with what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {

    static CompletableFuture<Suggestions> suggest(Iterable<String> textes, SuggestionsBuilder b) {
        String debut = b.getRemaining().toLowerCase(Locale.ROOT);
        // Matches only from the start of each text, whereas Minecraft also matches after each
        // underscore.
        for (String t : textes)
            if (t.toLowerCase(Locale.ROOT).startsWith(debut)) b.suggest(t);
        return b.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> textes, SuggestionsBuilder b) {
        return suggest(textes.toList(), b);
    }
}
