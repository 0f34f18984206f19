/*
 * Lists visible top-level windows, picks one by title or by the Stream Browser's process, and then
 * captures that window frame by frame. Each grab checks that the window still exists and reads its
 * outer rectangle. When the size has changed it rebuilds a GDI DIB section, a memory DC and a
 * BufferedImage that shares one int array. PrintWindow then runs on a single daemon thread with a
 * timeout, and the DIB pixels are copied into the shared array and cropped. A timed-out call sets
 * a flag that stops all later capture and keeps close from freeing the GDI buffers.
 */
package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Captures a single window by handle using {@code PrintWindow} (PW_RENDERFULLCONTENT).
 * The picture can be cropped at each edge to exclude the title bar and borders.
 */
public final class WindowCapture implements CaptureSource {
    /**
     * A snapshot taken by list(); width and height are the outer window bounds at that moment, so
     * the window may since have resized or closed.
     */
    public record Entry(WinDef.HWND handle, String title, int width, int height, long pid) {
        /** True if the window belongs to the Stream Browser's process. */
        public boolean isStreamBrowser() {
            // A pid of 0 from StreamBrowser means there is no process to compare, so no entry
            // counts as the Stream Browser.
            long ours = StreamBrowser.pid();
            return ours != 0 && pid == ours;
        }

        @Override
        public String toString() {
            return title + "  (" + width + "x" + height + ")";
        }
    }

    private final WinDef.HWND handle;
    private final String title;
    private final long pid;
    private final int cropLeft;
    private final int cropTop;
    private final int cropRight;
    private final int cropBottom;

    /**
     * These are set together by allocate and cleared together by releaseBuffers. previousBitmap is
     * whatever memoryDc held before the bitmap was selected into it, so it can be restored before
     * deletion.
     */
    private WinDef.HDC screenDc;
    private WinDef.HDC memoryDc;
    private WinDef.HBITMAP bitmap;
    private WinNT.HANDLE previousBitmap;
    private Pointer pixels;
    /**
     * Created on the first print and reused, so every PrintWindow call for this window runs on the
     * same single worker thread.
     */
    private ExecutorService printer;
    /** PrintWindow blocks the calling thread until the window's message loop answers — which a
     *  hung, modal, or otherwise busy app may never do. It runs off-thread, and this is set once
     *  a call has timed out, after which the window is no longer captured (see {@link #grab}). */
    private volatile boolean hung;
    /**
     * The window size the current buffers were built for. Zero means no buffers, so the first grab
     * always allocates.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Backed directly by scratch, so copying into scratch updates this image without building a
     * new one.
     */
    private BufferedImage image;
    private int[] scratch;

    private WindowCapture(WinDef.HWND handle, String title, long pid,
                          int cropLeft, int cropTop, int cropRight, int cropBottom) {
        this.handle = handle;
        this.title = title;
        this.pid = pid;
        // Negative crop values are clamped to zero, so a crop can only shrink the picture.
        this.cropLeft = Math.max(0, cropLeft);
        this.cropTop = Math.max(0, cropTop);
        this.cropRight = Math.max(0, cropRight);
        this.cropBottom = Math.max(0, cropBottom);
    }

