// Stand-in for Minecraft's Options: key bindings saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final Path file;

    public Options(Path gameDirectory) { this.file = gameDirectory.resolve("options.txt"); }

    public void save() {
        List<String> lines = new ArrayList<>();
        // Writes the raw key code, where the game writes the key's name such as key.keyboard.w;
        // load reads each value back as a keyboard key.
        for (KeyMapping key : keyMappings) lines.add("key_" + key.getName() + ":" + key.getKey().getValue());
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void load() {
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int colon = line.lastIndexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                String name = line.substring(4, colon);
                for (KeyMapping key : keyMappings) {
                    if (key.getName().equals(name)) {
                        key.setKey(InputConstants.Type.KEYBOARD.getOrCreate(Integer.parseInt(line.substring(colon + 1).trim())));
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            return;
        }
        KeyMapping.resetMapping();
    }
}
