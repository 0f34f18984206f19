// Stand-in for Minecraft's EnumProperty, written for this project's build and host programs; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** A property over enum constants, named in lower case. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, List<T> values) {
        return new EnumProperty<>(name, values);
    }

    @Override
    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
