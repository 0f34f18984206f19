package com.braritor.broadcat2.client;

import com.braritor.broadcat2.client.audio.AudioCapture;
import com.braritor.broadcat2.client.capture.StreamBrowser;
import com.braritor.broadcat2.client.capture.WindowCapture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The panel: pick a window, pick an audio source, broadcast.
 */
public final class Broadcat2Panel extends Screen {

    private static boolean open;

    public static boolean isOpen() {
        return open;
    }

    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 224;
    private static final int ROW = 24;
    private static final int WIDGET_HEIGHT = 20;
    private static final int COLUMN_WIDTH = 155;

    private static final int SHADE = 0xC0000000;
    private static final int PANEL_BG = 0xF01A1A1E;
    private static final int PANEL_EDGE = 0xFF4A4A52;
    private static final int PREVIEW_BG = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFAAAAAA;
    private static final int RED = 0xFFFF5555;
    private static final int GREEN = 0xFF77DD77;

    /** The source value meaning "the whole monitor". */
    private static final String WHOLE_MONITOR = "";

    /** Audio dropdown value for no sound. */
    private static final String AUDIO_OFF = "\u0000off";

    private static final int PREVIEW_WIDTH = 155;
    private static final int PREVIEW_HEIGHT = 87;

    private Button broadcastButton;
    private Button browserButton;
    private CycleButton<Boolean> watchButton;
    private final List<DropdownWidget<String>> dropdowns = new ArrayList<>();

    private int left;
    private int top;
    private int previewX;
    private int previewY;

    public Broadcat2Panel() {
        super(Component.literal("Broadcat2"));
    }

    @Override
    public void added() {
        super.added();
        open = true;
    }

