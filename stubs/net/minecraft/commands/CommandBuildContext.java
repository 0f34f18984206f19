// Stand-in for Minecraft's CommandBuildContext, written for this project's build and host programs; not the real class.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** Registry access handed to command registration. */
public interface CommandBuildContext extends HolderLookup.Provider {
}
