/*
 * Full-screen viewer for the local stream. On each render pass it moves the newest decoded frame
 * into the texture with StreamPlayer.upload and draws it letterboxed above a status bar, or shows
 * a waiting message when there is no picture. A static flag, set in added and cleared in removed,
 * lets other code ask whether the screen is showing, and the game is not paused while it is open.
 */
package com.braritor.broadcat2.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** The stream, alone, for when the HUD is in the way of what someone is showing. */
public final class TheaterScreen extends Screen {
	/**
	 * Static so isOpen can be answered without a screen instance.
	 */
	private static boolean open;
	private static final int BACKDROP = 0xE6000000;
	private static final int PANEL = 0x80000000;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int GREY = 0xFFAAAAAA;

	public TheaterScreen() {
		super(Component.literal("Broadcat2"));
	}

	public static boolean isOpen() {
		return open;
	}

	@Override
	public void added() {
		super.added();
		open = true;
	}

	@Override
	public void removed() {
		super.removed();
		open = false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// K closes the screen.
		if (event.key() == GLFW.GLFW_KEY_K) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, BACKDROP);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		StreamPlayer player = StreamPlayer.local();
		// Uploading here keeps frames reaching the texture while the screen is open; it does
		// nothing when no frame is pending.
		player.upload();

		int margin = 16;
		int bar = 24;
		int boxWidth = width - margin * 2;
		// Leaves the margin on every side plus the status bar, e.g. a 480x270 screen gives a
		// 448x214 box.
		int boxHeight = height - margin * 2 - bar;
		if (player.hasPicture()) {
			int[] box = StreamPlayer.letterbox(margin, margin, boxWidth, boxHeight, player.width(), player.height());
			// A one-pixel dark border around the letterboxed picture.
			graphics.fill(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, 0xFF202020);
			player.draw(graphics, box[0], box[1], box[2], box[3]);
		}
		else {
			graphics.centeredText(font, waitingMessage(), width / 2, height / 2 - 4, GREY);
		}
		drawStatusBar(graphics, bar);
	}

	/**
	 * The checks run in order: nobody live, watching opted out, then waiting for the caster's
	 * first frame.
	 */
	private String waitingMessage() {
		if (!Broadcat2Client.isLive()) {
			return "Nobody is streaming right now.";
		}
		if (!Broadcat2Config.get().watch) {
			return "You have opted out of watching streams. /broadcat2 watch true";
		}
		return "Waiting for the first frame from " + Broadcat2Client.casterName() + "...";
	}

	private void drawStatusBar(GuiGraphicsExtractor graphics, int height) {
		int top = this.height - height;
		graphics.fill(0, top, width, this.height, PANEL);
		StreamPlayer player = StreamPlayer.local();

		String left = Broadcat2Client.isLive()
				? Broadcat2Client.casterName() + " — " + Broadcat2Client.castTitle()
				: "Offline";
		String right;
		// While this client is broadcasting, its sending rate is shown instead of the received
		// picture's size and rate.
		if (Broadcat2Client.broadcaster().isRunning()) {
			Broadcaster b = Broadcat2Client.broadcaster();
			right = "sending " + b.framesPerSecond() + " fps, " + b.bytesPerSecond() / 1024 + " kB/s";
		}
		else if (player.hasPicture()) {
			right = player.width() + "x" + player.height() + " at " + player.framesPerSecond() + " fps";
		}
		else {
			right = "no signal";
		}
		int leftX = 8;
		if (Broadcat2Client.isLive()) {
			// The value PlayerFace.draw returns is added to leftX, moving the title text to the
			// right of the face.
			leftX += PlayerFace.draw(graphics, Broadcat2Client.casterName(), 8, top + 7, 9);
		}
		graphics.text(font, left, leftX, top + 8, WHITE, false);
		graphics.text(font, right, width - font.width(right) - 8, top + 8, GREY, false);
	}
}
