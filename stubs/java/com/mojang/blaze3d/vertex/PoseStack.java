// Stand-in de com.mojang.blaze3d.vertex.PoseStack (Mojang blaze3d) : pile de transformations.
// Simplification : transformation affine 2D (translation x, y puis échelle x, y) ; z est ignoré.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(0f, 0f, 1f, 1f));
    }

    public void pushPose() {
        poses.push(poses.peek().copy());
    }

    public void popPose() {
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.offsetX += x * pose.scaleX;
        pose.offsetY += y * pose.scaleY;
    }

    public void scale(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.scaleX *= x;
        pose.scaleY *= y;
    }

    public Pose last() {
        return poses.peek();
    }

    /** Transformation courante : écran = décalage + échelle * local. */
    public static final class Pose {

        private float offsetX, offsetY, scaleX, scaleY;

        private Pose(float offsetX, float offsetY, float scaleX, float scaleY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        private Pose copy() { return new Pose(offsetX, offsetY, scaleX, scaleY); }

        /**
         * transformX and transformY exist only in this stub; Minecraft's Pose exposes its Matrix4f
         * through pose() instead.
         */
        public float transformX(float x) { return offsetX + scaleX * x; }

        public float transformY(float y) { return offsetY + scaleY * y; }
    }
}
