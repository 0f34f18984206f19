// Stand-in for Minecraft's KeyEvent, written for this project's build and host programs; not the real class.
package net.minecraft.client.input;

/** A key going down: its GLFW key code. */
public record KeyEvent(int key) {
}
