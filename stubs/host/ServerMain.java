// Stand-in host: a small server that runs the mod's main entrypoint like a dedicated server, for this project's tests; not Minecraft's server.
package host;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The server program: loads the mod's "main" entrypoints, takes players over the {@link Wire}
 * protocol on 127.0.0.1, runs a server thread (queued tasks, 20 ticks a second), runs console and
 * player commands, and keeps a level of placed blocks saved as level.json in its folder.
 *
 * <p>Use {@code ServerMain.start(port, dir)} in process, or run main with
 * {@code [--port N] [--dir FOLDER]} and type commands; {@code stop} saves and exits.
 */
public final class ServerMain {
    private static final Identifier SCREEN = Identifier.fromNamespaceAndPath("broadcat2", "screen");
    private static final long TICK_NANOS = 50_000_000L;

    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final Path dir;
    private final Level level;
    private final ServerSocket listener;
    private final Thread serverThread;
    private volatile boolean running = true;

    private ServerMain(int port, Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        FabricLoader.getInstance().runEntrypoints("main");
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() {
        }, Commands.CommandSelection.DEDICATED);
        // Only block entity data goes out, and it goes to every connection whatever its distance;
        // Minecraft's server also sends the block change itself, and only to players tracking that
        // chunk.
        level = new Level(false, server) {
            @Override
            public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
                BlockEntity blockEntity = getBlockEntity(pos);
                if (blockEntity != null) {
                    connections.forEach(c -> c.sendBlock(blockEntity));
                }
            }
        };
        load();
        // Binds to the loopback address only, whereas Minecraft's dedicated server binds every
        // interface when server-ip is empty.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Listening on 127.0.0.1:" + port());
        serverThread = new Thread(this::runServerThread, "Server thread");
        serverThread.start();
        Thread accepter = new Thread(this::accept, "Server connections");
        accepter.setDaemon(true);
        accepter.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) keeping its files in dir. */
    public static ServerMain start(int port, Path dir) throws IOException {
        return new ServerMain(port, dir);
    }

    public static void main(String[] args) throws Exception {
        int port = 25565;
        Path dir = Path.of("run/server");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--dir" -> dir = Path.of(args[++i]);
                default -> {
                    System.err.println("Usage: ServerMain [--port N] [--dir FOLDER]");
                    System.exit(2);
                }
            }
        }
        ServerMain host = start(port, dir);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                host.runCommand(line.trim());
            }
            if (host.stopping.get()) {
                System.exit(0);
            }
        }
        // The end of the console input is not a stop; the server keeps running until stopped.
        host.serverThread.join();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Runs a console line (level 4) on the server thread and returns its replies, which are also
     * printed. "stop" stops the server. After a stop nothing runs and the list is empty.
     */
    public List<String> runCommand(String line) {
        // stop is caught here before the dispatcher, so it is not a Brigadier command: players
        // cannot run it, and "/stop" is not caught and goes to the dispatcher. In Minecraft, stop
        // is a registered command that needs permission level 4.
        if (line.equals("stop")) {
            stop();
        }
        List<String> replies = new CopyOnWriteArrayList<>();
        if (stopping.get()) {
            return replies;
        }
        CommandSourceStack console = new CommandSourceStack(message -> {
            System.out.println(message.getString());
            replies.add(message.getString());
        }, Commands.LEVEL_OWNERS, server);
        CompletableFuture.runAsync(() -> perform(console, line), server).join();
        return replies;
    }

    /**
     * Disconnects everyone, saves the level, fires SERVER_STOPPED and ends the server thread.
     * Later calls do nothing.
     */
    public void stop() {
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        System.out.println("Stopping the server");
        closeQuietly(listener);
        CompletableFuture.runAsync(() -> {
            connections.forEach(Connection::leave);
            save();
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }, server).join();
        running = false;
        try {
            serverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runServerThread() {
        try {
            // Each 50 ms period only runs queued tasks. Nothing ticks the level, entities or
            // players as Minecraft's server tick does.
            for (long next = System.nanoTime(); running; ) {
                next = Math.max(next + TICK_NANOS, System.nanoTime());
                server.runTasksUntil(next);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Connection connection = new Connection(socket);
                new Thread(connection::read, "Connection " + socket.getPort()).start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Runs a command line; syntax errors and failures go back to the source in red. */
    private void perform(CommandSourceStack source, String line) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("The command failed: " + e));
        }
    }

    /** Places what the screen item places, on an empty position only. */
    private void place(ServerPlayer player, BlockPos pos) {
        // Only the screen item's block can be placed, whatever the player holds, and only into an
        // empty position; Minecraft places through the item the player uses.
        if (!(BuiltInRegistries.ITEM.getValue(SCREEN) instanceof BlockItem item) || level.getBlockState(pos) != null) {
            return;
        }
        BlockState state = item.getBlock().getStateForPlacement(new BlockPlaceContext(player, pos));
        if (state != null) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            System.out.println(player.getGameProfile().name() + " placed " + Wire.stateToString(state)
                + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
    }

    private void use(ServerPlayer player, BlockPos pos, boolean sneak) {
        BlockState state = level.getBlockState(pos);
        if (state != null) {
            player.setShiftKeyDown(sneak);
            state.useWithoutItem(level, player, new BlockHitResult(pos));
        }
    }

    private void broadcastPlayers() {
        List<String> names = server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().name()).toList();
        connections.forEach(c -> c.write(out -> {
            out.writeUTF(Wire.PLAYERS);
            out.writeInt(names.size());
            for (String name : names) {
                out.writeUTF(name);
            }
        }));
    }

    /** level.json: {"blocks": [{"x", "y", "z", "state", "data" (block entity save data)}]}. */
    private void save() {
        // The level is saved as JSON in one file, not as NBT in region files as Minecraft saves
        // worlds.
        JsonArray blocks = new JsonArray();
        for (Map.Entry<BlockPos, BlockState> entry : level.getBlockStates().entrySet()) {
            BlockPos pos = entry.getKey();
            JsonObject block = new JsonObject();
            block.addProperty("x", pos.getX());
            block.addProperty("y", pos.getY());
            block.addProperty("z", pos.getZ());
            block.addProperty("state", Wire.stateToString(entry.getValue()));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
                block.add("data", JsonParser.parseString(Wire.tagToJson(data)));
            }
            blocks.add(block);
        }
        JsonObject root = new JsonObject();
        root.add("blocks", blocks);
        try {
            Files.writeString(dir.resolve("level.json"), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root));
            System.out.println("Saved " + blocks.size() + " blocks to " + dir.resolve("level.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void load() throws IOException {
        Path file = dir.resolve("level.json");
        if (!Files.exists(file)) {
            return;
        }
        for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            BlockPos pos = new BlockPos(block.get("x").getAsInt(), block.get("y").getAsInt(), block.get("z").getAsInt());
            try {
                level.setBlock(pos, Wire.stateFromString(block.get("state").getAsString()), Block.UPDATE_ALL);
            } catch (IllegalArgumentException e) {
                System.out.println("Skipping the block at " + pos + ": " + e.getMessage());
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null && block.has("data")) {
                blockEntity.loadWithComponents(new ValueInput(Wire.tagFromJson(block.get("data").toString())));
            }
        }
        System.out.println("Loaded " + level.getBlockStates().size() + " blocks from " + file);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // already closed
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** One client: its socket, its player once it said hello, and its reader thread. */
    private final class Connection {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final AtomicBoolean left = new AtomicBoolean();
        private ServerPlayer player;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        /** Writes one whole message; a broken connection is closed, and its reader then leaves. */
        void write(Body body) {
            synchronized (out) {
                try {
                    body.write(out);
                    out.flush();
                } catch (IOException e) {
                    closeQuietly(socket);
                }
            }
        }

        void read() {
            try {
                if (!in.readUTF().equals(Wire.HELLO)) {
                    throw new IOException("Expected hello");
                }
                String name = in.readUTF();
                Set<Identifier> receivable = new HashSet<>();
                for (int n = in.readInt(); n > 0; n--) {
                    receivable.add(Identifier.parse(in.readUTF()));
                }
                // The name is taken as given, with the offline-mode UUID, and no login or
                // authentication step comes before it as on Minecraft's online-mode server.
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                player = new ServerPlayer(level, new GameProfile(id, name));
                new ServerGamePacketListenerImpl(player, receivable, this::sendPayload, this::sendChat);
                CompletableFuture.runAsync(this::join, server).join();
                ServerPlayNetworking.Context context = new ServerPlayNetworking.Context(player, server);
                while (true) {
                    String kind = in.readUTF();
                    switch (kind) {
                        case Wire.PAYLOAD -> receive(context);
                        case Wire.COMMAND -> {
                            String line = in.readUTF();
                            CommandSourceStack source = new CommandSourceStack(player::sendSystemMessage, 0, server);
                            server.execute(() -> perform(source, line));
                        }
                        case Wire.POS -> {
                            double x = in.readDouble();
                            double y = in.readDouble();
                            double z = in.readDouble();
                            server.execute(() -> player.setPos(x, y, z));
                        }
                        case Wire.PLACE -> {
                            BlockPos pos = new BlockPos(in.readInt(), in.readInt(), in.readInt());
                            server.execute(() -> place(player, pos));
                        }
                        case Wire.USE -> {
                            BlockPos pos = new BlockPos(in.readInt(), in.readInt(), in.readInt());
                            boolean sneak = in.readBoolean();
                            server.execute(() -> use(player, pos, sneak));
                        }
                        case Wire.QUIT -> {
                            return;
                        }
                        default -> throw new IOException("Unknown message " + kind);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!left.get() && !(e instanceof EOFException) && !socket.isClosed()) {
                    System.out.println("Connection " + (player == null ? socket : player.getGameProfile().name()) + " failed: " + e);
                }
            } finally {
                if (player == null) {
                    closeQuietly(socket);
                } else {
                    server.execute(this::leave);
                }
            }
        }

        /** Decodes a payload here and hands it to its receiver on the server thread, as Fabric does. */
        private void receive(ServerPlayNetworking.Context context) throws IOException {
            CustomPacketPayload payload = Wire.readPayload(in, PayloadTypeRegistry.serverboundPlay());
            server.execute(() -> {
                try {
                    if (!ServerPlayNetworking.receive(payload, context)) {
                        System.out.println("No receiver for " + payload.type().id());
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }

        /** On the server thread: welcome, the player list, every block entity, then JOIN. */
        private void join() {
            server.getPlayerList().add(player);
            connections.add(this);
            Set<Identifier> ids = ServerPlayNetworking.getGlobalReceivers();
            write(out -> {
                out.writeUTF(Wire.WELCOME);
                out.writeInt(ids.size());
                for (Identifier id : ids) {
                    out.writeUTF(id.toString());
                }
            });
            broadcastPlayers();
            // Every block entity in the level is sent on join, where Minecraft sends only the
            // chunks within view distance.
            level.getBlockEntities().forEach(this::sendBlock);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, this::sendPayload, server);
            System.out.println(player.getGameProfile().name() + " joined");
        }

        /** On the server thread: at most once, drops the player, fires DISCONNECT, closes the socket. */
        void leave() {
            if (!left.compareAndSet(false, true)) {
                return;
            }
            connections.remove(this);
            server.getPlayerList().remove(player);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
            broadcastPlayers();
            closeQuietly(socket);
            System.out.println(player.getGameProfile().name() + " left");
        }

        /** Payloads that cannot be encoded are reported and not sent. */
        private void sendPayload(CustomPacketPayload payload) {
            try {
                write(out -> Wire.writePayload(out, PayloadTypeRegistry.clientboundPlay(), payload));
            } catch (RuntimeException e) {
                System.out.println("Could not send " + payload.type().id() + ": " + e.getMessage());
            }
        }

        private void sendChat(Component message) {
            String json = Wire.componentToJson(message);
            write(out -> {
                out.writeUTF(Wire.CHAT);
                out.writeUTF(json);
            });
        }

        void sendBlock(BlockEntity blockEntity) {
            Packet<?> packet = blockEntity.getUpdatePacket();
            if (!(packet instanceof ClientboundBlockEntityDataPacket update)) {
                return;
            }
            BlockPos pos = update.getPos();
            String state = Wire.stateToString(blockEntity.getBlockState());
            String tag = Wire.tagToJson(update.getTag());
            write(out -> {
                out.writeUTF(Wire.BLOCK);
                out.writeInt(pos.getX());
                out.writeInt(pos.getY());
                out.writeInt(pos.getZ());
                out.writeUTF(state);
                out.writeUTF(tag);
            });
        }
    }
}
