// Stand-in for NeoForge's FMLPaths (only what Bralera calls).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static volatile Path root = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The game folder the paths are under; the working directory unless set. */
    public static void loadAbsolutePaths(Path rootPath) {
        root = rootPath.toAbsolutePath();
    }

    // As FML does at start-up, the folder exists once asked for.
    public Path get() {
        try {
            return Files.createDirectories(root.resolve(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
