// Stand-in for SpongePowered Mixin's org.spongepowered.asm.service.MixinService: only what Seed Renderer calls.
package org.spongepowered.asm.service;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Holds the running service; the side is -Dfabric.side (default CLIENT), a dedicated server being "SERVER". */
public final class MixinService {
    private static volatile IMixinService service = new Classpath(
            System.getProperty("fabric.side", "CLIENT").toUpperCase().contains("SERVER") ? "SERVER" : "CLIENT",
            MixinService.class.getClassLoader());

    private MixinService() {
    }

    /**
     * Always this one Classpath service; Mixin's own looks up the running platform's service
     * instead.
     */
    public static IMixinService getService() {
        return service;
    }

    /** Reads the class files from a class loader's resources, so always the un-woven bytes. */
    public static final class Classpath implements IMixinService, IClassBytecodeProvider {
        private volatile String side;
        private final ClassLoader loader;

        public Classpath(String side, ClassLoader loader) {
            this.side = side;
            this.loader = loader;
        }

        @Override
        public String getSideName() {
            return this.side;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            try (InputStream in = this.loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, 0);
                return node;
            }
        }
    }
}
