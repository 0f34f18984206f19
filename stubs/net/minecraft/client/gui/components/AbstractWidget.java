// Stand-in for Minecraft's AbstractWidget, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message and an optional tooltip, which may take clicks. */
public abstract class AbstractWidget {
    public boolean active = true;
    public boolean visible = true;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A click on an active widget plays the click sound and calls {@link #onClick}. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button counts as a click in this stub; Minecraft's AbstractWidget takes only
        // buttons its isValidClickButton accepts, by default just the left one.
        if (!active || !visible || !isMouseOver(event.x(), event.y())) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void playDownSound(SoundManager sounds) {
        sounds.play("ui.button.click");
    }

    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (visible) extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick);

    /**
     * This stub narrates the message by default; in Minecraft's AbstractWidget this method is
     * abstract and each widget supplies its own narration.
     */
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, message);
    }

    /** The common button face: a frame (white when hovered), a grey body, the message centred. */
    protected void drawButtonFace(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.fill(x, y, x + width, y + height, hovered ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF6C6C6C : 0xFF2C2C2C);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, active ? 0xFF9A9A9A : 0xFF3C3C3C);
        drawMessage(graphics);
    }

    protected void drawMessage(GuiGraphicsExtractor graphics) {
        Font font = Minecraft.getInstance().font;
        graphics.centeredText(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
