// Stand-in for Minecraft's RenderSystem, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.systems;

/** The render thread's device and shared samplers. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** Called by the host on the thread that draws frames. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }
}
