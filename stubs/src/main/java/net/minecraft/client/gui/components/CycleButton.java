// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: only what Seed Renderer calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** A button that steps through a list of values, reporting each new one. */
public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component label, List<T> values, T value,
            Function<T, Component> valueText, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.values = values;
        this.value = value;
        this.valueText = valueText;
        this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // The labels here are the literal texts "ON" and "OFF", where the game uses its
        // translatable on and off option texts.
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initial).withValues(true, false);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    public T getValue() {
        return this.value;
    }

    public Component getValueText() {
        return this.valueText.apply(this.value);
    }

    /** A click: the next value, then the callback. */
    public void onPress() {
        // A click here always steps forward, wrapping to the first value. The message keeps the
        // bare label, where the game goes backwards while Shift is held and rewrites the message
        // as the label with the value.
        this.value = this.values.get((this.values.indexOf(this.value) + 1) % this.values.size());
        this.onValueChange.onValueChange(this, this.value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values = List.of();

        private Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, label, this.values, this.initial, this.valueText, onValueChange);
        }
    }
}
