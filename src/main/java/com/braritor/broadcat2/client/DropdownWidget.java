package com.braritor.broadcat2.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A small dropdown: click to open, a box holding {@value #MAX_VISIBLE_ROWS}
 * rows that scrolls past that, and a click on a row to pick.
 */
public final class DropdownWidget<T> extends AbstractWidget {

    /**
     * The open list hangs directly below the button at this height per row, so a full list is 9 ×
     * 12 = 108 px tall.
     */
    private static final int ROW_HEIGHT = 12;
    private static final int MAX_VISIBLE_ROWS = 9;

    private static final int CLOSED_BG = 0xFF2B2B31;
    private static final int OPEN_BG = 0xFF16161A;
    private static final int EDGE = 0xFF6A6A74;
    private static final int HOVER = 0xFF3D6EA5;
    private static final int SELECTED = 0xFF2A4A6A;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFF9A9AA2;

    private final Component title;
    private final List<T> values;
    private final Function<T, Component> labeller;
    private final Consumer<T> onSelect;

    private T selected;
    private boolean expanded;
    private int scroll;

    public DropdownWidget(int x, int y, int width, int height, Component title, List<T> values, T selected,
            Function<T, Component> labeller, Consumer<T> onSelect) {
        super(x, y, width, height, title);
        this.title = title;
        // A defensive copy, or a caller clearing its list clears ours. List.copyOf throws on a null
        // element, so no entry in values is ever null.
        this.values = List.copyOf(values);
        this.labeller = labeller;
        this.onSelect = onSelect;
        this.selected = selected;

        // Open with the current choice on screen instead of at the top.
        int at = this.values.indexOf(selected);
        if (at >= 0) {
            // This centres the choice where the scroll allows. With 20 values and the choice at
            // 15, 15 − 4 = 11, which is also maxScroll, so rows 11–19 show. With the choice at 2,
            // 2 − 4 is clamped up to 0.
            this.scroll = Math.max(0, Math.min(at - MAX_VISIBLE_ROWS / 2, maxScroll()));
        }
    }

    /** Whether the list is showing. */
    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        expanded = false;
    }

    public T getSelected() {
        return selected;
    }

    /**
     * With fewer than nine values the box shrinks to fit instead of leaving blank rows. An empty
     * list gives zero rows and no open area at all.
     */
    private int visibleRows() {
        return Math.min(values.size(), MAX_VISIBLE_ROWS);
    }

    /**
     * This is zero whenever everything fits, which also hides the position counter.
     */
    private int maxScroll() {
        return Math.max(0, values.size() - MAX_VISIBLE_ROWS);
    }

    private int listTop() {
        return getY() + getHeight();
    }

    private int listHeight() {
        return visibleRows() * ROW_HEIGHT;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (super.isMouseOver(mouseX, mouseY)) {
            return true;
        }
        // The open list counts as part of the widget, so clicks and wheel turns over its rows
        // reach this widget rather than what lies beneath.
        return expanded && mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= listTop()
                && mouseY < listTop() + listHeight();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }

        // A click on the closed button opens the list, a click on the
        // button of an open list closes it, and a click on a row picks it.
        if (!expanded) {
            expanded = true;
            playDownSound(Minecraft.getInstance().getSoundManager());
            return true;
        }
        if (super.isMouseOver(event.x(), event.y())) {
            expanded = false;
            return true;
        }

        // The offset below the list top picks the on-screen row, and scroll turns it into an
        // index. A click 30 px down with scroll 3 gives 30 / 12 = 2, plus 3, so index 5.
        int row = (int) ((event.y() - listTop()) / ROW_HEIGHT) + scroll;
        if (row >= 0 && row < values.size()) {
            // The choice is stored and the list closed before onSelect runs, so the callback sees
            // the widget already settled.
            selected = values.get(row);
            expanded = false;
            playDownSound(Minecraft.getInstance().getSoundManager());
            onSelect.accept(selected);
        }
        // A click anywhere over the open list is consumed, even one that lands on no row.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!expanded || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Positive vertical scroll is the wheel spinning up, which goes
        // back up the list.
        scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0, maxScroll());
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;

        int left = getX();
        int top = getY();

        // The button itself.
        graphics.fill(left - 1, top - 1, left + getWidth() + 1, top + getHeight() + 1, EDGE);
        graphics.fill(left, top, left + getWidth(), top + getHeight(), CLOSED_BG);

        String label = title.getString() + ": " + labeller.apply(selected).getString();
        // Sixteen pixels are held back for the arrow drawn at width − 10. The vertical offset
        // centres text about 8 px tall.
        graphics.text(font, fit(font, label, getWidth() - 16), left + 4, top + (getHeight() - 8) / 2, TEXT,
                false);
        graphics.text(font, expanded ? "▲" : "▼", left + getWidth() - 10, top + (getHeight() - 8) / 2, DIM, false);

        if (!expanded) {
            return;
        }

        // The open list, painted over whatever sits below.
        int bottom = listTop() + listHeight();
        // The border starts at listTop, joining the button's own border, and reaches one pixel
        // past the sides and bottom.
        graphics.fill(left - 1, listTop(), left + getWidth() + 1, bottom + 1, EDGE);
        graphics.fill(left, listTop(), left + getWidth(), bottom, OPEN_BG);

        for (int row = 0; row < visibleRows(); row++) {
            int index = row + scroll;
            if (index >= values.size()) {
                break;
            }
            T value = values.get(index);
            int rowTop = listTop() + row * ROW_HEIGHT;

            boolean hover = mouseX >= left && mouseX < left + getWidth() && mouseY >= rowTop
                    && mouseY < rowTop + ROW_HEIGHT;
            // Hover wins over the selected tint, so only one fill is drawn per row.
            if (hover) {
                graphics.fill(left, rowTop, left + getWidth(), rowTop + ROW_HEIGHT, HOVER);
            } else if (value.equals(selected)) {
                graphics.fill(left, rowTop, left + getWidth(), rowTop + ROW_HEIGHT, SELECTED);
            }

            graphics.text(font, fit(font, labeller.apply(value).getString(), getWidth() - 8), left + 4, rowTop + 2, TEXT,
                    false);
        }

        // Show how far down the list is when there are more rows than fit.
        if (maxScroll() > 0) {
            // This shows the last visible row against the total: with 20 values and scroll 11,
            // "20/20".
            String more = (scroll + visibleRows()) + "/" + values.size();
            graphics.text(font, more, left + getWidth() - font.width(more) - 3, bottom - 10, DIM, false);
        }
    }

    /** Truncates a label that would run off the edge of the widget. */
    private static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String cut = text;
        while (cut.length() > 1 && font.width(cut + "...") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "...";
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE,
                Component.literal(title.getString() + ": " + labeller.apply(selected).getString()));
    }
}
