package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;
import com.sun.jna.platform.win32.WinDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Launches and finds the Chrome instance that uses the mod's own browser profile.
 *
 * <p>We find it by looking for a specific --user-data-dir in the process command line rather than
 * for a window title.
 *
 * <p>The listing is expensive, so the answer is cached and refreshed in the background when it
 * goes stale.
 */
public final class StreamBrowser {
    /** The flags that keep Chrome painting while another window is maximised over it. */
    private static final List<String> FLAGS = List.of(
            "--disable-features=CalculateNativeWinOcclusion",
            "--disable-backgrounding-occluded-windows",
            "--disable-renderer-backgrounding",
            "--disable-background-timer-throttling"
    );

    /**
     * Used both as the profile folder name and as the substring matched in Chrome command lines,
     * so the two must stay identical.
     */
    private static final String PROFILE_MARKER = "broadcat2-browser";
    private static final long CACHE_MS = 2_000L;

    /** WM_CLOSE, which asks a window to close itself. */
    private static final int WM_CLOSE = 0x0010;

    /** How long to let Chrome close itself before killing it. */
    private static final long CLOSE_GRACE_MS = 4_000L;

    /**
     * 0 means no browser was found.
     */
    private static volatile long pid;
    /**
     * 0 means never scanned or forgotten, which makes the next pid() scan synchronously.
     */
    private static volatile long checkedAt;

    /** Only one listing can be in flight. */
    private static volatile boolean checking;

    private StreamBrowser() {
    }

