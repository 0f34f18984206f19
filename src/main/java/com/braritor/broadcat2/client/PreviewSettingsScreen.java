/*
 * Builds a stack of controls that each edit one field of the shared Broadcat2Config and save it at
 * once, so the corner preview behind the screen changes live. The position and label callbacks
 * call rebuildWidgets, and build reads the config again each time it runs, so each control's
 * greyed-out state follows those two choices. A static flag is raised in init and dropped in
 * removed, so other client code can ask whether the screen is up. Rendering adds a heading and at
 * most one status line picked from the config and the live state, and Done hands control back to
 * the parent screen.
 */
package com.braritor.broadcat2.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Settings for the corner preview of a stream: where it sits, how large
 * it is, its label, the split view and the LIVE badge.
 */
public final class PreviewSettingsScreen extends Screen {

    /**
     * Bounds of the width slider, which maps its 0 to 1 value linearly onto 120 to 960 px.
     */
    private static final int SMALLEST = 120;
    private static final int LARGEST = 960;

    /**
     * Static so isOpen works without a reference to the screen.
     */
    private static boolean open;

    /** Whether this screen is up. */
    public static boolean isOpen() {
        return open;
    }

    private final Screen parent;

    public PreviewSettingsScreen(Screen parent) {
        super(Component.literal("Corner preview"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        open = true;
        build();
    }

    @Override
    public void removed() {
        super.removed();
        open = false;
    }

    private void build() {
        Broadcat2Config config = Broadcat2Config.get();

        int width = 220;
        int x = (this.width - width) / 2;
        // The last control, Done, ends at y + 192, so the stack finishes 20 px above the bottom of
        // the window whatever its height.
        int y = this.height - 212;

        addRenderableWidget(CycleButton.builder(c -> Component.literal(c.label()), config.previewCornerValue())
                .withValues(List.of(Broadcat2Config.Corner.values()))
                .withTooltip(c -> Tooltip.create(Component.literal(c.isHalf()
                        ? "The stream fills half the window, top to bottom, and the game carries on in the other half. Size is decided for you."
                        : "A small preview tucked into that corner, at whatever size you set.")))
                .create(x, y, width, 20, Component.literal("Position"), (button, corner) -> {
                    // The corner is stored by its name, and the rebuild makes the size, split and
                    // shrink controls re-check whether the new corner is a half.
                    config.previewCorner = corner.name;
                    Broadcat2Config.save();
                    rebuildWidgets();
                }));

        SizeSlider size = addRenderableWidget(new SizeSlider(x, y + 24, width));
        // Split view sizes itself, so the width setting does not apply there.
        size.active = !config.previewCornerValue().isHalf();

        addRenderableWidget(CycleButton.onOffBuilder(config.previewLabel)
                .withTooltip(v -> Tooltip.create(Component.literal(
                        "The strip under the picture: the streamer's face and name.")))
                .create(x, y + 48, width, 20, Component.literal("Label"), (button, value) -> {
                    config.previewLabel = value;
                    Broadcat2Config.save();
                    // Rebuilding here is what turns the label size slider on or off to match.
                    rebuildWidgets();
                }));

        LabelSlider label = addRenderableWidget(new LabelSlider(x, y + 72, width));
        // The label size has no effect while the label strip is hidden.
        label.active = config.previewLabel;

        SplitSlider split = addRenderableWidget(new SplitSlider(x, y + 96, width));
        // The split share only has an effect when the corner is a half.
        split.active = config.previewCornerValue().isHalf();

        CycleButton<Boolean> squeeze = addRenderableWidget(CycleButton.onOffBuilder(config.splitSqueeze)
                .withTooltip(v -> Tooltip.create(Component.literal(
                        "On: the game is redrawn smaller in its half, so you can see all of it — a real split screen. Off: the stream simply covers that part of the window.")))
                .create(x, y + 120, width, 20, Component.literal("Shrink game view"), (button, value) -> {
                    config.splitSqueeze = value;
                    Broadcat2Config.save();
                    // Turning it off releases the captured game view right away.
                    if (!value) {
                        SplitView.close();
                    }
                }));
        squeeze.active = config.previewCornerValue().isHalf();

        addRenderableWidget(CycleButton.onOffBuilder(config.liveBadge)
                .withTooltip(v -> Tooltip.create(Component.literal(
                        "The red LIVE marker and what you are streaming, shown to you while you broadcast. Only you ever see it.")))
                .create(x, y + 144, width, 20, Component.literal("LIVE badge"), (button, value) -> {
                    config.liveBadge = value;
                    Broadcat2Config.save();
                }));

        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(x, y + 172, width, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        centred(graphics, "Corner preview", 24, 0xFFFFFFFF);

        centred(graphics, "The preview updates behind this screen as you change it.", 38, 0xFFAAAAAA);

        Broadcat2Config config = Broadcat2Config.get();
        // The checks run in order, so "switched off" wins over everything, and the split note
        // shows even when nobody is live.
        if (!config.pictureInPicture) {
            centred(graphics, "The corner preview is switched off, so nothing is showing.", 54, 0xFFFF5555);
        } else if (config.previewCornerValue().isHalf()) {
            centred(graphics,
                    "Split view: the stream covers half the window. "
                            + (config.splitSqueeze ? "The game is drawn smaller in the other half."
                                    : "The game is not resized, so aim on the half you can see."),
                    54,
                    0xFFAAAAAA);
        } else if (!Broadcat2Client.isLive()) {
            centred(graphics, "Nobody is streaming, so there is nothing to preview yet. The settings still stick.", 54,
                    0xFFAAAAAA);
        }
    }

    private void centred(GuiGraphicsExtractor graphics, String text, int y, int colour) {
        // Text wider than the window gets a negative x and is clipped on both sides.
        graphics.text(this.font, text, (this.width - this.font.width(text)) / 2, y, colour, false);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing every screen.
        this.minecraft.setScreenAndShow(parent);
    }

    /** How wide the preview is, in pixels. */
    private static final class SizeSlider extends AbstractSliderButton {

        private SizeSlider(int x, int y, int width) {
            // The slider starts at the saved width's place on the range; for example 540 px gives
            // (540 - 120) / 840 = 0.5.
            super(x, y, width, 20, Component.empty(), (Broadcat2Config.get().previewWidth - SMALLEST)
                    / (double) (LARGEST - SMALLEST));
            // Called here because the base constructor leaves the message empty.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Reads the width back from the config rather than from value, so the text shows the
            // rounded whole-pixel width that applyValue stored.
            setMessage(Component.literal("Size: " + Broadcat2Config.get().previewWidth + " px wide"));
        }

        @Override
        protected void applyValue() {
            Broadcat2Config config = Broadcat2Config.get();
            // For example, a slider value of 0.25 gives 120 + round(0.25 × 840) = 330 px.
            config.previewWidth = SMALLEST + (int) Math.round(value * (LARGEST - SMALLEST));
            Broadcat2Config.save();
        }
    }

    /** How large the streamer's face and name are, from 1x to 3x. */
    private static final class LabelSlider extends AbstractSliderButton {

        private LabelSlider(int x, int y, int width) {
            // Scales 1x to 3x map onto 0 to 1, so 2.0x starts the slider in the middle.
            super(x, y, width, 20, Component.empty(), (Broadcat2Config.get().previewLabelScale - 1.0f) / 2.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format("Label size: %.1fx", Broadcat2Config.get().previewLabelScale)));
        }

        @Override
        protected void applyValue() {
            // For example, a value of 0.3 gives 1.6, then 1.6 × 4 = 6.4 rounds to 6, and 6 / 4 =
            // 1.5x. The one-decimal label shows a quarter such as 1.25 as 1.3.
            Broadcat2Config config = Broadcat2Config.get();
            // Snapped to quarters.
            config.previewLabelScale = Math.round((1.0 + value * 2.0) * 4.0f) / 4.0f;
            Broadcat2Config.save();
        }
    }

    /** How much of the window the stream takes in split view. */
    private static final class SplitSlider extends AbstractSliderButton {

        private SplitSlider(int x, int y, int width) {
            // Shares of 25 to 75 percent map onto 0 to 1, so 50 percent starts in the middle.
            super(x, y, width, 20, Component.empty(), (Broadcat2Config.get().splitPercent - 25) / 50.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Split: stream takes " + Broadcat2Config.get().splitPercent + "%"));
        }

        @Override
        protected void applyValue() {
            Broadcat2Config config = Broadcat2Config.get();
            // For example, a value of 0.3 gives 25 + round(15.0) = 40 percent.
            config.splitPercent = 25 + (int) Math.round(value * 50.0);
            Broadcat2Config.save();
        }
    }
}
