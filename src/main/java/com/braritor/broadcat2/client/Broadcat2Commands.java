/*
 * Registers a client-side Brigadier command tree rooted at /broadcat2 through Fabric's
 * registration callback. Each leaf reads or changes the shared Broadcat2Config singleton and
 * reports back in coloured chat lines. The setters share one pattern: write fields, often clamp,
 * save, then confirm. Those that change the capture source, crop or audio then call restartIfLive,
 * so a running Broadcaster stops and starts again. The read-only views (status, debug, audio,
 * preset, crop) build their lines from the config, the broadcaster, the local StreamPlayer and the
 * capture and codec helpers. Many lines carry click events that run or pre-fill another
 * subcommand, so the chat output also works as a menu.
 */
package com.braritor.broadcat2.client;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.braritor.broadcat2.client.audio.AudioCapture;
import com.braritor.broadcat2.client.capture.FrameCodec;
import com.braritor.broadcat2.client.capture.OpenH264;
import com.braritor.broadcat2.client.capture.ScreenCapture;
import com.braritor.broadcat2.client.capture.TurboJpeg;
import com.braritor.broadcat2.client.capture.WindowCapture;
import com.braritor.broadcat2.client.render.ScreenPresence;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The {@code /broadcat2} client command tree. */
public final class Broadcat2Commands {
    /**
     * The class holds only static members and is never instantiated.
     */
    private Broadcat2Commands() {
    }

