// Stand-in for Mojang Brigadier's com.mojang.brigadier.arguments.ArgumentType: only what Seed Renderer calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads one space-free token. */
    T parse(String token) throws CommandSyntaxException;
}
