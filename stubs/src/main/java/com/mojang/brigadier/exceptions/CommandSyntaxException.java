// Stand-in for Mojang Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only what Seed Renderer calls.
package com.mojang.brigadier.exceptions;

/** Checked, as in Brigadier. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