    public static boolean supported() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** All currently visible, titled, top-level windows of at least 160x120. */
    public static List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        if (!supported()) {
            return out;
        }
        Win32.User32 user32 = Win32.User32.INSTANCE;
        // Every branch of the callback returns true, which lets enumeration continue past skipped
        // windows instead of stopping.
        user32.EnumWindows((hwnd, userData) -> {
            if (!user32.IsWindowVisible(hwnd)) {
                return true;
            }
            // Titles longer than the buffer are cut short by GetWindowTextW.
            char[] buffer = new char[512];
            int length = user32.GetWindowTextW(hwnd, buffer, buffer.length);
            if (length <= 0) {
                return true;
            }
            String name = new String(buffer, 0, length).trim();
            if (name.isEmpty()) {
                return true;
            }
            WinDef.RECT rect = new WinDef.RECT();
            if (!user32.GetWindowRect(hwnd, rect)) {
                return true;
            }
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            // Windows whose outer bounds are smaller than 160x120 are dropped.
            if (width < 160 || height < 120) {
                return true;
            }
            IntByReference pidRef = new IntByReference();
            // The return value is ignored; only the process id written into pidRef is kept.
            user32.GetWindowThreadProcessId(hwnd, pidRef);
            out.add(new Entry(hwnd, name, width, height, pidRef.getValue()));
            return true;
        }, null);
        return out;
    }

    /** The largest visible window whose title contains {@code query}, or null if none. */
    public static Entry find(String query) {
        if (query == null || query.isBlank()) {
            return null;
        }
        // Matching is a case-insensitive substring test using the root locale, so "chrome" matches
        // "Google Chrome".
        String needle = query.toLowerCase(Locale.ROOT);
        Entry best = null;
        for (Entry candidate : list()) {
            if (!candidate.title().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            // Prefer the largest match.
            if (best == null || candidate.width() * candidate.height() > best.width() * best.height()) {
                best = candidate;
            }
        }
        return best;
    }

    /** The largest visible window owned by the Stream Browser's process, or null if none. */
    public static Entry findStreamBrowser() {
        long ours = StreamBrowser.pid();
        if (ours == 0) {
            return null;
        }
        Entry best = null;
        for (Entry candidate : list()) {
            if (candidate.pid() != ours) {
                continue;
            }
            if (best == null || candidate.width() * candidate.height() > best.width() * best.height()) {
                best = candidate;
            }
        }
        return best;
    }

    public static WindowCapture of(Entry entry, int cropLeft, int cropTop, int cropRight, int cropBottom) {
        return new WindowCapture(entry.handle(), entry.title(), entry.pid(), cropLeft, cropTop, cropRight, cropBottom);
    }

    @Override
    public long processId() {
        return pid;
    }

    @Override
    public BufferedImage grab() {
        Win32.User32 user32 = Win32.User32.INSTANCE;
        // After one timeout no PrintWindow call is ever issued again for this instance.
        if (hung) {
            return null; // reported through problem()
        }
        // The handle may belong to a window that has closed since it was listed.
        if (!user32.IsWindow(handle)) {
            return null;
        }
        WinDef.RECT rect = new WinDef.RECT();
        if (!user32.GetWindowRect(handle, rect)) {
            return null;
        }
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (user32.IsIconic(handle)) {
            // Minimised: keep the last good frame, cropped as before, rather than rendering black.
            return this.image == null ? null : crop(this.image);
        }
        // A size change drops the old buffers first. If allocate then fails, the size stays at
        // zero, so the next grab tries to allocate again.
        if (width != bufferWidth || height != bufferHeight) {
            releaseBuffers();
            if (!allocate(width, height)) {
                return null;
            }
        }
        if (!print(user32)) {
            return null;
        }
        // Copies width*height ints from the DIB memory into scratch. The 32-bit pixels read as
        // 0xAARRGGBB ints, and the colour masks ignore the top byte.
        pixels.read(0, scratch, 0, scratch.length);
        // The cropped result shares its pixels with image, so the next grab overwrites what
        // callers were handed.
        return crop(this.image);
    }

    /** How long to wait for a window to paint itself before abandoning it. */
    private static final long PRINT_TIMEOUT_MS = 3000;

    private boolean print(Win32.User32 user32) {
        if (printer == null) {
            printer = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "broadcat2-printwindow");
                thread.setDaemon(true);
                return thread;
            });
        }
        // PrintWindow paints into memoryDc, which has the DIB section selected, so the pixels land
        // in the memory behind pixels.
        Future<Boolean> snapshot =
            printer.submit(() -> user32.PrintWindow(handle, memoryDc, Win32.PW_RENDERFULLCONTENT));
        try {
            // On a timeout the task itself is not cancelled, so the worker thread can stay blocked
            // inside the native call.
            return snapshot.get(PRINT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // This is set before returning so that grab, problem and close all see it from then
            // on.
            hung = true;
            Broadcat2.LOGGER.warn("PrintWindow did not return for \"{}\" after {} ms; giving up on this window.",
                title, PRINT_TIMEOUT_MS);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so the caller's thread can still
            // notice the interrupt.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("PrintWindow failed for \"" + title + "\"", e);
            return false;
        }
    }

    @Override
    public String problem() {
        return hung
            ? "\"" + title + "\" stopped responding to capture. Some apps never answer; try streaming a Chrome window instead."
            : null;
    }

    private BufferedImage crop(BufferedImage full) {
        // With no crop, the full image object itself is returned.
        if (cropLeft + cropTop + cropRight + cropBottom == 0) {
            return full;
        }
        // The crop origin is capped so at least 16 pixels remain. For example, a 100-pixel-wide
        // frame with cropLeft 200 gives x0 = 84.
        int x0 = Math.min(cropLeft, full.getWidth() - 16);
        int y0 = Math.min(cropTop, full.getHeight() - 16);
        // The result is never narrower than 16. For example, a frame 800 wide with left and right
        // crops of 8 gives x0 = 8 and width = 784.
        int width = Math.max(16, full.getWidth() - x0 - cropRight);
        int height = Math.max(16, full.getHeight() - y0 - cropBottom);
        // If the requested region would run past the frame, the uncropped frame is returned
        // instead.
        if (x0 + width > full.getWidth() || y0 + height > full.getHeight()) {
            return full;
        }
        return full.getSubimage(x0, y0, width, height);
    }

    private boolean allocate(int width, int height) {
        Win32.User32 user32 = Win32.User32.INSTANCE;
        Win32.GDI32 gdi32 = Win32.GDI32.INSTANCE;
        // The screen DC only serves as the template for the compatible memory DC.
        this.screenDc = user32.GetDC(null);
        this.memoryDc = gdi32.CreateCompatibleDC(this.screenDc);
        if (this.memoryDc == null) {
            Broadcat2.LOGGER.warn("Could not create a device context for window capture.");
            return false;
        }
        WinGDI.BITMAPINFO info = new WinGDI.BITMAPINFO();
        info.bmiHeader.biWidth = width;
        // A negative height makes the DIB top-down, so row 0 is the top row, which matches the
        // raster's layout.
        info.bmiHeader.biHeight = -height; // top-down
        info.bmiHeader.biPlanes = 1;
        info.bmiHeader.biBitCount = 32;
        info.bmiHeader.biCompression = WinGDI.BI_RGB;

        PointerByReference bits = new PointerByReference();
        // bits receives a pointer to pixel memory owned by the bitmap, and that memory stays valid
        // until DeleteObject in releaseBuffers.
        this.bitmap = gdi32.CreateDIBSection(this.memoryDc, info, WinGDI.DIB_RGB_COLORS, bits, null, 0);
        if (this.bitmap == null) {
            Broadcat2.LOGGER.warn("Could not create a bitmap for window capture.");
            releaseBuffers();
            return false;
        }
        // Selecting the bitmap into the DC makes PrintWindow draw into it; the object that was
        // selected before is kept so it can be restored.
        this.previousBitmap = gdi32.SelectObject(this.memoryDc, this.bitmap);
        this.pixels = bits.getValue();
        this.bufferWidth = width;
        this.bufferHeight = height;
        this.scratch = new int[width * height];
        DataBufferInt buffer = new DataBufferInt(this.scratch, this.scratch.length);
        // The scanline stride equals the width, and the masks take red, green and blue from the
        // low 24 bits of each int.
        WritableRaster raster = Raster.createPackedRaster(
            buffer, width, height, width, new int[]{0x00FF0000, 0x0000FF00, 0x000000FF}, null
        );
        this.image = new BufferedImage(
            new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF), raster, false, null
        );
        return true;
    }

    private void releaseBuffers() {
        Win32.GDI32 gdi32 = Win32.GDI32.INSTANCE;
        // The original object is put back before the bitmap is deleted, so the bitmap is no longer
        // selected into a DC when it goes.
        if (this.memoryDc != null && this.previousBitmap != null) {
            gdi32.SelectObject(this.memoryDc, this.previousBitmap);
            this.previousBitmap = null;
        }
        if (this.bitmap != null) {
            gdi32.DeleteObject(this.bitmap);
            this.bitmap = null;
        }
        if (this.memoryDc != null) {
            gdi32.DeleteDC(this.memoryDc);
            this.memoryDc = null;
        }
        if (this.screenDc != null) {
            // Pairs with GetDC(null) in allocate.
            Win32.User32.INSTANCE.ReleaseDC(null, this.screenDc);
            this.screenDc = null;
        }
        this.pixels = null;
        this.scratch = null;
        this.image = null;
        // Zero sizes make the next grab allocate fresh buffers.
        this.bufferWidth = 0;
        this.bufferHeight = 0;
    }

    @Override
    public String describe() {
        return title;
    }

    @Override
    public void close() {
        if (printer != null) {
            // shutdownNow interrupts the worker thread, but a thread blocked in a native call may
            // not return.
            printer.shutdownNow();
            printer = null;
        }
        // A worker may still be blocked inside PrintWindow; freeing the bitmap it is painting
        // into would turn one wedged window into something rather more serious.
        if (!hung) {
            releaseBuffers();
        }
    }
}