    @Override
    public void removed() {
        super.removed();
        open = false;
        Broadcat2Config.save();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        Broadcat2Config config = Broadcat2Config.get();
        left = (this.width - PANEL_WIDTH) / 2;
        top = (this.height - PANEL_HEIGHT) / 2;
        int columnLeft = left + 10;
        int preview = left + PANEL_WIDTH - 10 - COLUMN_WIDTH;
        int y = top + ROW;

        List<String> windows = new ArrayList<>();
        windows.add(Broadcat2Config.STREAM_BROWSER);
        windows.add(WHOLE_MONITOR);
        for (WindowCapture.Entry entry : WindowCapture.list()) {
            windows.add(entry.title());
        }
        // Keep a source that is not currently running, or it vanishes the
        // moment you open the panel.
        if (!config.window.isBlank() && !windows.contains(config.window)) {
            windows.add(config.window);
        }

        dropdowns.clear();

        addDropdown(new DropdownWidget<>(columnLeft, y, COLUMN_WIDTH, WIDGET_HEIGHT,
                Component.literal("Source"), windows, config.window, Broadcat2Panel::describeWindow, value -> {
            config.window = value;
            Broadcat2Config.save();
            restartIfLive();
        }));
        y += ROW;

        List<String> audioChoices = new ArrayList<>();
        audioChoices.add("\u0000window");
        audioChoices.add("\u0000system");
        audioChoices.add(AUDIO_OFF);
        // Microphones are only offered when the config allows them.
        for (AudioCapture.Device device : AudioCapture.devices()) {
            if (device.loopback() || config.allowMicrophone) {
                audioChoices.add(device.name());
            }
        }
        String audioValue = !config.audio ? AUDIO_OFF : config.audioDevice;
        if (!audioChoices.contains(audioValue)) {
            audioChoices.add(audioValue);
        }
        addDropdown(new DropdownWidget<>(columnLeft, y, COLUMN_WIDTH, WIDGET_HEIGHT,
                Component.literal("Audio"), audioChoices, audioValue, Broadcat2Panel::describeAudio, value -> {
            config.audio = !AUDIO_OFF.equals(value);
            config.audioDevice = AUDIO_OFF.equals(value) ? config.audioDevice : value;
            Broadcat2Config.save();
            restartIfLive();
        }));
        y += ROW;

        Broadcat2Config.Preset current = config.currentPreset();
        addRenderableWidget(CycleButton
                .builder((Broadcat2Config.Preset value) -> Component.literal(value.id),
                        current == null ? Broadcat2Config.Preset.MEDIUM : current)
                .withValues(List.of(Broadcat2Config.Preset.values()))
                .withTooltip(value -> Tooltip.create(Component.literal(
                        value.width + "x" + value.height + " \u2014 " + value.description)))
                .create(columnLeft, y, COLUMN_WIDTH, WIDGET_HEIGHT,
                        Component.literal("Quality"), (button, value) -> {
                    config.apply(value);
                    Broadcat2Config.save();
                }));
        y += ROW;

        addRenderableWidget(new FrameRateSlider(columnLeft, y, COLUMN_WIDTH, WIDGET_HEIGHT));
        y += ROW;

        browserButton = addRenderableWidget(Button.builder(browserLabel(), button -> {
            toggleBrowser();
            button.setMessage(browserLabel());
        }).bounds(columnLeft, y, COLUMN_WIDTH, WIDGET_HEIGHT).build());
        browserButton.setTooltip(Tooltip.create(Component.literal(
                "Opens a second Chrome, kept separate from your normal one, with the power "
                        + "saving that pauses video in hidden windows turned off. Your everyday "
                        + "browser is not affected.")));
        y += ROW;

        addRenderableWidget(CycleButton.onOffBuilder(config.pictureInPicture)
                .create(columnLeft, y, COLUMN_WIDTH - 24, WIDGET_HEIGHT,
                        Component.literal("Corner preview"), (button, value) -> {
                    config.pictureInPicture = value;
                    Broadcat2Config.save();
                }));
        Button position = addRenderableWidget(Button.builder(
                Component.literal("\u2699"), button -> minecraft.setScreenAndShow(new PreviewSettingsScreen(this)))
                .bounds(columnLeft + COLUMN_WIDTH - 20, y, 20, WIDGET_HEIGHT).build());
        position.setTooltip(Tooltip.create(Component.literal(
                "Which corner the preview sits in, how big it is, and whether it shows the hint. "
                        + "The real preview is shown while you change it.")));
        y += ROW;

        // Greyed out while broadcasting; see refreshWatchButton.
        watchButton = addRenderableWidget(CycleButton.onOffBuilder(config.watch)
                .create(columnLeft, y, COLUMN_WIDTH, WIDGET_HEIGHT,
                        Component.literal("Watch streams"), (button, value) -> {
                    config.watch = value;
                    Broadcat2Config.save();
                }));
        refreshWatchButton();

        int bottom = top + PANEL_HEIGHT - 10 - WIDGET_HEIGHT;
        broadcastButton = addRenderableWidget(Button.builder(broadcastLabel(), button -> {
            Broadcat2Client.toggleBroadcast();
            button.setMessage(broadcastLabel());
        }).bounds(columnLeft, bottom, 148, WIDGET_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("Full screen"),
                button -> minecraft.setScreenAndShow(new TheaterScreen()))
                .bounds(columnLeft + 152, bottom, 82, WIDGET_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(columnLeft + 238, bottom, 82, WIDGET_HEIGHT).build());

        previewX = preview;
        previewY = top + ROW;
    }

    private static Component browserLabel() {
        return StreamBrowser.isRunning()
                ? Component.literal("Close browser")
                : Component.literal("Launch browser");
    }

    /**
     * Shuts the separate browser if it runs; otherwise starts it and points
     * the source at it.
     */
    private void toggleBrowser() {
        if (StreamBrowser.isRunning()) {
            StreamBrowser.close();
            return;
        }

        String error = StreamBrowser.launch(null);
        if (error != null) {
            Broadcat2Client.say(Component.literal(error).withStyle(ChatFormatting.RED));
            return;
        }

        // Once it is open, point the broadcast at it.
        Broadcat2Config config = Broadcat2Config.get();
        config.window = Broadcat2Config.STREAM_BROWSER;
        Broadcat2Config.save();
        restartIfLive();
        rebuildWidgets();
    }

    private Component broadcastLabel() {
        return Broadcat2Client.broadcaster().isRunning()
                ? Component.literal("Stop streaming").withStyle(ChatFormatting.RED)
                : Component.literal("Start streaming").withStyle(ChatFormatting.GREEN);
    }

    private static Component describeWindow(String value) {
        if (Broadcat2Config.STREAM_BROWSER.equals(value)) {
            return Component.literal(StreamBrowser.isRunning() ? "Broadcat2 browser" : "Broadcat2 browser (not open)");
        }
        return value == null || value.isBlank() ? Component.literal("whole monitor") : Component.literal(value);
    }

    private static Component describeAudio(String value) {
        if (AUDIO_OFF.equals(value)) {
            return Component.literal("off");
        }
        if ("\u0000window".equals(value)) {
            return Component.literal("only what I stream");
        }
        if ("\u0000system".equals(value)) {
            return Component.literal("everything, incl. voice chat");
        }
        if (value == null || value.isBlank()) {
            return Component.literal("system sound (auto)");
        }
        for (AudioCapture.Device device : AudioCapture.devices()) {
            if (device.name().equals(value)) {
                return Component.literal(device.toString());
            }
        }
        return Component.literal(value);
    }

    private static String shorten(String text, int maxPixels) {
        Font font = Minecraft.getInstance().font;
        if (font.width(text) <= maxPixels) {
            return text;
        }
        String shortened = text;
        while (shortened.length() > 1 && font.width(shortened + "...") > maxPixels) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }
        return shortened + "...";
    }

