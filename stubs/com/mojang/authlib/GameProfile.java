// Stand-in for Mojang authlib's GameProfile, written for this project's build and host programs; not the real class.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
