// Stand-in for Fabric's FabricLoader.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;

/**
 * A class with a public constructor here; Fabric's FabricLoader is an interface.
 */
public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final EnvType environment;
    private final Path configDir;

    public FabricLoader(EnvType environment, Path configDir) {
        this.environment = environment;
        this.configDir = configDir.toAbsolutePath();
    }

    public static void setInstance(FabricLoader loader) {
        instance = loader;
    }

    // Throws when no Fabric loader runs, so reflective probes (BraleraNative) move on to other loaders.
    public static FabricLoader getInstance() {
        FabricLoader loader = instance;
        if (loader == null) throw new IllegalStateException("Fabric loader is not running");
        return loader;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public Path getConfigDir() {
        try {
            return Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