    public static Path profileDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve(PROFILE_MARKER);
    }

    public static boolean isRunning() {
        return pid() != 0L;
    }

    /**
     * Returns the answer from the previous scan and starts a new scan in the background when it is
     * older than {@link #CACHE_MS}. The first call, or one after {@link #forget()}, scans
     * synchronously.
     */
    public static long pid() {
        long now = System.currentTimeMillis();
        // The first call blocks on a full PowerShell scan.
        if (checkedAt == 0L) {
            look();
        } else if (now - checkedAt > CACHE_MS) {
            // The stale answer is still returned by this call, and the fresh one is only seen by
            // later calls.
            lookInBackground();
        }
        return pid;
    }

    /** Starts a scan in the background so a later call has an answer ready. */
    public static void warmUp() {
        lookInBackground();
    }

    public static void forget() {
        checkedAt = 0L;
    }

    /** @return {@code null} on success, otherwise a reason the user can read. */
    public static synchronized String launch(String url) {
        // Returns early without starting a second Chrome on the same profile.
        if (isRunning()) return null;

        File chrome = findChrome();
        if (chrome == null) {
            return "Could not find chrome.exe. Launch it yourself with tools/broadcat2-chrome.bat.";
        }

        Path profile = profileDirectory();
        try {
            Files.createDirectories(profile);
        } catch (Exception e) {
            return "Could not create the browser profile folder: " + e.getMessage();
        }

        List<String> command = new ArrayList<>();
        command.add(chrome.getAbsolutePath());
        command.addAll(FLAGS);
        // The profile path contains PROFILE_MARKER, which is what query() matches to find this
        // process again.
        command.add("--user-data-dir=" + profile.toAbsolutePath());
        if (url != null && !url.isBlank()) command.add(url);

        try {
            new ProcessBuilder(command).start();
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Could not launch Chrome", e);
            return "Could not launch Chrome: " + e.getMessage();
        }

        // The spawned process is not necessarily the browser process, so poll for it by profile.
        for (int i = 0; i < 20; i++) {
            forget();
            if (pid() != 0L) {
                Broadcat2.LOGGER.info("Streaming browser is pid {}", pid);
                return null;
            }
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return "Chrome was started but never appeared. Try tools/broadcat2-chrome.bat.";
    }

    /**
     * Asks Chrome to shut down, then ends the process if it does not.
     *
     * <p>Posts {@code WM_CLOSE} to the browser's top-level windows rather than killing the process
     * straight away.
     *
     * <p>Runs in the background so the caller does not wait on the browser.
     */
    public static void close() {
        long target = pid;
        if (target == 0L) target = look();
        if (target == 0L) return;

        // pid is cleared and checkedAt stamped before the browser has exited, so pid() reports it
        // stopped for CACHE_MS without rescanning.
        long closing = target;
        pid = 0L;
        checkedAt = System.currentTimeMillis();

        Thread closer = new Thread(() -> shutDown(closing), "broadcat2-browser-close");
        closer.setDaemon(true);
        closer.start();
    }

    private static void shutDown(long target) {
        for (WindowCapture.Entry entry : WindowCapture.list()) {
            // Only windows owned by the browser process itself are asked to close.
            if (entry.pid() != target) continue;
            Win32.User32.INSTANCE.PostMessage(
                    entry.handle(), WM_CLOSE,
                    new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        }

        ProcessHandle process = ProcessHandle.of(target).orElse(null);
        if (process == null) return;

        try {
            // A timeout or failed wait lands in the generic catch and ends the process.
            process.onExit().get(CLOSE_GRACE_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            Broadcat2.LOGGER.info("The streaming browser did not close on its own; ending it.");
            process.destroy();
        }
        // Forces a fresh scan on the next pid(). This is skipped when the process was already gone
        // or the wait was interrupted.
        forget();
    }

    /**
     * Shares the class lock with launch(), so a background scan waits while a launch is in
     * progress.
     */
    private static synchronized long look() {
        long found = 0L;
        try {
            found = query();
        } catch (Exception e) {
            Broadcat2.LOGGER.debug("Could not look for the streaming browser", e);
        }
        pid = found;
        checkedAt = System.currentTimeMillis();
        return found;
    }

    private static void lookInBackground() {
        // A scan already running is not duplicated. The flag is cleared in finally even if look()
        // throws.
        if (checking) return;
        checking = true;
        Thread worker = new Thread(() -> {
            try {
                look();
            } finally {
                checking = false;
            }
        }, "broadcat2-browser-find");
        worker.setDaemon(true);
        worker.start();
    }

    private static long query() throws Exception {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            // Browser capture is Windows-only, so there is nothing to find here.
            return 0L;
        }

        // Chrome child processes carry --type= on their command line. Excluding them leaves the
        // browser process that owns the profile.
        String script = "Get-CimInstance Win32_Process -Filter 'Name=''chrome.exe''' | "
                + "Where-Object { $_.CommandLine -like '*" + PROFILE_MARKER + "*' -and "
                + "$_.CommandLine -notlike '*--type=*' } | "
                // The smallest PID printed is taken as the browser process.
                + "ForEach-Object { $_.ProcessId }";

        Process powershell = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .start();

        long found = 0L;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                powershell.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The error stream is merged into this one, so non-numeric lines such as PowerShell
            // errors are skipped.
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                try {
                    long candidate = Long.parseLong(trimmed);
                    if (found == 0L || candidate < found) found = candidate;
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // Output is read to the end before waiting, so a full pipe cannot stall PowerShell. The
        // wait is capped at 5 s.
        if (!powershell.waitFor(5, TimeUnit.SECONDS)) powershell.destroyForcibly();

        // A PID that has already exited counts as not found.
        return found != 0L && ProcessHandle.of(found).map(ProcessHandle::isAlive).orElse(false)
                ? found : 0L;
    }

    private static File findChrome() {
        // An unset variable produces a path starting with "null", which fails isFile() and is
        // skipped.
        List<String> candidates = List.of(
                System.getenv("ProgramFiles") + "\\Google\\Chrome\\Application\\chrome.exe",
                System.getenv("ProgramFiles(x86)") + "\\Google\\Chrome\\Application\\chrome.exe",
                System.getenv("LOCALAPPDATA") + "\\Google\\Chrome\\Application\\chrome.exe");
        for (String candidate : candidates) {
            File file = new File(candidate);
            if (file.isFile()) return file;
        }
        return null;
    }
}
