// Stand-in for Minecraft's KeyMapping, written for this project's build and host programs; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named action bound to a key; every press of the key is counted until consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        ALL.add(this);
    }

    public String getName() {
        return name;
    }

    /** Takes one counted press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.getValue() == InputConstants.UNKNOWN.getValue();
    }

    /** The bound key's name, e.g. "K". */
    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** Counts a press for every mapping bound to the key. */
    public static void click(InputConstants.Key pressed) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(pressed)) mapping.clickCount++;
        }
    }

    /** A heading in the controls list; each id may be registered once. */
    public record Category() {
        private static final Set<Identifier> REGISTERED = new HashSet<>();

        public static Category register(Identifier id) {
            synchronized (REGISTERED) {
                if (!REGISTERED.add(id)) throw new IllegalArgumentException("Key category " + id + " already registered");
            }
            return new Category();
        }
    }
}
