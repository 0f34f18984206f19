// Stand-in for Minecraft's GuiGraphicsExtractor, written for this project's build and host programs; not the real class.
package net.minecraft.client.gui;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws the GUI with Java2D straight into an image, in GUI-scaled coordinates: the image is the
 * window's framebuffer, each GUI pixel {@code guiScale} image pixels wide. {@link #pose()} moves and
 * scales everything drawn after it.
 */
public class GuiGraphicsExtractor {
    private static final java.awt.Font MONO = new java.awt.Font("DejaVu Sans Mono", java.awt.Font.PLAIN, 8);
    private static final java.awt.Font FALLBACK = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 8);
    /** Texture images made for Java2D, remade when the texture changes. */
    private static final Map<GpuTexture, Snapshot> SNAPSHOTS = new WeakHashMap<>();

    private final Graphics2D g;
    private final int guiScale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage target, int guiScale) {
        this.g = target.createGraphics();
        this.guiScale = guiScale;
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Fills the rectangle between the two corners (either order) with an ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) return;
        transform();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if ((argb >>> 24) == 0 || text.isEmpty()) return;
        texts.add(text);
        if (shadow) glyphs(font, text, x + 1, y + 1, (argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2);
        glyphs(font, text, x, y, argb);
    }

    /** Draws a component, each part in its own colour where it has one, else in {@code argb}. */
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        Integer own = text.getStyle().getColor() == null ? null : text.getStyle().getColor().getColor();
        int colour = own == null ? argb : (argb & 0xFF000000) | own;
        text(font, text.text(), x, y, colour, shadow);
        x += font.width(text.text());
        for (Component sibling : text.getSiblings()) {
            text(font, sibling, x, y, colour, shadow);
            x += font.width(sibling);
        }
    }

    /** Text centred on {@code x}, with a shadow. */
    public void centeredText(Font font, String text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    /** Draws the part (u0..u1, v0..v1) of a registered texture into the rectangle; swapped u or v mirror it. */
    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        AbstractTexture found = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (found.getTextureView() != null) blit(found.getTextureView(), found.getSampler(), x1, y1, x2, y2, u0, u1, v0, v1);
    }

    public void blit(GpuTextureView view, GpuSampler sampler, int x1, int y1, int x2, int y2, float u0, float u1, float v0,
            float v1) {
        if (view.isClosed()) throw new IllegalStateException("Drawing a closed texture view");
        GpuTexture texture = view.texture();
        int w = texture.getWidth(0);
        int h = texture.getHeight(0);
        transform();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, sampler.filter() == FilterMode.LINEAR
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(imageOf(texture), x1, y1, x2, y2, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w),
                Math.round(v1 * h), null);
    }

    /** The strings drawn so far, in order (a component's one part at a time). */
    public List<String> texts() {
        return texts;
    }

    /** Releases the Java2D context once the frame is drawn. */
    public void close() {
        g.dispose();
    }

    private void glyphs(Font font, String text, int x, int y, int argb) {
        transform();
        g.setColor(new Color(argb, true));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String glyph = new String(Character.toChars(cp));
            java.awt.Font face = MONO.canDisplay(cp) ? MONO : FALLBACK;
            g.setFont(face);
            float advance = (float) face.getStringBounds(glyph, g.getFontRenderContext()).getWidth();
            // Centred in the five pixels of the cell before the one-pixel gap, on a baseline 7 down.
            g.drawString(glyph, cx + (Font.CHAR_WIDTH - 1 - advance) / 2f, y + 7f);
            cx += font.width(glyph);
            i += Character.charCount(cp);
        }
    }

    private void transform() {
        Matrix3x2f m = pose;
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        t.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g.setTransform(t);
    }

    private static BufferedImage imageOf(GpuTexture texture) {
        synchronized (SNAPSHOTS) {
            Snapshot snapshot = SNAPSHOTS.get(texture);
            if (snapshot == null || snapshot.version != texture.version()) {
                int w = texture.getWidth(0);
                int h = texture.getHeight(0);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, w, h, texture.pixels(), 0, w);
                snapshot = new Snapshot(texture.version(), image);
                SNAPSHOTS.put(texture, snapshot);
            }
            return snapshot.image;
        }
    }

    private record Snapshot(int version, BufferedImage image) {
    }
}
