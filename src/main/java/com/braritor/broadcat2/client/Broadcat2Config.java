package com.braritor.broadcat2.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braritor.broadcat2.Broadcat2;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-client settings, stored in broadcat2.json in the config directory.
 */
public final class Broadcat2Config {

    /**
     * Gson skips static fields, so the path, the instance and this Gson never reach the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path path;
    private static Broadcat2Config instance;

    /** A captured window's title, or {@value STREAM_BROWSER} for the stream browser. */
    public String window = STREAM_BROWSER;

    /** Which entry is the browser. */
    public static final String STREAM_BROWSER = "\0browser";

    /** Which monitor to capture, by index. */
    public int monitor = 0;

    /** Ceiling for the sending resolution. */
    public int maxWidth = 1280;
    /**
     * Clamped to 72 - 1080; the width to 128 - 1920.
     */
    public int maxHeight = 720;

    /**
     * Frames a second, clamped to 1 - 30. Presets do not set it.
     */
    public int fps = 20;

    /** Encoder quality, 0.1 - 1.0. */
    public float quality = 0.6f;

    /** Encoder bitrate in kilobits a second. */
    public int bitrateKbps = 1200;

    /** Pixels to cut off each edge of the capture. */
    public int cropLeft = 0;
    public int cropTop = 0;
    public int cropRight = 0;
    public int cropBottom = 0;

    /** Whether to stream sound. */
    public boolean audio = true;

    /** Where the sound comes from; the shared window by default. */
    public String audioDevice = "\0window";

    /** Whether a microphone may be offered in the audio list. */
    public boolean allowMicrophone = false;

    /** Where the preview sits. */
    public String previewCorner = Corner.TOP_LEFT.name;

    /** Whether the preview shows a label. */
    public boolean previewLabel = true;

    /** Label text scale, 1 to 3. */
    public float previewLabelScale = 1.0f;

    /** Whether to draw the live badge. */
    public boolean liveBadge = true;

    /** How much of the preview a split takes, 25 to 75 percent. */
    public int splitPercent = 50;

    /** Whether a split fills both the width and the height of the preview. */
    public boolean splitSqueeze = true;

    /**
     * Stored in the file by its name string, not by enum constant.
     */
    public enum Corner {
        TOP_LEFT("top-left", "Top left"),
        TOP_RIGHT("top-right", "Top right"),
        BOTTOM_LEFT("bottom-left", "Bottom left"),
        BOTTOM_RIGHT("bottom-right", "Bottom right"),
        LEFT_HALF("left-half", "Split — left"),
        RIGHT_HALF("right-half", "Split — right"),
        TOP_HALF("top-half", "Split — top"),
        BOTTOM_HALF("bottom-half", "Split — bottom");

        public final String name;
        private final String label;

        Corner(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String label() {
            return label;
        }

        public boolean isTop() {
            return this == TOP_LEFT || this == TOP_RIGHT || this == TOP_HALF;
        }

        public boolean isLeft() {
            return this == TOP_LEFT || this == BOTTOM_LEFT || this == LEFT_HALF;
        }

        public boolean isHalf() {
            return this == LEFT_HALF || this == RIGHT_HALF || this == TOP_HALF || this == BOTTOM_HALF;
        }

        /** Whether the two sides sit side by side rather than being stacked. */
        public boolean isVertical() {
            return this == LEFT_HALF || this == RIGHT_HALF;
        }

        /**
         * Unknown or null names fall back to TOP_LEFT.
         */
        static Corner of(String name) {
            for (Corner corner : values()) {
                if (corner.name.equals(name)) return corner;
            }
            return TOP_LEFT;
        }
    }

    /**
     * An unknown stored name reads as TOP_LEFT, but the field keeps the stored text.
     */
    public Corner previewCornerValue() {
        return Corner.of(previewCorner);
    }

    /** Whether to subscribe to broadcasts at all. */
    public boolean watch = true;

    /** Whether a live cast is shown as picture in picture. */
    public boolean pictureInPicture = false;

    /** Receive every nth frame; 1 is full rate. */
    public int receiveEvery = 1;

    /** How far away a screen's sound can be heard, in blocks. */
    public int audioRange = 48;

