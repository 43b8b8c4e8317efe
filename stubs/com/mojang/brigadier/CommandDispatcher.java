// Stand-in for Mojang's brigadier: holds the command tree, parses a command line word by word
// against it (literals, typed arguments with their errors, requirements) and runs the handler.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
                }
                reader.skip();
            }
            node = parseChild(node, reader, source, arguments);
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * This commits to the first usable child that matches and never returns to try a sibling if
     * later words fail, whereas brigadier parses each relevant branch and keeps one without
     * errors. When the word equals a literal's name, brigadier tries only that literal, but here
     * an argument child registered earlier wins.
     */
    private CommandNode<S> parseChild(CommandNode<S> parent, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        reader.setCursor(start);
        CommandSyntaxException error = null;
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.getType() == null) {
                if (child.getName().equals(word)) {
                    reader.setCursor(start + word.length());
                    return child;
                }
                continue;
            }
            try {
                Object value = child.getType().parse(reader);
                if (!reader.canRead() || reader.peek() == ' ') {
                    arguments.put(child.getName(), value);
                    return child;
                }
                error = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
            } catch (CommandSyntaxException e) {
                error = e;
            }
            reader.setCursor(start);
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command", start);
    }

    /** Completions for the last word of the input; the earlier words must parse. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int start = input.lastIndexOf(' ') + 1;
        StringReader reader = new StringReader(input.substring(0, Math.max(0, start - 1)));
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (start > 0 && reader.canRead()) {
            if (node != root) {
                reader.skip();
            }
            node = parseChild(node, reader, source, arguments);
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.getType() == null) {
                builder.suggest(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                futures.add(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(input, start)));
            }
        }
        List<String> all = new ArrayList<>(builder.buildFuture().join().list());
        futures.forEach(f -> all.addAll(f.join().list()));
        return CompletableFuture.completedFuture(new Suggestions(start, all));
    }
}
