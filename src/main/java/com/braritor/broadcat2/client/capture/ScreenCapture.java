/*
 * Captures a fixed screen rectangle through an AWT Robot, as a CaptureSource. The factory methods
 * fix the device, rectangle and label once, and each grab() reads that same rectangle. ofMonitor
 * takes a monitor's own bounds, while ofRegion takes a rectangle the caller gives. listMonitors
 * formats each device's bounds so a user can pick an index.
 */
package com.braritor.broadcat2.client.capture;

import com.braritor.broadcat2.Broadcat2;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Captures a monitor or a fixed region of the screen. */
public final class ScreenCapture implements CaptureSource {
    private final Robot robot;
    private final Rectangle area;
    private final String label;

    private ScreenCapture(Robot robot, Rectangle area, String label) {
        this.robot = robot;
        this.area = area;
        this.label = label;
    }

    /**
     * @param index 0-based index into the machine's physical monitors, clamped to the ones that exist.
     */
    public static ScreenCapture ofMonitor(int index) throws AWTException {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        if (devices.length == 0) throw new AWTException("No monitors found.");
        // An index out of range picks the nearest monitor: with 2 monitors, index 5 gives
        // devices[1], but the label still says "monitor 5".
        GraphicsDevice device = devices[Math.clamp(index, 0, devices.length - 1)];
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        return new ScreenCapture(new Robot(device), bounds, "monitor " + index);
    }

    public static ScreenCapture ofRegion(int x, int y, int width, int height) throws AWTException {
        // Each side is raised to at least 16 pixels, so 10x300 captures 16x300, while the label
        // keeps the requested "10x300 region".
        Rectangle area = new Rectangle(x, y, Math.max(16, width), Math.max(16, height));
        return new ScreenCapture(new Robot(), area, width + "x" + height + " region");
    }

    public static List<String> listMonitors() {
        List<String> out = new ArrayList<>();
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int i = 0; i < devices.length; i++) {
            Rectangle b = devices[i].getDefaultConfiguration().getBounds();
            // The printed index is the one ofMonitor accepts.
            out.add(i + ": " + b.width + "x" + b.height + " at " + b.x + "," + b.y);
        }
        return out;
    }

    @Override
    public BufferedImage grab() {
        // Failures are logged and return null, so callers must accept a missing frame.
        try {
            return robot.createScreenCapture(area);
        } catch (Exception e) {
            Broadcat2.LOGGER.warn("Screen capture failed", e);
            return null;
        }
    }

    @Override
    public String describe() {
        return label;
    }

    @Override
    public void close() {
    }
}
