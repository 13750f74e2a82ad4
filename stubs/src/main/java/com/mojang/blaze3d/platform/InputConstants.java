// Stand-in for Minecraft's InputConstants.
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {}

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        // Keys are interned, so the same code always gives the same Key.
        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final int value;
        private final String name;
        private final String display;

        private Key(Type type, int value) {
            this.value = value;
            String label = type == Type.KEYBOARD ? glfwName(value) : null;
            if (value == -1) label = "unknown";
            this.name = type.prefix + "." + (label != null ? label : String.valueOf(value));
            // Labels here are fixed English text from a short key table, and any other code shows
            // as "Key" or "Button" plus its number; Minecraft's InputConstants asks GLFW for names
            // under the current keyboard layout and uses translation keys for the rest.
            this.display = value == -1 ? "Not Bound"
                    : label == null ? (type == Type.MOUSE ? "Button " : "Key ") + value
                    : label.length() == 1 ? label.toUpperCase(Locale.ROOT) : title(label);
        }

        public int getValue() { return value; }
        public Component getDisplayName() { return Component.literal(display); }

        @Override public String toString() { return name; }

        // GLFW key codes: printable keys are their ASCII code, the rest fixed values.
        private static String glfwName(int code) {
            if (code == 32) return "space";
            if (code >= 39 && code <= 96 && "',-./0123456789;=ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]`".indexOf(code) >= 0) {
                return String.valueOf((char) Character.toLowerCase(code));
            }
            if (code >= 290 && code <= 314) return "f" + (code - 289);
            return switch (code) {
                case 256 -> "escape";
                case 257 -> "enter";
                case 258 -> "tab";
                case 259 -> "backspace";
                case 260 -> "insert";
                case 261 -> "delete";
                case 262 -> "right";
                case 263 -> "left";
                case 264 -> "down";
                case 265 -> "up";
                case 280 -> "caps.lock";
                case 340 -> "left.shift";
                case 341 -> "left.control";
                case 342 -> "left.alt";
                case 344 -> "right.shift";
                case 345 -> "right.control";
                case 346 -> "right.alt";
                default -> null;
            };
        }

        private static String title(String label) {
            StringBuilder sb = new StringBuilder();
            for (String part : label.split("\\.")) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return sb.toString();
        }
    }
}
