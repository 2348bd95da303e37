// Stand-in for Minecraft's net.minecraft.network.chat.Component: only what Seed Renderer calls.
package net.minecraft.network.chat;

/** A chat text; only plain literals. */
public interface Component {
    String getString();

    static Component literal(String text) { return new Literal(text); }

    static Component empty() { return new Literal(""); }

    /** A plain text component, equal by text. */
    record Literal(String getString) implements Component {
        @Override
        public String toString() { return getString; }
    }
}
