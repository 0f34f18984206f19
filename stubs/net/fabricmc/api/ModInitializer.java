// Stand-in for Fabric Loader's ModInitializer, written for this project's build and host programs; not the real class.
package net.fabricmc.api;

/** The "main" entrypoint, run on client and server. */
public interface ModInitializer {
    void onInitialize();
}
