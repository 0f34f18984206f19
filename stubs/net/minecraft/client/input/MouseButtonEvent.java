// Stand-in for Minecraft's MouseButtonEvent, written for this project's build and host programs; not the real class.
package net.minecraft.client.input;

/** A mouse button going down at a point, in GUI-scaled coordinates. */
public record MouseButtonEvent(double x, double y) {
}
