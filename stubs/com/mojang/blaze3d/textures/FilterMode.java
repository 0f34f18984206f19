// Stand-in for Minecraft's FilterMode, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
