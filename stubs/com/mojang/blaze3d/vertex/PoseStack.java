// Stand-in for Minecraft's PoseStack, written for this project's build and host programs; not the real class.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** A stack of model transforms, each with the matching normal matrix. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        last().pose().translate((float) x, (float) y, (float) z);
    }

    public Pose last() {
        return poses.peek();
    }

    /** A model matrix and its normal matrix. */
    public record Pose(Matrix4f pose, Matrix3f normal) {
    }
}
