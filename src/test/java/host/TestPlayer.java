/*
 * A raw socket player for the host server's wire protocol: the constructor sends a hello with the
 * player's name and the clientbound payload ids it accepts, starts a daemon reader that decodes
 * each incoming message into the public lists, and blocks until the welcome arrives. Every
 * outgoing message goes through send, which writes and flushes while holding the lock on the
 * output stream. The waiting methods poll the recorded lists every ten milliseconds for up to five
 * seconds.
 */
package host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.braritor.broadcat2.net.Broadcat2Payloads;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A bare player for the tests: a wire connection to the server program that says which payloads
 * it takes, sends payloads, commands and block actions, and records what it receives.
 */
public final class TestPlayer implements AutoCloseable {
    public final String name;
    /**
     * Copy-on-write lists because the reader thread appends while test threads iterate.
     */
    public final List<CustomPacketPayload> payloads = new CopyOnWriteArrayList<>();
    public final List<String> chat = new CopyOnWriteArrayList<>();
    /** "x y z state tag" for every block message. */
    public final List<String> blocks = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final DataOutputStream out;

    /** The mod's clientbound payloads, all of which a test player takes. */
    private static final List<CustomPacketPayload.Type<?>> CLIENTBOUND = List.of(Broadcat2Payloads.CastState.TYPE,
        Broadcat2Payloads.ViewChunk.TYPE, Broadcat2Payloads.SendAFrame.TYPE, Broadcat2Payloads.ViewAudio.TYPE);

    /** Connects, taking every clientbound payload of the mod; the server's welcome is awaited. */
    public TestPlayer(int port, String name) throws IOException {
        this.name = name;
        // Loopback only, so the server must run on this machine.
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // The hello goes out before the reader thread exists; replies wait in the socket until it
        // starts reading.
        send(o -> {
            o.writeUTF(Wire.HELLO);
            o.writeUTF(name);
            o.writeInt(CLIENTBOUND.size());
            for (var type : CLIENTBOUND) o.writeUTF(type.id().toString());
        });
        // Daemon so a reader blocked in readUTF cannot keep the JVM alive.
        Thread reader = new Thread(() -> read(in), "test-player-" + name);
        reader.setDaemon(true);
        reader.start();
        // Throws AssertionError after five seconds without a welcome, so a failed handshake fails
        // the constructor.
        await(() -> welcomed, "welcome");
    }

    /**
     * volatile so the constructor's polling sees the reader thread's write.
     */
    private volatile boolean welcomed;

    /**
     * Loops until any IOException, whether from a closed socket or an unknown tag, and then ends
     * quietly.
     */
    private void read(DataInputStream in) {
        try {
            while (true) {
                switch (in.readUTF()) {
                    case Wire.WELCOME -> {
                        // The welcome's count-prefixed list of strings is read only to keep the
                        // stream in step; only its arrival matters.
                        for (int n = in.readInt(); n > 0; n--) in.readUTF();
                        welcomed = true;
                    }
                    case Wire.PLAYERS -> {
                        for (int n = in.readInt(); n > 0; n--) in.readUTF();
                    }
                    // Decoded with the clientbound registry, whose types match the ids announced
                    // in the hello.
                    case Wire.PAYLOAD -> payloads.add(Wire.readPayload(in, PayloadTypeRegistry.clientboundPlay()));
                    case Wire.CHAT -> chat.add(Wire.componentFromJson(in.readUTF()).getString());
                    case Wire.BLOCK -> blocks.add(in.readInt() + " " + in.readInt() + " " + in.readInt() + " "
                        + in.readUTF() + " " + in.readUTF());
                    // An unrecognised tag throws because its body's layout is unknown, which stops
                    // the reader.
                    default -> throw new IOException("unknown message");
                }
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Holding the lock on out keeps one message's fields from mixing with another's; an
     * IOException becomes an IllegalStateException, which close catches.
     */
    private void send(Body body) {
        synchronized (out) {
            try {
                body.write(out);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void send(CustomPacketPayload payload) {
        // The payload's codec is looked up in the serverbound registry.
        send(o -> Wire.writePayload(o, PayloadTypeRegistry.serverboundPlay(), payload));
    }

    public void command(String line) {
        send(o -> {
            o.writeUTF(Wire.COMMAND);
            o.writeUTF(line);
        });
    }

    public void pos(double x, double y, double z) {
        send(o -> {
            o.writeUTF(Wire.POS);
            o.writeDouble(x);
            o.writeDouble(y);
            o.writeDouble(z);
        });
    }

    public void place(int x, int y, int z) {
        send(o -> {
            o.writeUTF(Wire.PLACE);
            o.writeInt(x);
            o.writeInt(y);
            o.writeInt(z);
        });
    }

    public void use(int x, int y, int z, boolean sneak) {
        send(o -> {
            o.writeUTF(Wire.USE);
            o.writeInt(x);
            o.writeInt(y);
            o.writeInt(z);
            o.writeBoolean(sneak);
        });
    }

    /** The received payloads of one type. */
    public <T> List<T> received(Class<T> type) {
        // isInstance lets subclasses match; results keep arrival order.
        return payloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Waits up to five seconds for a payload of that type matching the test. */
    @SuppressWarnings("unchecked")
    public <T> T await(Class<T> type, Predicate<T> test) {
        // A one-element array lets the polling lambda hand the match back.
        T[] found = (T[]) new Object[1];
        await(() -> {
            // Each poll rescans every payload received so far, so one that arrived before this
            // call also counts.
            for (T t : received(type)) {
                if (test.test(t)) {
                    found[0] = t;
                    return true;
                }
            }
            return false;
        }, type.getSimpleName());
        return found[0];
    }

    /** Waits up to five seconds for a chat line containing the text. */
    public String awaitChat(String text) {
        await(() -> chat.stream().anyMatch(line -> line.contains(text)), "chat " + text);
        // Returns the first matching line, which may be older than the one that ended the wait.
        return chat.stream().filter(line -> line.contains(text)).findFirst().orElseThrow();
    }

    public static void await(java.util.function.BooleanSupplier condition, String what) {
        // The deadline is checked only after a failed poll, so a condition that is already true
        // never times out; an interrupt becomes an AssertionError.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends quit and closes; the server fires DISCONNECT. */
    @Override
    public void close() throws IOException {
        try {
            // A failed write means the connection is already gone; the socket is closed either
            // way.
            send(o -> o.writeUTF(Wire.QUIT));
        } catch (IllegalStateException e) {
            // Already closed.
        }
        socket.close();
    }
}
