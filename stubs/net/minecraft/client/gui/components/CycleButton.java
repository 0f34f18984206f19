// Stand-in for Minecraft's CycleButton, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A button showing "Caption: value" that steps to the next value on each click. */
public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> stringifier;
    private final Function<T, Tooltip> tooltips;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, Builder<T> builder,
            OnValueChange<T> onChange) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = builder.values;
        this.stringifier = builder.stringifier;
        this.tooltips = builder.tooltips;
        this.onChange = onChange;
        show(builder.initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> stringifier, T initial) {
        return new Builder<>(stringifier, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initial).withValues(List.of(true, false));
    }

    /** Steps to the value after the current one (the first, if the current one is not listed). */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // This stub always steps forward; Minecraft's CycleButton steps back while Shift is held
        // and also cycles on mouse scroll, which here falls to the inherited mouseScrolled that
        // returns false.
        show(values.get((values.indexOf(value) + 1) % values.size()));
        onChange.onValueChange(this, value);
    }

    private void show(T shown) {
        value = shown;
        setMessage(Component.empty().append(caption).append(Component.literal(": ")).append(stringifier.apply(shown)));
        if (tooltips != null) setTooltip(tooltips.apply(shown));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawButtonFace(graphics, mouseX, mouseY);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> stringifier;
        private final T initial;
        private List<T> values = List.of();
        private Function<T, Tooltip> tooltips;

        private Builder(Function<T, Component> stringifier, T initial) {
            this.stringifier = stringifier;
            this.initial = initial;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        /**
         * This stub does not check for an empty value list, so a later click fails on the modulo
         * by zero; Minecraft's builder rejects an empty list on creation.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, width, height, caption, this, onChange);
        }
    }
}
