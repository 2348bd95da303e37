// Stand-in for SpongePowered Mixin's org.spongepowered.asm.service.IClassBytecodeProvider: only what Seed Renderer calls.
package org.spongepowered.asm.service;

import java.io.IOException;

import org.objectweb.asm.tree.ClassNode;

public interface IClassBytecodeProvider {
    /** The class's bytes as a tree; {@code runTransformers} false asks for the un-woven bytes. */
    ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException;
}
