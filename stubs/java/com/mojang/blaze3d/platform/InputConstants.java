// Stand-in de com.mojang.blaze3d.platform.InputConstants (Mojang blaze3d) : touches, codes GLFW et noms « key.keyboard.* ».
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {

    public static final int KEY_C = GLFW.GLFW_KEY_C;
    public static final int KEY_H = GLFW.GLFW_KEY_H;
    public static final int KEY_K = GLFW.GLFW_KEY_K;
    public static final int KEY_L = GLFW.GLFW_KEY_L;
    public static final int KEY_O = GLFW.GLFW_KEY_O;
    public static final int KEY_U = GLFW.GLFW_KEY_U;

    private InputConstants() {}

    /** Touche d'un code GLFW (KEYSYM), ou du scancode si le code vaut -1. */
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM,
        SCANCODE;

        // Touches internées par type, comme dans MC.
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, code -> new Key(keyName(this, code), code));
        }

        // Nom tiré de la constante GLFW_KEY_* de même valeur : GLFW_KEY_H -> key.keyboard.h.
        private static String keyName(Type type, int value) {
            if (type == SCANCODE) return "scancode." + value;
            for (Field field : GLFW.class.getFields()) {
                try {
                    if (field.getName().startsWith("GLFW_KEY_") && !field.getName().equals("GLFW_KEY_LAST") && field.getInt(null) == value) {
                        // Names here come from GLFW field names, so some differ from Minecraft's
                        // fixed table, which calls GLFW_KEY_LEFT_SUPER key.keyboard.left.win
                        // rather than key.keyboard.left.super.
                        return "key.keyboard." + field.getName().substring("GLFW_KEY_".length()).toLowerCase(Locale.ROOT).replace("kp_", "keypad.").replace('_', '.');
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return "key.keyboard.unknown";
        }
    }

    public static final class Key {

        private final String name;
        private final int value;

        private Key(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }

        public int getValue() { return value; }

        @Override public String toString() { return name; }
    }
}
