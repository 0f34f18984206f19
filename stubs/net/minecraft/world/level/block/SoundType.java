// Stand-in for Minecraft's SoundType, written for this project's build and host programs; not the real class.
package net.minecraft.world.level.block;

/** The sounds a block makes; the host plays none, so only the names exist. */
public final class SoundType {
    public static final SoundType METAL = new SoundType();

    private SoundType() {
    }
}