    /**
     * Tab completion for /broadcat2 window. It offers every open window title that contains the
     * typed text anywhere, ignoring case, so typing "note" suggests a title such as "Notes -
     * draft". The window list is fetched again on every completion request.
     */
    private static final SuggestionProvider<FabricClientCommandSource> WINDOW_TITLES = (context, builder) -> {
        // The input is lowered with Locale.ROOT, so case folding does not depend on the player's
        // system locale.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (WindowCapture.Entry entry : WindowCapture.list()) {
            if (entry.title().toLowerCase(Locale.ROOT).contains(typed)) {
                // The suggestion keeps the title's original case, and the greedy title argument
                // then receives it exactly as written.
                builder.suggest(entry.title());
            }
        }
        // buildFuture returns an already completed future, so all of the matching above runs
        // synchronously on the calling thread.
        return builder.buildFuture();
    };

    /**
     * Preset completion matches by prefix rather than by substring. It compares the lowered input
     * with preset.id as stored, so an id containing capitals would never match.
     */
    private static final SuggestionProvider<FabricClientCommandSource> PRESET_NAMES = (context, builder) -> {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Broadcat2Config.Preset preset : Broadcat2Config.Preset.values()) {
            if (preset.id.startsWith(typed)) {
                // The tooltip Message is a lambda, so the "WIDTHxHEIGHT — description" text is
                // only built when the client asks for it.
                builder.suggest(preset.id, () -> preset.width + "x" + preset.height + " — " + preset.description);
            }
        }
        return builder.buildFuture();
    };

    /**
     * Audio device completion matches the device name as a substring and adds a tooltip saying
     * loopback or microphone. Microphones are offered too, because the same provider backs both
     * the device and the microphone subcommands.
     */
    private static final SuggestionProvider<FabricClientCommandSource> AUDIO_DEVICES = (context, builder) -> {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (AudioCapture.Device device : AudioCapture.devices()) {
            if (device.name().toLowerCase(Locale.ROOT).contains(typed)) {
                builder.suggest(device.name(),
                        () -> device.loopback() ? "loopback" : "microphone");
            }
        }
        return builder.buildFuture();
    };

    /**
     * Each call adds another listener to Fabric's client command registration event. The whole
     * tree is built inside that listener when the event fires.
     */
    public static void register() {
        // Bare /broadcat2 and /broadcat2 status both show status. Brigadier enforces the numeric
        // bounds in the tree before any handler runs: monitor 0 to 8, size 128 to 1920 by 72 to
        // 1080, fps 1 to 30, bitrate 200 to 8000, quality 0.1 to 1.0, crop 0 to 2000 per edge,
        // volume 0 to 2, range 4 to 256. Greedy string arguments take the rest of the line, spaces
        // included, which window titles and device names need.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                literal("broadcat2")
                        .executes(context -> status(context.getSource()))
                        .then(literal("status").executes(context -> status(context.getSource())))
                        .then(literal("start").executes(context -> {
                            // Both start and stop delegate to toggleBroadcast, so each first
                            // checks the running state to make sure the toggle goes the way the
                            // player asked. Returning 0 reports that nothing changed.
                            if (Broadcat2Client.broadcaster().isRunning()) {
                                tell(context.getSource(), grey("Already streaming "
                                        + Broadcat2Client.broadcaster().sourceName() + "."));
                                return 0;
                            }
                            Broadcat2Client.toggleBroadcast();
                            return 1;
                        }))
                        .then(literal("stop").executes(context -> {
                            // This mirrors start. Toggling while stopped would start a stream, so
                            // this guard is what keeps stop from going live.
                            if (!Broadcat2Client.broadcaster().isRunning()) {
                                tell(context.getSource(), grey("You are not streaming."));
                                return 0;
                            }
                            Broadcat2Client.toggleBroadcast();
                            return 1;
                        }))
                        .then(literal("help").executes(context -> help(context.getSource())))
                        .then(literal("panel").executes(context -> openPanel(context.getSource())))
                        .then(literal("debug").executes(context -> debug(context.getSource())))
                        .then(literal("windows").executes(context -> listWindows(context.getSource())))
                        .then(literal("monitors").executes(context -> listMonitors(context.getSource())))
                        .then(literal("window").then(argument("title", StringArgumentType.greedyString())
                                .suggests(WINDOW_TITLES)
                                .executes(context -> setWindow(context.getSource(),
                                        StringArgumentType.getString(context, "title")))))
                        .then(literal("monitor").then(argument("index",
                                IntegerArgumentType.integer(0, 8))
                                .executes(context -> setMonitor(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "index")))))
                        .then(literal("preset")
                                .executes(context -> showPresets(context.getSource()))
                                .then(argument("name", StringArgumentType.word())
                                        .suggests(PRESET_NAMES)
                                        .executes(context -> setPreset(context.getSource(),
                                                StringArgumentType.getString(context, "name")))))
                        .then(literal("size")
                                .executes(context -> tellCurrent(context.getSource(), "size",
                                        Broadcat2Config.get().maxWidth + "x"
                                                + Broadcat2Config.get().maxHeight,
                                        "/broadcat2 size 1280 720"))
                                .then(argument("width", IntegerArgumentType.integer(128, 1920))
                                        .then(argument("height", IntegerArgumentType.integer(72, 1080))
                                                .executes(context -> setSize(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "width"),
                                                        IntegerArgumentType.getInteger(context, "height"))))))
                        .then(literal("fps")
                                .executes(context -> tellCurrent(context.getSource(), "frame rate",
                                        Broadcat2Config.get().fps + " per second", "/broadcat2 fps 15"))
                                .then(argument("value", IntegerArgumentType.integer(1, 30))
                                        .executes(context -> setFps(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "value")))))
                        .then(literal("bitrate")
                                .executes(context -> tellCurrent(context.getSource(), "H.264 bitrate",
                                        Broadcat2Config.get().bitrateKbps + " kbit/s",
                                        "/broadcat2 bitrate 1200"))
                                .then(argument("kbps", IntegerArgumentType.integer(200, 8000))
                                        .executes(context -> setBitrate(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "kbps")))))
                        .then(literal("quality")
                                .executes(context -> tellCurrent(context.getSource(), "JPEG quality",
                                        String.valueOf(Broadcat2Config.get().quality),
                                        "/broadcat2 quality 0.6"))
                                .then(argument("value", FloatArgumentType.floatArg(0.1f, 1.0f))
                                        .executes(context -> setQuality(context.getSource(),
                                                FloatArgumentType.getFloat(context, "value")))))
                        .then(literal("crop")
                                .executes(context -> showCrop(context.getSource()))
                                .then(literal("reset")
                                        .executes(context -> setCrop(context.getSource(), 0, 0, 0, 0)))
                                .then(argument("left", IntegerArgumentType.integer(0, 2000))
                                        .then(argument("top", IntegerArgumentType.integer(0, 2000))
                                                .then(argument("right", IntegerArgumentType.integer(0, 2000))
                                                        .then(argument("bottom",
                                                                IntegerArgumentType.integer(0, 2000))
                                                                .executes(context -> setCrop(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context,
                                                                                "left"),
                                                                        IntegerArgumentType.getInteger(context,
                                                                                "top"),
                                                                        IntegerArgumentType.getInteger(context,
                                                                                "right"),
                                                                        IntegerArgumentType.getInteger(context,
                                                                                "bottom"))))))))
                        .then(literal("audio")
                                .executes(context -> listAudioDevices(context.getSource()))
                                .then(literal("devices")
                                        .executes(context -> listAudioDevices(context.getSource())))
                                .then(literal("off")
                                        .executes(context -> setAudio(context.getSource(), false, null)))
                                .then(literal("auto")
                                        .executes(context -> setAudio(context.getSource(), true, "")))
                                .then(literal("system")
                                        .executes(context -> setAudio(context.getSource(), true,
                                                "\0system")))
                                .then(literal("window")
                                        .executes(context -> setAudio(context.getSource(), true,
                                                "\0window")))
                                .then(literal("device").then(argument("name",
                                        StringArgumentType.greedyString()).suggests(AUDIO_DEVICES)
                                        .executes(context -> setAudio(context.getSource(), true,
                                                StringArgumentType.getString(context, "name")))))
                                .then(literal("microphone").then(argument("name",
                                        StringArgumentType.greedyString()).suggests(AUDIO_DEVICES)
                                        .executes(context -> allowMicrophone(context.getSource(),
                                                StringArgumentType.getString(context, "name"))))))
                        .then(literal("volume")
                                .executes(context -> tellCurrent(context.getSource(), "stream volume",
                                        Math.round(Broadcat2Config.get().audioVolume * 100) + "%",
                                        "/broadcat2 volume 1.0"))
                                .then(argument("value", FloatArgumentType.floatArg(0.0f, 2.0f))
                                        .executes(context -> {
                                            // Volume is stored as a multiplier where 1.0 means
                                            // 100%, and it is echoed rounded to a whole
                                            // percentage, e.g. 0.756 becomes "76%". The echo reads
                                            // the field back after clamp, so it shows whatever
                                            // clamp left.
                                            Broadcat2Config config = Broadcat2Config.get();
                                            config.audioVolume = FloatArgumentType.getFloat(context, "value");
                                            config.clamp();
                                            Broadcat2Config.save();
                                            tell(context.getSource(), green("Stream volume "
                                                    + Math.round(config.audioVolume * 100) + "%."));
                                            return 1;
                                        })))
                        .then(literal("range")
                                .executes(context -> tellCurrent(context.getSource(), "hearing range",
                                        Broadcat2Config.get().audioRange + " blocks", "/broadcat2 range 48"))
                                .then(argument("blocks", IntegerArgumentType.integer(4, 256))
                                        .executes(context -> {
                                            // The argument is already limited to 4 to 256 blocks.
                                            // clamp still runs before save, and the message
                                            // reports the value as clamp left it.
                                            Broadcat2Config config = Broadcat2Config.get();
                                            config.audioRange = IntegerArgumentType
                                                    .getInteger(context, "blocks");
                                            config.clamp();
                                            Broadcat2Config.save();
                                            tell(context.getSource(), green("Screens can be heard from "
                                                    + config.audioRange + " blocks."));
                                            return 1;
                                        })))
                        .then(literal("watch")
                                .executes(context -> setWatch(context.getSource(),
                                        !Broadcat2Config.get().watch))
                                .then(argument("on", BoolArgumentType.bool())
                                        .executes(context -> setWatch(context.getSource(),
                                                BoolArgumentType.getBool(context, "on")))))
                        .then(literal("pip")
                                .executes(context -> setPip(context.getSource(),
                                        !Broadcat2Config.get().pictureInPicture))
                                .then(argument("on", BoolArgumentType.bool())
                                        .executes(context -> setPip(context.getSource(),
                                                BoolArgumentType.getBool(context, "on")))))
                        .then(literal("preview")
                                .executes(context -> openPreviewSettings(context.getSource())))
                        .then(literal("receive")
                                .executes(context -> tellCurrent(context.getSource(), "reception",
                                        describeReception(Broadcat2Config.get().receiveEvery),
                                        "/broadcat2 receive half"))
                                .then(literal("full").executes(context -> setReception(context.getSource(), 1)))
                                .then(literal("half").executes(context -> setReception(context.getSource(), 2)))
                                .then(literal("quarter")
                                        .executes(context -> setReception(context.getSource(), 4))))));
    }

    /**
     * Prints the command list in three groups. Every entry runs its command at once when clicked,
     * so the examples act for real: clicking "/broadcat2 receive half" switches reception to half,
     * "volume 1.0" sets full volume, and "start" goes live.
     */
    private static int help(FabricClientCommandSource source) {
        tell(source, Component.literal("Broadcat2 — click any line to run it")
                .withStyle(ChatFormatting.AQUA));

        tell(source, grey("Watching"));
        entry(source, "/broadcat2", "what is going on right now");
        entry(source, "/broadcat2 watch", "receive streams, or stop receiving them");
        entry(source, "/broadcat2 pip", "the corner preview, on or off");
        entry(source, "/broadcat2 preview", "where the preview sits, how big, hint on or off");
        // Because entry uses RunCommand, this example line changes the reception setting rather
        // than just showing the syntax.
        entry(source, "/broadcat2 receive half", "take fewer frames on a slow machine or connection");
        entry(source, "/broadcat2 volume 1.0", "how loud streams are for you");
        entry(source, "/broadcat2 range 48", "how far from a screen you can hear it");

        tell(source, grey("Streaming"));
        entry(source, "/broadcat2 panel", "the panel, with everything on it");
        entry(source, "/broadcat2 windows", "list open windows, click one to pick it");
        entry(source, "/broadcat2 start", "go live");
        entry(source, "/broadcat2 stop", "stop");
        entry(source, "/broadcat2 preset", "picture size: low, medium, high, max");
        entry(source, "/broadcat2 fps", "how often frames go out");
        entry(source, "/broadcat2 bitrate", "H.264 bandwidth in kbit/s, 200 to 8000");
        entry(source, "/broadcat2 quality", "JPEG quality, 0.1 to 1.0, when H.264 is unavailable");
        entry(source, "/broadcat2 crop", "trim the edges, e.g. a browser tab bar");
        entry(source, "/broadcat2 audio", "where the sound comes from");

        tell(source, grey("When something looks wrong"));
        // debug is the last entry because it is a diagnostic, not a setting.
        entry(source, "/broadcat2 debug", "every stage of the pipeline, with counts");
        return 1;
    }

    /** One help line: a name you can click and a plain description beside it. */
    private static void entry(FabricClientCommandSource source, String command, String what) {
        // RunCommand executes the text as soon as it is clicked. This differs from tellCurrent,
        // whose SuggestCommand only puts the text into the chat box for editing.
        tell(source, Component.literal("  " + command)
                .withStyle(style -> style.withColor(ChatFormatting.WHITE)
                        .withClickEvent(new ClickEvent.RunCommand(command)))
                .append(Component.literal("  " + what).withStyle(ChatFormatting.DARK_GRAY)));
    }

    /** Shows a setting's current value and a clickable example of changing it. */
    private static int tellCurrent(FabricClientCommandSource source, String what, String value, String example) {
        // Prints "what: value", then the example on its own line. Always returns 1, since showing
        // a value cannot fail.
        tell(source, grey(what + ": ").append(white(value)));
        // SuggestCommand pre-fills the chat input with the example, so the player can change the
        // number before sending.
        tell(source, Component.literal("  " + example).withStyle(style -> style
                .withColor(ChatFormatting.DARK_GRAY)
                .withClickEvent(new ClickEvent.SuggestCommand(example))));
        return 1;
    }

    private static int showCrop(FabricClientCommandSource source) {
        // Reached through "/broadcat2 crop" with no arguments.
        Broadcat2Config config = Broadcat2Config.get();
        // any is true when the four edges add up to more than zero. For example, 0 90 0 0 sums to
        // 90, so the edges are shown in words. All zeros show "nothing trimmed" and no reset link.
        boolean any = config.cropLeft + config.cropTop + config.cropRight + config.cropBottom > 0;
        tell(source, grey("crop: ").append(white(any
                ? config.cropLeft + " left, " + config.cropTop + " top, "
                        + config.cropRight + " right, " + config.cropBottom + " bottom"
                : "nothing trimmed")));
        // The fixed example trims 90 from the top only, matching the tab-bar case named in help.
        // It is only suggested, not run.
        tell(source, Component.literal("  /broadcat2 crop 0 90 0 0").withStyle(style -> style
                .withColor(ChatFormatting.DARK_GRAY)
                .withClickEvent(new ClickEvent.SuggestCommand("/broadcat2 crop 0 90 0 0"))));
        if (any) {
            // The reset link runs at once and reaches setCrop with all four edges set to zero.
            entry(source, "/broadcat2 crop reset", "stop trimming");
        }
        return 1;
    }

    private static int showPresets(FabricClientCommandSource source) {
        // current is null when the config matches no preset. In that case no row is marked and the
        // hand-set size is printed after the list.
        Broadcat2Config config = Broadcat2Config.get();
        Broadcat2Config.Preset current = config.currentPreset();
        tell(source, Component.literal("Picture size").withStyle(ChatFormatting.AQUA));
        for (Broadcat2Config.Preset preset : Broadcat2Config.Preset.values()) {
            // The matching preset is marked with ">" and shown in green. Every row runs
            // "/broadcat2 preset <id>" when clicked.
            boolean here = preset == current;
            tell(source, Component.literal((here ? "  > " : "    ") + preset.id)
                    .withStyle(style -> style.withColor(here ? ChatFormatting.GREEN : ChatFormatting.WHITE)
                            .withClickEvent(new ClickEvent.RunCommand("/broadcat2 preset " + preset.id)))
                    .append(Component.literal("  " + preset.width + "x" + preset.height + " — "
                            + preset.description).withStyle(ChatFormatting.DARK_GRAY)));
        }
        // This line appears only for a custom size, so a player can see why no row was marked.
        if (current == null) {
            tell(source, grey("  Currently a hand-set size: "
                    + config.maxWidth + "x" + config.maxHeight + "."));
        }
        return 1;
    }

    private static int openPanel(FabricClientCommandSource source) {
        // Opening the panel is queued with client.execute, so it runs later as a task on the
        // client thread rather than inside the command handler.
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> client.setScreenAndShow(new Broadcat2Panel()));
        return 1;
    }

    private static int status(FabricClientCommandSource source) {
        // Status reads three things in one pass: the saved config, the live broadcaster and the
        // local stream player.
        Broadcat2Config config = Broadcat2Config.get();
        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        StreamPlayer player = StreamPlayer.local();

        tell(source, Component.literal("Broadcat2").withStyle(ChatFormatting.AQUA));

        if (broadcaster.isRunning()) {
            // bytesPerSecond / 1024 is integer division, so 1500 B/s shows as "1 kB/s" and
            // anything under 1024 shows as 0.
            tell(source, grey("  sending: ").append(green(broadcaster.sourceName() + " at "
                    + broadcaster.framesPerSecond() + " fps, "
                    + (broadcaster.bytesPerSecond() / 1024) + " kB/s")));
        } else {
            tell(source, grey("  sending: ").append(white("off")));
        }

        // isLive is the same check the debug view labels "someone is streaming". hasPicture then
        // separates a stream that has produced a drawable frame from one that has not yet.
        if (Broadcat2Client.isLive()) {
            String detail = player.hasPicture()
                    ? player.width() + "x" + player.height() + " at " + player.framesPerSecond() + " fps"
                    : "no frames yet";
            tell(source, grey("  watching: ")
                    .append(green(Broadcat2Client.casterName() + " — " + Broadcat2Client.castTitle()
                            + " (" + detail + ")")));
        } else {
            tell(source, grey("  watching: ").append(white("nobody is streaming")));
        }

        // The source wording is chosen in this order. A blank window setting means monitor
        // capture. The STREAM_BROWSER constant means the mod's own browser. Any other text is a
        // window title to match.
        String sourceLabel = config.window.isBlank() ? "monitor " + config.monitor
                : Broadcat2Config.STREAM_BROWSER.equals(config.window) ? "the Broadcat2 browser"
                : "window matching \"" + config.window + "\"";
        tell(source, grey("  source: ").append(white(sourceLabel)));
        Broadcat2Config.Preset preset = config.currentPreset();
        // The encoding part depends on whether OpenH264 loaded. With it, the bitrate is shown;
        // without it, the JPEG quality, since only one of the two settings is in effect. The
        // suffix names the preset matching the size, or says custom.
        tell(source, grey("  quality: ").append(white(config.maxWidth + "x" + config.maxHeight
                + ", " + config.fps + " fps, "
                + (OpenH264.available() ? config.bitrateKbps + " kbit/s H.264"
                        : "jpeg " + config.quality)
                + (preset == null ? " (custom)" : " (" + preset.id + ")"))));
        // When watching is on, the reception rate is added using the same wording as the receive
        // command.
        tell(source, grey("  watch streams: ").append(white(config.watch
                ? "on, " + describeReception(config.receiveEvery) : "off (opted out)")));
        // The red microphone warning appears on every status call while allowMicrophone is set.
        // setAudio is the path that clears it.
        if (config.allowMicrophone) {
            tell(source, red("  MICROPHONE streaming is allowed. /broadcat2 audio auto to stop."));
        }
        // While live, report what the broadcaster is actually capturing (or why it can't),
        // not just the configured setting.
        String sound = broadcaster.isRunning()
                ? (broadcaster.audioProblem() != null
                        ? broadcaster.audioProblem() : broadcaster.audioDeviceName())
                : describeSetting(config);
        // The hearing range always comes from config, even while live, because it applies to
        // listening rather than to what the broadcaster captures.
        tell(source, grey("  sound: ").append(white(sound + ", audible within "
                + config.audioRange + " blocks")));
        // A trailing link that runs help when clicked.
        tell(source, Component.literal("  /broadcat2 help")
                .withStyle(style -> style.withColor(ChatFormatting.DARK_GRAY)
                        .withClickEvent(new ClickEvent.RunCommand("/broadcat2 help")))
                .append(Component.literal("  every command, grouped and clickable")
                        .withStyle(ChatFormatting.DARK_GRAY)));
        return 1;
    }

    private static int listAudioDevices(FabricClientCommandSource source) {
        // The audio overview shows the current setting in words, then the system option, then
        // every recording device. Bare "/broadcat2 audio" and "audio devices" both land here.
        Broadcat2Config config = Broadcat2Config.get();
        tell(source, Component.literal("Sound").withStyle(ChatFormatting.AQUA));
        tell(source, grey("  sending: ").append(white(describeSetting(config))));
        // This line runs "/broadcat2 audio system", which stores the system mode marker through
        // setAudio.
        tell(source, Component.literal("  system sound").withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.RunCommand("/broadcat2 audio system"))));
        tell(source, grey("    whatever your speakers are playing. Nothing to set up."));
        tell(source, Component.literal("Recording devices — click one to use it:")
                .withStyle(ChatFormatting.AQUA));
        // Each row runs "/broadcat2 audio device <name>". Loopback devices are green and the
        // others grey. A click on a microphone row still goes through setAudio, which refuses it
        // and offers the explicit microphone command instead.
        for (AudioCapture.Device device : AudioCapture.devices()) {
            // The visible text comes from the Device's string form, while the click command uses
            // name(), so the two may differ.
            tell(source, Component.literal("  " + device)
                    .withStyle(style -> style
                            .withColor(device.loopback() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                            .withClickEvent(new ClickEvent.RunCommand("/broadcat2 audio device "
                                    + device.name()))));
        }
        return 1;
    }

    /** Streams a microphone; reachable only through {@code /broadcat2 audio microphone}. */
    private static int allowMicrophone(FabricClientCommandSource source, String device) {
        // Unlike setAudio, there is no microphone check here. Audio on, allowMicrophone and the
        // device name are set together and saved before the warnings. Any later setAudio call
        // turns allowMicrophone back off.
        Broadcat2Config config = Broadcat2Config.get();
        config.audio = true;
        config.allowMicrophone = true;
        config.audioDevice = device;
        Broadcat2Config.save();
        tell(source, red("Your MICROPHONE (" + device + ") will now go out to everyone"));
        tell(source, red("on the server whenever you stream."));
        tell(source, grey("Turn it off again with /broadcat2 audio auto."));
        // Restarts a running stream so the microphone takes effect at once. When not streaming,
        // this just returns 1.
        return restartIfLive(source);
    }

    private static int openPreviewSettings(FabricClientCommandSource source) {
        Minecraft client = Minecraft.getInstance();
        // The preview settings screen is opened with a null argument and is deferred to the client
        // thread, the same way openPanel does it.
        client.execute(() -> client.setScreenAndShow(new PreviewSettingsScreen(null)));
        return 1;
    }

    private static int setReception(FabricClientCommandSource source, int every) {
        // receiveEvery is the N in "one frame in N". The command tree only ever passes 1 (full), 2
        // (half) or 4 (quarter).
        Broadcat2Config config = Broadcat2Config.get();
        config.receiveEvery = every;
        // The value is saved before sendReception, so the server is told the same value that
        // persists.
        Broadcat2Config.save();
        // Tell the server right away.
        Broadcat2Client.sendReception();
        tell(source, green("Receiving " + describeReception(every) + "."));
        // The explanation appears only when reception is reduced, not when switching back to full.
        if (every > 1) {
            tell(source, grey("  Less to download and less to decode. The picture"
                    + " stays the same size, it just refreshes less often."));
        }
        return 1;
    }

    /** The reception setting in words; also used by {@code status}. */
    static String describeReception(int every) {
        // Only 1, 2 and 4 get words. Any other value, such as 3 in an edited config, falls through
        // to "one frame in 3".
        return switch (every) {
            case 1 -> "every frame";
            case 2 -> "half the frames";
            case 4 -> "a quarter of the frames";
            default -> "one frame in " + every;
        };
    }

    private static String describeSetting(Broadcat2Config config) {
        // The stored audio fields are turned into words in a fixed order. Audio off wins over any
        // device. Next come the two markers with a leading NUL that the "window" and "system"
        // subcommands store. Then a blank device, which "auto" stores. Anything else is shown as
        // the device name itself.
        if (!config.audio) {
            return "off";
        }
        if ("\0window".equals(config.audioDevice)) {
            return "just the streamed program";
        }
        if ("\0system".equals(config.audioDevice)) {
            return "everything, including voice chat";
        }
        // An "auto" choice and a never-set blank device read the same way here.
        return config.audioDevice.isBlank() ? "system sound (auto)" : config.audioDevice;
    }

    private static int setAudio(FabricClientCommandSource source, boolean on, String device) {
        // setAudio backs off, auto, system, window and device. device is null only for "off",
        // empty for auto, a NUL-prefixed marker for window or system, and a chosen name otherwise.
        Broadcat2Config config = Broadcat2Config.get();

        // Microphones are refused here; they need the explicit microphone subcommand.
        if (device != null && AudioCapture.isMicrophone(device)) {
            // The refusal returns 0 before any field changes, so the previous audio setting stays
            // saved and no restart happens.
            tell(source, red("\"" + device + "\" is a microphone, not your computer's sound."));
            tell(source, grey("If you really want to stream it, say so explicitly:"));
            // The yellow offer runs the microphone command at once when clicked, so the microphone
            // still takes a deliberate second click.
            tell(source, Component.literal("  /broadcat2 audio microphone "+device)
                    .withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                            .withClickEvent(new ClickEvent.RunCommand(
                                    "/broadcat2 audio microphone " + device))));
            return 0;
        }

        // Every accepted call clears allowMicrophone, so choosing any non-microphone source also
        // withdraws microphone permission.
        config.audio = on;
        config.allowMicrophone = false;
        // For "off", device is null, so audioDevice keeps its earlier value in the config while
        // audio is disabled.
        if (device != null) {
            config.audioDevice = device;
        }
        Broadcat2Config.save();

        // Say what will actually be sent, in words.
        if (!on) {
            // The message describes what will be sent rather than echoing the raw device string,
            // which for markers begins with a NUL character.
            tell(source, green("Streaming without sound."));
        } else if (device != null && "\0window".equals(device)) {
            // The window marker limits sound to the streamed program.
            tell(source, green("Sound from the window you are streaming, and nothing else."));
            tell(source, grey("  The game, chat and notifications stay out of the stream."));
        } else if (device != null && (device.isBlank() || "\0system".equals(device))) {
            tell(source, green("Sound from whatever your speakers are playing."));
            tell(source, red("  That includes voice chat. Anyone in a call with you will"
                    + " hear themselves come back a beat late."));
            tell(source, grey("  /broadcat2 audio window sends only the program you stream."));
        } else {
            // Any other string is a named device the player picked and is shown as typed.
            tell(source, green("Sound from " + device + "."));
        }

        // A restart is only attempted while broadcasting. Otherwise the saved setting applies on
        // the next start.
        if (Broadcat2Client.broadcaster().isRunning()) {
            return restartIfLive(source);
        }
        return 1;
    }

    private static int debug(FabricClientCommandSource source) {
        // Debug walks the pipeline in order: sending, receiving, displaying, then per-frame costs.
        // Reading down the list shows the first stage that reads "no" or a red zero.
        Broadcat2Config config = Broadcat2Config.get();
        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        StreamPlayer player = StreamPlayer.local();

        tell(source, Component.literal("Broadcat2 pipeline").withStyle(ChatFormatting.AQUA));

        tell(source, grey("sending"));
        tell(source, stage("  broadcasting", broadcaster.isRunning()));
        // Sender details appear only while broadcasting. The audio problem, when set, replaces the
        // device name, and the error line is printed only when error() is non-null.
        if (broadcaster.isRunning()) {
            tell(source, grey("    source: ").append(white(broadcaster.sourceName())));
            tell(source, count("    frames captured", broadcaster.captured()));
            tell(source, count("    waiting to send", broadcaster.queuedForSending()));
            tell(source, count("    last frame sent", broadcaster.lastSent()));
            tell(source, grey("    rate: ").append(white(broadcaster.framesPerSecond()
                    + " fps, " + broadcaster.bytesPerSecond() / 1024 + " kB/s")));
            String problem = broadcaster.audioProblem();
            tell(source, grey("    sound: ").append(white(problem != null
                    ? problem : broadcaster.audioDeviceName())));
            if (broadcaster.error() != null) {
                tell(source, red("    error: " + broadcaster.error()));
            }
        }

        tell(source, grey("receiving"));
        // These four yes/no lines are the receive-side conditions. The subscription is listed
        // apart from the setting and the screen proximity, so a mismatch between them is visible.
        tell(source, stage("  someone is streaming", Broadcat2Client.isLive()));
        tell(source, stage("  watch streams setting on", config.watch));
        tell(source, stage("  a screen is nearby", ScreenPresence.screenNearby()));
        tell(source, stage("  subscribed to frames", Broadcat2Client.isSubscribed()));
        // The count of frames off the wire comes before decoding, so a gap between this and
        // "frames decoded" points at the decode stage.
        tell(source, count("  frames off the wire", player.received()));

        tell(source, grey("displaying"));
        tell(source, count("  frames decoded", player.submitted()));
        // hasPending marks a decoded frame that has not yet been uploaded on the render thread.
        tell(source, stage("  frame waiting to upload", player.hasPending()));
        tell(source, count("  frames uploaded", player.uploaded()));
        tell(source, stage("  picture ready to draw", player.hasPicture()));
        if (player.hasPicture()) {
            tell(source, grey("    size: ").append(white(player.width() + "x" + player.height()
                    + ", " + player.framesPerSecond() + " fps")));
        }

        // Time spent per frame at each stage.
        tell(source, grey("costing, per frame"));
        // Each timing line shows microseconds per frame through timing(), which also colours them.
        tell(source, timing("  joining chunks (main thread)", player.reassembleMicros()));
        // The label follows the thread count: 1 gives "(1 thread)", 4 gives "(4 threads, each)",
        // meaning the time is per thread.
        tell(source, timing("  decoding (" + StreamPlayer.decodeThreads()
                + (StreamPlayer.decodeThreads() == 1 ? " thread)" : " threads, each)"),
                player.decodeMicros()));
        // With several decoder threads working in parallel, the effective interval is decode time
        // divided by thread count. For example, 12000 µs with 4 threads gives a frame every 3000
        // µs, shown as "3.0 ms" in green.
        if (StreamPlayer.decodeThreads() > 1) {
            tell(source, timing("    so a frame every",
                    player.decodeMicros() / StreamPlayer.decodeThreads()));
        }
        tell(source, timing("  uploading (render thread)", player.uploadMicros()));
        // TurboJpeg availability decides the decoder label. Only when it is missing is
        // FrameCodec's straight-to-pixels flag also shown.
        tell(source, grey("  decoder: ").append(TurboJpeg.available()
                ? green("libjpeg-turbo")
                : red("the JDK's, which is about 5x slower")));
        if (!TurboJpeg.available()) {
            tell(source, stage("    decoding straight to pixels", FrameCodec.decodingStraightToPixels()));
        }
        // The outgoing chunk queue and the count of dropped chunks only mean something while
        // broadcasting.
        if (Broadcat2Client.broadcaster().isRunning()) {
            tell(source, grey("  waiting to go out: ").append(white(
                    Broadcat2Client.broadcaster().queuedChunks() + " chunks, "
                            + Broadcat2Client.broadcaster().shedChunks() + " dropped to keep up")));
        }
        // When OpenH264 did not load, the line is red and includes OpenH264.problem() so the load
        // failure is visible.
        tell(source, grey("  codec: ").append(OpenH264.available()
                ? green("H.264 (openh264)")
                : red("whole JPEG frames — openh264 did not load: " + OpenH264.problem())));
        tell(source, grey("  watching: ").append(white(player.codecName())));
        // The "behind" line appears only when at least one of its three counters is non-zero.
        if (player.backlog() > 0 || player.droppedBehind() > 0 || player.shedFrames() > 0) {
            tell(source, grey("    behind: ").append(white(player.backlog() + " frames queued, "
                    + player.shedFrames() + " droppable ones skipped, "
                    + player.droppedBehind() + " waits for a keyframe")));
        }
        // Uses the same integer kB/s division as status.
        tell(source, grey("  arriving: ").append(white((player.bytesPerSecond() / 1024) + " kB/s")));
        // A detail of 1 reads as the full picture. Any other N reads as every Nth pixel, e.g. 2
        // gives "every 2nd pixel" and 4 gives "every 4th pixel".
        tell(source, grey("  decoding: ").append(white(player.detail() == 1
                ? "the full picture"
                : "every " + player.detail() + nth(player.detail())
                        + " pixel, to keep up")));
        return 1;
    }

    private static MutableComponent stage(String label, boolean ok) {
        // Only two states: "yes" in green or "no" in red.
        return grey(label + ": ").append(Component.literal(ok ? "yes" : "no")
                .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /** A duration, coloured by how much of a 60 fps frame it takes. */
    private static MutableComponent timing(String label, long micros) {
        // Zero or a negative value means no sample yet, so callers can pass the raw counter
        // without checking it.
        if (micros <= 0) {
            return grey(label + ": ").append(white("not measured yet"));
        }
        // Under 1000 µs shows whole microseconds, otherwise milliseconds with one decimal: 850
        // gives "850 µs" and 12345 gives "12.3 ms". String.format uses the default locale, so the
        // decimal mark may be a comma.
        String text = micros < 1000 ? micros + " µs" : String.format("%.1f ms", micros / 1000.0);
        // Below 4 ms is green. Below 16 ms is yellow, still inside one 60 fps frame of about 16.7
        // ms. 16 ms and above is red.
        ChatFormatting colour = micros < 4000 ? ChatFormatting.GREEN
                : micros < 16_000 ? ChatFormatting.YELLOW : ChatFormatting.RED;
        return grey(label + ": ").append(Component.literal(text).withStyle(colour));
    }

    private static String nth(int value) {
        // Only 2 and 3 get their own suffix. Every other value gets "th", e.g. 4 becomes "4th".
        // debug never passes 1 here, because detail 1 reads as the full picture.
        return switch (value) {
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
    }

    private static MutableComponent count(String label, long value) {
        // Zero counts are red and any positive count is green, so a counter that has not moved
        // stands out.
        return grey(label + ": ").append(Component.literal(String.valueOf(value))
                .withStyle(value > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static int listWindows(FabricClientCommandSource source) {
        // Window listing is refused unless WindowCapture.supported() returns true, and the message
        // points to monitor capture instead.
        if (!WindowCapture.supported()) {
            tell(source, red("Window capture only works on Windows. Use /broadcat2 monitors instead."));
            return 0;
        }
        List<WindowCapture.Entry> windows = WindowCapture.list();
        // An empty list also returns 0, so only a list that was actually shown counts as success.
        if (windows.isEmpty()) {
            tell(source, red("No windows found."));
            return 0;
        }
        tell(source, Component.literal("Open windows — click one to stream it:")
                .withStyle(ChatFormatting.AQUA));
        for (WindowCapture.Entry entry : windows) {
            // The row text comes from the Entry's string form. The click runs "/broadcat2 window
            // <title>", which setWindow saves as the text to match.
            tell(source, Component.literal("  " + entry)
                    .withStyle(style -> style.withColor(ChatFormatting.WHITE)
                            .withClickEvent(new ClickEvent.RunCommand("/broadcat2 window " + entry.title()))));
        }
        return 1;
    }

    private static int listMonitors(FabricClientCommandSource source) {
        // Monitor lines come already formatted from ScreenCapture.listMonitors.
        tell(source, Component.literal("Monitors:").withStyle(ChatFormatting.AQUA));
        for (String line : ScreenCapture.listMonitors()) {
            tell(source, Component.literal("  " + line)
                    .withStyle(style -> style.withColor(ChatFormatting.WHITE)
                            .withClickEvent(new ClickEvent.RunCommand("/broadcat2 monitor "
                                    + line.substring(0, line.indexOf(':'))))));
        }
        return 1;
    }

    private static int setWindow(FabricClientCommandSource source, String title) {
        // The title is saved before it is looked up, so a window that is not open yet is still
        // remembered. find then reports the current match, and the message shows that window's
        // full title and size, which may differ from the typed text.
        Broadcat2Config config = Broadcat2Config.get();
        config.window = title;
        Broadcat2Config.save();
        WindowCapture.Entry found = WindowCapture.find(title);
        if (found == null) {
            tell(source, red("Saved, but nothing open matches \"" + title + "\" right now."));
        } else {
            tell(source, green("Will stream: " + found.title() + " ("
                    + found.width() + "x" + found.height() + ")"));
        }
        // Changing the source restarts a live stream so capture switches to the new window.
        return restartIfLive(source);
    }

    private static int setMonitor(FabricClientCommandSource source, int index) {
        // Picking a monitor also blanks window, because status only treats the source as monitor
        // capture when window is blank.
        Broadcat2Config config = Broadcat2Config.get();
        config.monitor = index;
        config.window = "";
        Broadcat2Config.save();
        tell(source, green("Will stream monitor " + index + "."));
        // Restarts a live stream so capture moves to the chosen monitor.
        return restartIfLive(source);
    }

    private static int setPreset(FabricClientCommandSource source, String name) {
        // byId returns null for an unknown name. In that case every preset id is listed in the
        // error and 0 is returned without touching the config.
        Broadcat2Config.Preset preset = Broadcat2Config.Preset.byId(name);
        if (preset == null) {
            StringBuilder known = new StringBuilder();
            for (Broadcat2Config.Preset option : Broadcat2Config.Preset.values()) {
                // The separator goes before every id except the first, giving "a, b, c".
                known.append(known.isEmpty() ? "" : ", ").append(option.id);
            }
            tell(source, red("No preset called \"" + name + "\". Try: " + known));
            return 0;
        }
        Broadcat2Config config = Broadcat2Config.get();
        // apply(preset) updates the config, which is then saved. This path does not call
        // restartIfLive, unlike window, monitor, crop and audio changes.
        config.apply(preset);
        Broadcat2Config.save();
        tell(source, green(preset.id + ": " + preset.width + "x" + preset.height
                + " — " + preset.description));
        return 1;
    }

    private static int setSize(FabricClientCommandSource source, int width, int height) {
        // Size, fps and quality follow one pattern: write, clamp, save, then echo the fields as
        // clamp left them. None of them restart the stream.
        Broadcat2Config config = Broadcat2Config.get();
        config.maxWidth = width;
        config.maxHeight = height;
        config.clamp();
        Broadcat2Config.save();
        tell(source, green("Frames will be at most " + config.maxWidth
                + "x" + config.maxHeight + "."));
        return 1;
    }

    private static int setFps(FabricClientCommandSource source, int fps) {
        Broadcat2Config config = Broadcat2Config.get();
        // The argument is already limited to 1 to 30, and the echo reads config.fps back after
        // clamp.
        config.fps = fps;
        config.clamp();
        Broadcat2Config.save();
        tell(source, green("Streaming at " + config.fps + " frames per second."));
        return 1;
    }

    private static int setBitrate(FabricClientCommandSource source, int kbps) {
        Broadcat2Config config = Broadcat2Config.get();
        // The bitrate is saved as given, within the argument bounds of 200 to 8000.
        config.bitrateKbps = kbps;
        Broadcat2Config.save();
        // A note is added when OpenH264 is not available, since frames are then whole JPEGs and
        // the bitrate has no effect.
        tell(source, green(config.bitrateKbps + " kbit/s."
                + (OpenH264.available() ? ""
                : " (Not in use here: openh264 did not load, so frames are whole"
                        + " JPEGs and /broadcat2 quality is the setting that matters.)")));
        return 1;
    }

    private static int setQuality(FabricClientCommandSource source, float quality) {
        Broadcat2Config config = Broadcat2Config.get();
        // The argument is already limited to 0.1 to 1.0, and the echo shows config.quality after
        // clamp.
        config.quality = quality;
        config.clamp();
        Broadcat2Config.save();
        tell(source, green("JPEG quality " + config.quality + "."));
        return 1;
    }

    private static int setCrop(FabricClientCommandSource source, int left, int top, int right, int bottom) {
        // All four edges are set together. "crop reset" reaches here with four zeros, which
        // showCrop then reads as nothing trimmed.
        Broadcat2Config config = Broadcat2Config.get();
        config.cropLeft = left;
        config.cropTop = top;
        config.cropRight = right;
        config.cropBottom = bottom;
        config.clamp();
        Broadcat2Config.save();
        tell(source, green("Trimming " + left + " left, " + top + " top, "
                + right + " right, " + bottom + " bottom."));
        // A crop change restarts a live stream so the new trim applies at once.
        return restartIfLive(source);
    }

    private static int setWatch(FabricClientCommandSource source, boolean on) {
        // Only the saved flag changes here. Bare "/broadcat2 watch" passes the negation of the
        // current value, so it acts as a toggle.
        Broadcat2Config config = Broadcat2Config.get();
        config.watch = on;
        Broadcat2Config.save();
        tell(source, green(on ? "Watching streams."
                : "Opted out. The server will stop sending you frames, and screens"
                   + " will stay blank even close up."));
        return 1;
    }

    private static int setPip(FabricClientCommandSource source, boolean on) {
        // The same toggle pattern as watch, for the corner preview.
        Broadcat2Config config = Broadcat2Config.get();
        config.pictureInPicture = on;
        Broadcat2Config.save();
        // When turning it off, point at the key for the full view if one is bound.
        String key = Broadcat2Client.watchKeyName();
        String full = key == null ? "Corner preview off."
                : "Corner preview off. Press " + key + " for the full view.";
        tell(source, green(on ? "Corner preview on." : full));
        return 1;
    }

    /** Restarts the broadcast, if it is running, so changed settings take effect. */
    private static int restartIfLive(FabricClientCommandSource source) {
        // When not running, nothing happens and 1 is returned. Otherwise the same Broadcaster is
        // stopped and started again.
        Broadcaster broadcaster = Broadcat2Client.broadcaster();
        if (!broadcaster.isRunning()) {
            return 1;
        }
        broadcaster.stop();
        // start returns null on success. Any other value is a message, shown in red with result 0.
        String failure = broadcaster.start();
        if (failure != null) {
            tell(source, red("Could not restart the stream: " + failure));
            return 0;
        }
        return 1;
    }

    private static MutableComponent white(String text) {
        // Each colour helper builds a fresh literal component, so callers can append more parts to
        // it.
        return Component.literal(text).withStyle(ChatFormatting.WHITE);
    }

    private static MutableComponent grey(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    private static MutableComponent green(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GREEN);
    }

    private static MutableComponent red(String text) {
        return Component.literal(text).withStyle(ChatFormatting.RED);
    }

    private static void tell(FabricClientCommandSource source, Component message) {
        // All output goes through sendFeedback, which shows it in the local player's chat only.
        source.sendFeedback(message);
    }
}
