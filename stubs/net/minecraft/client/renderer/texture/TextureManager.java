// Stand-in for Minecraft's TextureManager, written for this project's build and host programs; not the real class.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

/**
 * Textures by id. A registered texture replaces (and closes) the one it displaces; an id never
 * registered is loaded from {@code assets/NAMESPACE/PATH} on the class path, or else shows the
 * missing texture.
 */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    public synchronized AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null) {
            texture = load(id);
            textures.put(id, texture);
        }
        return texture;
    }

    private static DynamicTexture load(Identifier id) {
        BufferedImage image = null;
        try (InputStream in = TextureManager.class.getClassLoader()
                .getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
            if (in != null) image = ImageIO.read(in);
        } catch (Exception e) {
            image = null;
        }
        int w = image == null ? 16 : image.getWidth();
        int h = image == null ? 16 : image.getHeight();
        DynamicTexture texture = new DynamicTexture(id.toString(), w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The missing texture: magenta and black checks of 8.
                int argb = image != null ? image.getRGB(x, y) : ((x / 8 + y / 8) % 2 == 0 ? 0xFFF800F8 : 0xFF000000);
                texture.getPixels().setPixel(x, y, argb);
            }
        }
        texture.upload();
        return texture;
    }
}