    public float audioVolume = 1.0f;

    public int previewWidth = 340;

    /**
     * Resolution, quality and bitrate presets, smallest and cheapest first.
     */
    public enum Preset {
        /**
         * Every preset lies inside the ranges in clamp(), so apply() keeps its values as given.
         */
        LOW("low", 854, 480, 0.55f, 600, "headings readable, body text is a struggle"),
        MEDIUM("medium", 1280, 720, 0.6f, 1200, "everything readable — the default"),
        HIGH("high", 1600, 900, 0.7f, 2_000, "sharp, about 2 Mbit a second"),
        MAX("max", 1920, 1080, 0.75f, 3_000, "native, about 3 Mbit a second");

        public final String id;
        public final int width;
        public final int height;
        public final float quality;
        public final int bitrateKbps;
        public final String description;

        Preset(String id, int width, int height, float quality, int bitrateKbps, String description) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.bitrateKbps = bitrateKbps;
            this.description = description;
        }

        /**
         * Matches ignoring case. Returns null for an unknown or null id.
         */
        public static Preset byId(String id) {
            for (Preset preset : values()) {
                if (preset.id.equalsIgnoreCase(id)) return preset;
            }
            return null;
        }
    }

    /** Apply a preset, then pin it through {@link #clamp()}. */
    public void apply(Preset preset) {
        maxWidth = preset.width;
        maxHeight = preset.height;
        quality = preset.quality;
        bitrateKbps = preset.bitrateKbps;
        clamp();
    }

    /**
     * The preset these settings exactly are, if any.
     *
     * <p>Null once anything has been adjusted away from one.
     */
    public Preset currentPreset() {
        for (Preset preset : Preset.values()) {
            // Quality is a float, so it matches within 0.001. Frame rate and crop do not count.
            if (preset.width == maxWidth
                    && preset.height == maxHeight
                    && preset.bitrateKbps == bitrateKbps
                    && Math.abs(preset.quality - quality) < 0.001f) {
                return preset;
            }
        }
        return null;
    }

    public static Broadcat2Config get() {
        // Loads on first use when nothing has loaded yet.
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        path = FabricLoader.getInstance().getConfigDir().resolve("broadcat2.json");
        try {
            if (Files.exists(path)) {
                // Gson leaves missing fields at their initializers. An empty file parses to null
                // and falls through to defaults.
                instance = GSON.fromJson(Files.readString(path), Broadcat2Config.class);
            }
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Could not read {}, starting from defaults", path, e);
        }
        // Any read or parse failure also lands here with a fresh default config.
        if (instance == null) instance = new Broadcat2Config();
        instance.clamp();
        // Every load writes the file back clamped, and creates it on first run.
        save();
    }

    public static void save() {
        // Does nothing before the first load has set the path and instance.
        if (instance == null || path == null) return;
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(instance));
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Could not write {}", path, e);
        }
    }

    /** Clamp anything out of range. */
    public void clamp() {
        // Bounds hold whatever the file or a preset set. Monitor and crops get only a floor of
        // zero.
        maxWidth = Math.clamp(maxWidth, 128, 1920);
        maxHeight = Math.clamp(maxHeight, 72, 1080);
        fps = Math.clamp(fps, 1, 30);
        quality = Math.clamp(quality, 0.1f, 1.0f);
        bitrateKbps = Math.clamp(bitrateKbps, 200, 8000);
        monitor = Math.max(0, monitor);
        previewWidth = Math.clamp(previewWidth, 120, 960);
        previewLabelScale = Math.clamp(previewLabelScale, 1.0f, 3.0f);
        splitPercent = Math.clamp(splitPercent, 25, 75);
        audioRange = Math.clamp(audioRange, 4, 256);
        audioVolume = Math.clamp(audioVolume, 0.0f, 2.0f);
        cropLeft = Math.max(0, cropLeft);
        cropTop = Math.max(0, cropTop);
        cropRight = Math.max(0, cropRight);
        cropBottom = Math.max(0, cropBottom);
        // Only a missing audio device is restored; blank means automatic system sound (audio auto).
        if (audioDevice == null) audioDevice = "\0window";
    }
}
