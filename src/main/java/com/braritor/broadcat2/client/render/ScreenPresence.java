package com.braritor.broadcat2.client.render;

/**
 * Tracks how close the nearest rendered screen is, as reported by the screen renderer.
 */
public final class ScreenPresence {
    /**
     * How long a sighting counts as a screen being nearby.
     */
    private static final long GRACE_MS = 4000L;

    /**
     * Double.MAX_VALUE means no screen nearby.
     */
    private static volatile long lastSeenAt;
    private static volatile double nearest = Double.MAX_VALUE;

    /** Nearest distance seen since the last {@link #nearestDistance()} call. */
    private static volatile double nearestThisPass = Double.MAX_VALUE;

    private ScreenPresence() {
    }

    /**
     * Records a screen at the given distance from the camera.
     */
    public static void seen(final double distance) {
        lastSeenAt = System.currentTimeMillis();
        // Keeps the minimum over every screen that reports during a pass.
        if (distance < nearestThisPass) {
            nearestThisPass = distance;
        }
    }

    /** Folds in the distances seen since the last call; keeps the previous value while a screen is still nearby but none was seen. */
    public static double nearestDistance() {
        // After 4 s with no sighting the distance resets to none.
        if (!screenNearby()) {
            nearest = Double.MAX_VALUE;
        } else if (nearestThisPass != Double.MAX_VALUE) {
            nearest = nearestThisPass;
        }
        nearestThisPass = Double.MAX_VALUE;
        return nearest;
    }

    public static boolean screenNearby() {
        // 0 means never seen or cleared by forget().
        return lastSeenAt != 0 && System.currentTimeMillis() - lastSeenAt < GRACE_MS;
    }

    public static void forget() {
        lastSeenAt = 0;
        nearest = Double.MAX_VALUE;
        nearestThisPass = Double.MAX_VALUE;
    }
}
