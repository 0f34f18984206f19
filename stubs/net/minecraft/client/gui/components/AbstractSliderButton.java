// Stand-in for Minecraft's AbstractSliderButton, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider from 0 to 1 with an 8 pixel handle; a click puts the handle's centre where it lands. */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE = 8;
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = Math.clamp(value, 0.0, 1.0);
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Only a click moves the handle in this stub; Minecraft's slider also follows a mouse drag and
     * the arrow keys.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double old = value;
        value = Math.clamp((event.x() - (getX() + HANDLE / 2.0)) / (getWidth() - HANDLE), 0.0, 1.0);
        if (value != old) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + getWidth(), y + getHeight(), isMouseOver(mouseX, mouseY) ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF353535);
        int handle = x + (int) (value * (getWidth() - HANDLE));
        graphics.fill(handle, y, handle + HANDLE, y + getHeight(), active ? 0xFFC6C6C6 : 0xFF6C6C6C);
        graphics.fill(handle + 1, y + 1, handle + HANDLE - 1, y + getHeight() - 1, active ? 0xFF8B8B8B : 0xFF3C3C3C);
        drawMessage(graphics);
    }
}
