// Stand-in for Fabric Loader's FabricLoader, written for this project's build and host programs; not the real class.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/**
 * The game and config folders, which the host programs set, and a plain mod loader: it reads
 * every fabric.mod.json on the classpath and runs the "main" or "client" entrypoints.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> ran = new HashSet<>();
    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private volatile Path configDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** The set config folder, else "config" in the game folder. */
    public Path getConfigDir() {
        Path dir = configDir;
        return dir != null ? dir : gameDir.resolve("config");
    }

    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    /**
     * Runs the entrypoints of this kind ("main" calls onInitialize, "client" onInitializeClient)
     * from every fabric.mod.json, in classpath order; each kind runs at most once per JVM.
     */
    public synchronized void runEntrypoints(String kind) {
        if (!ran.add(kind)) {
            return;
        }
        for (Object entrypoint : createEntrypoints(kind)) {
            if (entrypoint instanceof ModInitializer main && kind.equals("main")) {
                main.onInitialize();
            } else if (entrypoint instanceof ClientModInitializer client && kind.equals("client")) {
                client.onInitializeClient();
            } else {
                throw new IllegalStateException(entrypoint.getClass() + " is not a " + kind + " entrypoint");
            }
        }
    }

    private static List<Object> createEntrypoints(String kind) {
        List<Object> created = new ArrayList<>();
        try {
            ClassLoader loader = FabricLoader.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(in).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(kind)) {
                    continue;
                }
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    created.add(Class.forName(entry.getAsString(), true, loader).getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the " + kind + " entrypoints", e);
        }
        return created;
    }
}
