// Stand-in de com.mojang.blaze3d.platform.Window (Mojang blaze3d) : une vraie fenêtre GLFW sur la plateforme nulle
// (aucun écran requis), 1920x1080 à l'échelle d'interface 2, soit 960x540 en coordonnées GUI.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {

    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;
    private static final double GUI_SCALE = 2.0;

    private final long window;

    public Window(String title) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW (plateforme nulle) : échec de glfwInit");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW (plateforme nulle) : échec de glfwCreateWindow");
    }

    public long getWindow() { return window; }

    public double getGuiScale() { return GUI_SCALE; }

    public int getGuiScaledWidth() { return (int) Math.ceil(WIDTH / GUI_SCALE); }

    public int getGuiScaledHeight() { return (int) Math.ceil(HEIGHT / GUI_SCALE); }
}
