// Stand-in for Fabric Loader's ClientModInitializer, written for this project's build and host programs; not the real class.
package net.fabricmc.api;

/** The "client" entrypoint, run on the client only. */
public interface ClientModInitializer {
    void onInitializeClient();
}
