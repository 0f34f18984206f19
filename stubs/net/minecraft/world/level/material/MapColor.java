// Stand-in for Minecraft's MapColor, written for this project's build and host programs; not the real class.
package net.minecraft.world.level.material;

/** A block's colour on maps; the host draws no maps, so only the names exist. */
public final class MapColor {
    public static final MapColor COLOR_BLACK = new MapColor();

    private MapColor() {
    }
}