    /**
     * Applies a source change to a running broadcast, by dropping and
     * reopening the capture.
     */
    private void restartIfLive() {
        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        if (!broadcaster.isRunning()) {
            return;
        }
        broadcaster.stop();
        String error = broadcaster.start();
        if (error != null) {
            Broadcat2Client.say(Component.literal(error).withStyle(ChatFormatting.RED));
        }
        if (broadcastButton != null) {
            broadcastButton.setMessage(broadcastLabel());
        }
    }

    /** Adds a dropdown that takes input but is drawn by hand, so an open one can sit on top. */
    private void addDropdown(DropdownWidget<String> dropdown) {
        dropdowns.add(dropdown);
        addWidget(dropdown);
    }

    private DropdownWidget<String> expandedDropdown() {
        for (DropdownWidget<String> dropdown : dropdowns) {
            if (dropdown.isExpanded()) {
                return dropdown;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        DropdownWidget<String> open = expandedDropdown();
        if (open != null) {
            if (open.mouseClicked(event, doubleClick)) {
                return true;
            }
            // A click outside an open dropdown only closes it.
            open.collapse();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        DropdownWidget<String> open = expandedDropdown();
        if (open != null && open.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (expandedDropdown() != null) {
            expandedDropdown().collapse();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_J) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Only darkens the world behind the panel.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        graphics.fill(0, 0, this.width, this.height, SHADE);
    }

    /**
     * Greys the switch out while you stream, and explains why in its tooltip.
     */
    private void refreshWatchButton() {
        if (watchButton == null) {
            return;
        }
        boolean streaming = Broadcat2Client.broadcaster().isRunning();
        watchButton.active = !streaming;
        watchButton.setTooltip(Tooltip.create(Component.literal(streaming
                ? "You are streaming, so the picture you can see is your own preview, not "
                + "something being sent to you. This setting only affects other people's "
                + "streams. Use Corner preview to hide your own."
                : "Leave this on. Off is a permanent opt-out: the server stops sending you "
                + "other people's streams at all, so screens stay blank even standing right "
                + "in front of them. You do not need it to save bandwidth \u2014 a stream you "
                + "cannot see is not sent anyway.")));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        refreshWatchButton();

        graphics.fill(left - 1, top - 1, left + PANEL_WIDTH + 1, top + PANEL_HEIGHT + 1, PANEL_EDGE);
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, PANEL_BG);

        graphics.text(font, "Broadcat2", left + 10, top + 9, WHITE, false);

        drawPreview(graphics);

        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);

        // Open dropdowns draw last so they cover the rows below them.
        DropdownWidget<String> open = expandedDropdown();
        for (DropdownWidget<String> dropdown : dropdowns) {
            if (dropdown != open) {
                dropdown.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
            }
        }
        if (open != null) {
            open.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        }
    }

    /**
     * The stream picture, with lines for the broadcast state, what you are
     * watching and the sound source below it.
     */
    private void drawPreview(GuiGraphicsExtractor graphics) {
        StreamPlayer player = StreamPlayer.local();
        player.upload();

        graphics.fill(previewX - 1, previewY - 1,
                previewX + PREVIEW_WIDTH + 1, previewY + PREVIEW_HEIGHT + 1, PANEL_EDGE);
        graphics.fill(previewX, previewY, previewX + PREVIEW_WIDTH, previewY + PREVIEW_HEIGHT, PREVIEW_BG);
        if (player.hasPicture()) {
            int[] shown = StreamPlayer.letterbox(previewX, previewY, PREVIEW_WIDTH, PREVIEW_HEIGHT, player.width(), player.height());
            player.draw(graphics, shown[0], shown[1], shown[2], shown[3]);
        } else {
            graphics.centeredText(font, "no picture", previewX + PREVIEW_WIDTH / 2,
                    previewY + PREVIEW_HEIGHT / 2 - 4, GREY);
        }

        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        int textY = previewY + PREVIEW_HEIGHT + 5;
        if (broadcaster.isRunning()) {
            graphics.text(font, "\u25CF LIVE  " + broadcaster.framesPerSecond() + " fps  "
                            + (broadcaster.bytesPerSecond() / 1024) + " kB/s",
                    previewX, textY, RED, false);
        } else {
            graphics.text(font, "not streaming", previewX, textY, GREY, false);
        }

        String watching = Broadcat2Client.isLive()
                ? shorten(Broadcat2Client.casterName() + ": " + Broadcat2Client.castTitle(), PREVIEW_WIDTH)
                : "nobody is streaming";
        graphics.text(font, watching, previewX, textY + 11, Broadcat2Client.isLive() ? GREEN : GREY, false);

        graphics.text(font, shorten(audioLine(broadcaster), PREVIEW_WIDTH), previewX, textY + 22,
                broadcaster.usingMicrophone() ? RED : GREY, false);
    }

    /**
     * The sound line: the outgoing source while broadcasting, otherwise the
     * volume of the stream being watched.
     */
    private static String audioLine(Broadcaster broadcaster) {
        if (broadcaster.isRunning()) {
            String problem = broadcaster.audioProblem();
            if (problem != null) {
                return "sound: " + problem;
            }
            return broadcaster.usingMicrophone()
                    ? "MICROPHONE: " + broadcaster.audioDeviceName()
                    : "sound: " + broadcaster.audioDeviceName();
        }

        if (Broadcat2Client.audio().isRunning()) {
            int percent = Math.round(Broadcat2Client.audio().volume() * 100);
            return percent == 0 ? "sound: out of range" : "sound: " + percent + "%";
        }
        return "sound: none";
    }

    /**
     * A plain frame rate slider from 1 to 30.
     */
    private static final class FrameRateSlider extends AbstractSliderButton {

        private static final int MIN_FPS = 1;
        private static final int MAX_FPS = 30;

        FrameRateSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), (Broadcat2Config.get().fps - MIN_FPS)
                    / (double) (MAX_FPS - MIN_FPS));
            updateMessage();
        }

        private int fps() {
            return MIN_FPS + (int) Math.round(value * (MAX_FPS - MIN_FPS));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Frame rate: " + fps()));
        }

        @Override
        protected void applyValue() {
            Broadcat2Config.get().fps = fps();
            Broadcat2Config.save();
        }
    }
}
