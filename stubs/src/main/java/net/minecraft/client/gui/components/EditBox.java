// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what Seed Renderer calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text field; every change of its value goes to the responder at once. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            setValue(this.value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return this.hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String text) {
        this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        this.cursor = this.value.length();
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }

    /** Typing: as much of {@code text} as fits goes in at the cursor, the cursor after it, then the responder. */
    public void insertText(String text) {
        // No selection or character filter here; the game replaces the selected text and drops
        // disallowed characters.
        int at = this.cursor;
        String put = text.substring(0, Math.max(0, Math.min(text.length(), this.maxLength - this.value.length())));
        this.value = this.value.substring(0, at) + put + this.value.substring(at);
        this.cursor = at + put.length();
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }

    public void setCursorPosition(int position) {
        this.cursor = Math.max(0, Math.min(this.value.length(), position));
    }
}
