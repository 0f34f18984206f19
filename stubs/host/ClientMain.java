// Stand-in host: a small client that runs the mod's entrypoints like the game's client, for this project's tests; not Minecraft's client.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The client program: one game per JVM (the mod's client state is static). The first start
 * makes the game and runs the "main" then "client" entrypoints; each start connects it to a
 * {@link ServerMain} over the {@link Wire} protocol and runs a client thread at 20 ticks a second:
 * queued tasks (input lines and payloads among them), END_CLIENT_TICK, then a frame of a plain
 * world, the block entities' submits, the HUD and the open screen, drawn at 960x540 (GUI 480x270).
 *
 * <p>In process: {@code ClientMain.start(port, name, dir)}, then {@link #input}, {@link #chat},
 * {@link #shot}, {@link #drawn}, {@link #texts} and {@link #quit}. As a program: {@code [--port N] [--name NAME]
 * [--dir FOLDER]}, then one input line at a time on standard input (see {@link #input}).
 */
public final class ClientMain {
    private static final int TICK_MILLIS = 50;
    private static final float EYE_HEIGHT = 1.62f;
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("ESCAPE", 256), Map.entry("ENTER", 257),
            Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("SPACE", 32), Map.entry("RIGHT", 262),
            Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("F1", 290));

    private static Minecraft game;
    private static Path gameDir;
    private static Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers;
    private static ClientMain current;
    private static volatile boolean exitWhenDone;

    private final String name;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final PacketSender sender = this::sendPayload;
    private final CompletableFuture<Void> joined = new CompletableFuture<>();
    private final List<String> chat = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private final Object frames = new Object();
    private volatile boolean running = true;
    private volatile long frameCount;
    private volatile BufferedImage frame;
    private volatile List<Drawn> drawn = List.of();
    private volatile List<String> texts = List.of();
    private CommandDispatcher<FabricClientCommandSource> commands;
    private Vec3 camera = new Vec3(0.5, 64 + EYE_HEIGHT, 0.5);
    private double mouseX = -1;
    private double mouseY = -1;
    private Path shotFile;

    /** A screen quad drawn in a frame: its block, texture and corners in world coordinates. */
    public record Drawn(BlockPos pos, Identifier texture, List<Vec3> corners) {
    }

    private ClientMain(String name, Socket socket) throws IOException {
        this.name = name;
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Connects the game (made on the first call, in {@code dir}; later calls must name the same
     * folder) to the server on 127.0.0.1:port and returns once the server has welcomed it.
     */
    public static synchronized ClientMain start(int port, String name, Path dir) throws IOException {
        if (current != null && current.running) throw new IllegalStateException("A client is already running in this JVM");
        Path folder = dir.toAbsolutePath().normalize();
        if (game == null) {
            Files.createDirectories(folder.resolve("config"));
            FabricLoader.getInstance().setGameDir(folder);
            FabricLoader.getInstance().setConfigDir(folder.resolve("config"));
            gameDir = folder;
            // The window is made 960x540 with GUI scale 2 here, where the game's window size and
            // scale follow the display and the player's settings.
            game = new Minecraft(new Window(960, 540, 2));
            FabricLoader.getInstance().runEntrypoints("main");
            FabricLoader.getInstance().runEntrypoints("client");
            renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        } else if (!folder.equals(gameDir)) {
            throw new IllegalStateException("The game in this JVM already runs in " + gameDir);
        }
        // Joins over a plain loopback socket using the Wire messages, with no login, handshake or
        // encryption as in the game's own network protocol.
        ClientMain client = new ClientMain(name, new Socket(InetAddress.getLoopbackAddress(), port));
        current = client;
        synchronized (client.out) {
            client.out.writeUTF(Wire.HELLO);
            client.out.writeUTF(name);
            writeIds(client.out, ClientPlayNetworking.getGlobalReceivers());
            client.out.flush();
        }
        Thread reader = new Thread(client::readLoop, "client-connection");
        reader.setDaemon(true);
        reader.start();
        Thread thread = new Thread(client::runLoop, "Render thread");
        thread.setDaemon(true);
        thread.start();
        try {
            client.joined.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            client.quit();
            throw new IOException("The server did not welcome " + name, e);
        }
        return client;
    }

    public static void main(String[] args) throws Exception {
        int port = 25565;
        String name = "Player";
        Path dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--name" -> name = args[i + 1];
                case "--dir" -> dir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        exitWhenDone = true;
        ClientMain client = start(port, name, dir != null ? dir : Path.of("run", name));
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (client.running && (line = stdin.readLine()) != null) {
            client.input(line);
        }
        client.quit();
        System.exit(0);
    }

    /**
     * Runs one input line on the client thread and returns after the frame that follows it:
     * {@code /command}, {@code key NAME}, {@code click X Y}, {@code scroll X Y AMOUNT},
     * {@code tab TEXT}, {@code shot FILE}, {@code pos X Y Z}, {@code place X Y Z},
     * {@code use X Y Z [sneak]}, {@code blocks} or {@code quit}.
     */
    public void input(String line) {
        if (!running) return;
        CompletableFuture<Long> ran = new CompletableFuture<>();
        game.execute(() -> {
            try {
                handle(line);
            } catch (RuntimeException e) {
                print("[client] " + line + " failed: " + e);
                e.printStackTrace();
            } finally {
                ran.complete(frameCount);
            }
        });
        try {
            long after = ran.get(30, TimeUnit.SECONDS);
            synchronized (frames) {
                long deadline = System.currentTimeMillis() + 30_000;
                while (running && frameCount <= after && System.currentTimeMillis() < deadline) frames.wait(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            throw new IllegalStateException("The client thread did not run " + line, e);
        }
    }

    /** Every chat line received so far: "[chat] TEXT" with its click action, if any. */
    public List<String> chat() {
        synchronized (lines) {
            return List.copyOf(chat);
        }
    }

    /** Everything printed so far: chat, suggestions, blocks and notices. */
    public List<String> output() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    /** The last frame drawn. */
    public BufferedImage shot() {
        return frame;
    }

    /** The screen quads drawn in the last frame. */
    public List<Drawn> drawn() {
        return drawn;
    }

    /** The strings the HUD and the open screen drew in the last frame. */
    public List<String> texts() {
        return texts;
    }

    public Minecraft client() {
        return game;
    }

    /** Disconnects and stops the client thread. */
    public void quit() {
        input("quit");
        running = false;
    }

    /**
     * One frame is drawn per tick, after the tasks and END_CLIENT_TICK, so frameCount also counts
     * ticks; the game draws frames on their own schedule apart from its 20 ticks a second.
     */
    private void runLoop() {
        RenderSystem.initRenderThread();
        long next = System.nanoTime();
        while (running) {
            try {
                game.runAllTasks();
                // This loop invokes only END_CLIENT_TICK; Fabric's START_CLIENT_TICK is never
                // invoked here.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(game);
                renderFrame();
            } catch (RuntimeException e) {
                print("[client] tick failed: " + e);
                e.printStackTrace();
            }
            synchronized (frames) {
                frameCount++;
                frames.notifyAll();
            }
            next += TICK_MILLIS * 1_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        // Work queued while leaving, such as the mod's own disconnect clean-up.
        game.runAllTasks();
        synchronized (frames) {
            frames.notifyAll();
        }
        if (exitWhenDone) System.exit(0);
    }

    private void readLoop() {
        try {
            while (true) {
                String kind = in.readUTF();
                switch (kind) {
                    case Wire.WELCOME -> {
                        Set<Identifier> ids = readIds(in);
                        game.execute(() -> join(ids));
                    }
                    case Wire.PLAYERS -> {
                        List<String> names = new ArrayList<>();
                        for (int n = in.readInt(); n > 0; n--) names.add(in.readUTF());
                        game.execute(() -> {
                            if (game.getConnection() != null) game.getConnection().setPlayers(names);
                        });
                    }
                    case Wire.PAYLOAD -> {
                        CustomPacketPayload payload = Wire.readPayload(in, PayloadTypeRegistry.clientboundPlay());
                        // Fabric hands payloads to their receivers on the client thread.
                        game.execute(() -> ClientPlayNetworking.receive(payload, new ClientPlayNetworking.Context(game)));
                    }
                    case Wire.CHAT -> {
                        Component message = Wire.componentFromJson(in.readUTF());
                        game.execute(() -> showChat(message));
                    }
                    case Wire.BLOCK -> {
                        BlockPos pos = new BlockPos(in.readInt(), in.readInt(), in.readInt());
                        String state = in.readUTF();
                        String tag = in.readUTF();
                        game.execute(() -> updateBlock(pos, Wire.stateFromString(state), tag));
                    }
                    default -> throw new IOException("Unknown message " + kind);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (running && !socket.isClosed()) print("[client] connection lost: " + e);
        }
        game.execute(this::disconnected);
    }

    /** The server took us in: player, level, client commands and receivers are set up, then JOIN fires. */
    private void join(Set<Identifier> serverReceives) {
        ClientPacketListener connection = new ClientPacketListener();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        game.level = new Level(true, null);
        game.player = new LocalPlayer(game.level, new GameProfile(id, name), connection, this::showChat);
        game.player.setPos(camera.x, camera.y - EYE_HEIGHT, camera.z);
        ClientPlayNetworking.connect(sender, serverReceives);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {
        });
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, sender, game);
        send(o -> {
            o.writeUTF(Wire.POS);
            o.writeDouble(camera.x);
            o.writeDouble(camera.y - EYE_HEIGHT);
            o.writeDouble(camera.z);
        });
        joined.complete(null);
    }

    /** Leaves the server once: DISCONNECT fires, the player, level and screen go. */
    private void disconnected() {
        if (game.player == null || game.player.connection == null || !joined.isDone()) {
            running = false;
            return;
        }
        ClientPacketListener connection = game.player.connection;
        ClientPlayNetworking.connect(null, null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, game);
        game.setScreenAndShow(null);
        game.player = null;
        game.level = null;
        commands = null;
        running = false;
        print("[client] disconnected");
    }

    /** The block and its block entity as the server has them; the update tag is loaded into it. */
    private void updateBlock(BlockPos pos, BlockState state, String tagJson) {
        Level level = game.level;
        if (level == null) return;
        level.setBlock(pos, state, 3);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        blockEntity.loadWithComponents(new ValueInput(Wire.tagFromJson(tagJson)));
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank()) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        switch (words[0]) {
            case "key" -> key(words[1]);
            case "click" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                if (game.screen != null) game.screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY), false);
            }
            case "scroll" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                if (game.screen != null) game.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "tab" -> suggest(line.stripLeading().substring(3).stripLeading()); // a trailing space asks for the next word
            case "shot" -> shotFile = Path.of(line.trim().substring(4).trim());
            case "pos" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                double z = Double.parseDouble(words[3]);
                camera = new Vec3(x, y + EYE_HEIGHT, z);
                if (game.player != null) game.player.setPos(x, y, z);
                send(o -> {
                    o.writeUTF(Wire.POS);
                    o.writeDouble(x);
                    o.writeDouble(y);
                    o.writeDouble(z);
                });
            }
            case "place", "use" -> send(o -> {
                o.writeUTF(words[0].equals("place") ? Wire.PLACE : Wire.USE);
                o.writeInt(Integer.parseInt(words[1]));
                o.writeInt(Integer.parseInt(words[2]));
                o.writeInt(Integer.parseInt(words[3]));
                if (words[0].equals("use")) o.writeBoolean(words.length > 4 && words[4].equals("sneak"));
            });
            case "blocks" -> {
                for (Drawn quad : drawn) {
                    StringBuilder text = new StringBuilder("[block] " + quad.pos().getX() + " " + quad.pos().getY() + " "
                            + quad.pos().getZ() + " " + quad.texture());
                    for (Vec3 corner : quad.corners()) {
                        text.append(String.format(Locale.ROOT, " (%.3f, %.3f, %.3f)", corner.x, corner.y, corner.z));
                    }
                    print(text.toString());
                }
            }
            case "quit" -> {
                // Stops the reader from reporting the server's closing as a lost connection.
                running = false;
                send(o -> o.writeUTF(Wire.QUIT));
                disconnected();
                closeSocket();
            }
            default -> print("[client] unknown input: " + line);
        }
    }

    /** A typed command: the client's own tree when it has the command, else the server's. */
    private void command(String text) {
        String root = text.split(" ", 2)[0];
        if (commands == null || commands.getRoot().getChild(root) == null) {
            send(o -> {
                o.writeUTF(Wire.COMMAND);
                o.writeUTF(text);
            });
            return;
        }
        FabricClientCommandSource source = source();
        try {
            commands.execute(text, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendError(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }

    private void suggest(String text) {
        String typed = text.startsWith("/") ? text.substring(1) : text;
        if (commands == null) return;
        ParseResults<FabricClientCommandSource> parse = commands.parse(typed, source());
        for (Suggestion suggestion : commands.getCompletionSuggestions(parse).join().getList()) {
            print("[tab] " + suggestion.getText()
                    + (suggestion.getTooltip() == null ? "" : " (" + suggestion.getTooltip().getString() + ")"));
        }
    }

    private void key(String keyName) {
        String upper = keyName.toUpperCase(Locale.ROOT);
        int code = upper.length() == 1 && Character.isLetterOrDigit(upper.charAt(0)) ? upper.charAt(0)
                : KEYS.getOrDefault(upper, -1);
        if (code < 0) {
            print("[client] unknown key " + keyName);
            return;
        }
        if (game.screen != null) {
            game.screen.keyPressed(new KeyEvent(code));
        } else {
            KeyMapping.click(new InputConstants.Key(InputConstants.Type.KEYSYM, code));
        }
    }

    private FabricClientCommandSource source() {
        return new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                game.player.sendSystemMessage(message);
            }

            @Override
            public void sendError(Component message) {
                game.player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
            }
        };
    }

    private void renderFrame() {
        Window window = game.getWindow();
        BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Only a sky and ground gradient is drawn, where the game renders the level's terrain and
        // entities; block entity quads are recorded separately.
        drawWorld(image);
        drawn = submitBlockEntities();
        // The world is in the main render target before the GUI is drawn, as the game has it.
        toRenderTarget(image);

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, window.getGuiScale());
        int mx = (int) Math.floor(mouseX);
        int my = (int) Math.floor(mouseY);
        for (HudElement element : HudElementRegistry.elements()) {
            element.extractRenderState(graphics, new DeltaTracker() {
            });
        }
        Screen screen = game.screen;
        if (screen != null) {
            screen.extractBackground(graphics, mx, my, 1f);
            screen.extractRenderState(graphics, mx, my, 1f);
        }
        graphics.close();
        texts = List.copyOf(graphics.texts());
        toRenderTarget(image);
        frame = image;

        if (shotFile != null) {
            Path file = shotFile;
            shotFile = null;
            try {
                if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
                ImageIO.write(image, "png", file.toFile());
                print("[shot] " + file);
            } catch (IOException e) {
                print("[client] could not write " + file + ": " + e);
            }
        }
    }

    /** Puts the image into the main render target, bottom row first. */
    private static void toRenderTarget(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] texels = game.gameRenderer.mainRenderTarget().getColorTexture().pixels();
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, texels, (height - 1 - y) * width, width);
        }
        game.gameRenderer.mainRenderTarget().getColorTexture().changed();
    }

    /** Sky above the horizon, ground below, each a gradient. */
    private static void drawWorld(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        int half = image.getHeight() / 2;
        g.setPaint(new GradientPaint(0, 0, new Color(0x6A9BE8), 0, half, new Color(0xBFD6F5)));
        g.fillRect(0, 0, image.getWidth(), half);
        g.setPaint(new GradientPaint(0, half, new Color(0x6B9A45), 0, image.getHeight(), new Color(0x3E5F29)));
        g.fillRect(0, half, image.getWidth(), image.getHeight() - half);
        g.dispose();
    }

    /**
     * Extracts and submits every block entity within its renderer's view distance, then runs what
     * was submitted into a recording vertex consumer, in world coordinates.
     */
    private List<Drawn> submitBlockEntities() {
        Level level = game.level;
        if (level == null) return List.of();
        CameraRenderState cameraState = new CameraRenderState();
        List<Submitted> submitted = new ArrayList<>();
        for (BlockEntity blockEntity : level.getBlockEntities()) {
            BlockEntityRenderer<?, ?> renderer = renderers.get(blockEntity.getType());
            BlockPos pos = blockEntity.getBlockPos();
            if (renderer == null || Vec3.atCenterOf(pos).distanceTo(camera) > renderer.getViewDistance()) continue;
            PoseStack poseStack = new PoseStack();
            poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            SubmitNodeCollector collector = (stack, type, geometry) -> {
                PoseStack.Pose pose = stack.last();
                submitted.add(new Submitted(pos, type, new PoseStack.Pose(new Matrix4f(pose.pose()),
                        new Matrix3f(pose.normal())), geometry));
            };
            extractAndSubmit(renderer, blockEntity, poseStack, collector, cameraState);
        }
        List<Drawn> out = new ArrayList<>();
        for (Submitted s : submitted) {
            Recorder recorder = new Recorder();
            s.geometry().render(s.pose(), recorder);
            List<Vec3> corners = new ArrayList<>();
            for (float[] v : recorder.positions) corners.add(new Vec3(v[0] + camera.x, v[1] + camera.y, v[2] + camera.z));
            out.add(new Drawn(s.pos(), s.type().texture(), List.copyOf(corners)));
        }
        return List.copyOf(out);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity, S extends BlockEntityRenderState> void extractAndSubmit(
            BlockEntityRenderer<?, ?> renderer, BlockEntity blockEntity, PoseStack poseStack,
            SubmitNodeCollector collector, CameraRenderState cameraState) {
        BlockEntityRenderer<T, S> typed = (BlockEntityRenderer<T, S>) renderer;
        S state = typed.createRenderState();
        // The partial tick is fixed at 1 here, where the game passes the current frame's partial
        // tick.
        typed.extractRenderState((T) blockEntity, state, 1f, camera, null);
        typed.submit(state, poseStack, collector, cameraState);
    }

    private record Submitted(BlockPos pos, RenderType type, PoseStack.Pose pose,
            SubmitNodeCollector.CustomGeometryRenderer geometry) {
    }

    /** Keeps the position of each vertex. */
    private static final class Recorder implements VertexConsumer {
        final List<float[]> positions = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            positions.add(new float[] {x, y, z});
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /** Prints a chat message: its text and the first click action in its tree. */
    private void showChat(Component message) {
        ClickEvent click = firstClick(message);
        String line = "[chat] " + message.getString() + (click == null ? ""
                : click instanceof ClickEvent.RunCommand ? " [run: " + click.command() + "]"
                : " [suggest: " + click.command() + "]");
        synchronized (lines) {
            chat.add(line);
        }
        print(line);
    }

    private static ClickEvent firstClick(Component component) {
        if (component.getStyle().getClickEvent() != null) return component.getStyle().getClickEvent();
        for (Component sibling : component.getSiblings()) {
            ClickEvent click = firstClick(sibling);
            if (click != null) return click;
        }
        return null;
    }

    private void print(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        System.out.println(line);
    }

    private void sendPayload(CustomPacketPayload payload) {
        send(o -> Wire.writePayload(o, PayloadTypeRegistry.serverboundPlay(), payload));
    }

    /** Writes one message; a broken connection is left for the reader thread to notice. */
    private void send(Message message) {
        synchronized (out) {
            try {
                message.write(out);
                out.flush();
            } catch (IOException e) {
                closeSocket();
            }
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private static void writeIds(DataOutputStream o, Set<Identifier> ids) throws IOException {
        o.writeInt(ids.size());
        for (Identifier id : ids) o.writeUTF(id.toString());
    }

    private static Set<Identifier> readIds(DataInputStream i) throws IOException {
        Set<Identifier> ids = new HashSet<>();
        for (int n = i.readInt(); n > 0; n--) ids.add(Identifier.parse(i.readUTF()));
        return ids;
    }

    @FunctionalInterface
    private interface Message {
        void write(DataOutputStream out) throws IOException;
    }
}
