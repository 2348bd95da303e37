// Stand-in for Mojang Brigadier's com.mojang.brigadier.CommandDispatcher: only what Seed Renderer calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Keeps the registered trees; execute parses space-separated literals and arguments, then runs the last node's command. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns void where Brigadier returns the built node. A second registration of the same
     * literal becomes another root instead of merging, so execute reaches only the first.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        // Drops a leading slash, which Brigadier's dispatcher itself does not.
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) throw new CommandSyntaxException("Unknown command: empty input");
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String token : line.split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException badArgument = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().equals(token)) {
                        next = child;
                        break;
                    }
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(token));
                        next = child;
                        break;
                    } catch (CommandSyntaxException bad) {
                        badArgument = bad;
                    }
                }
            }
            if (next == null) {
                throw badArgument != null ? badArgument
                        : new CommandSyntaxException("Unknown or incomplete command at '" + token + "'");
            }
            node = next;
            children = node.getArguments();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + line);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
