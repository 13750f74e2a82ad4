// Stand-in for how Fabric Loader and FML find a mod: its metadata file on the class path, then the
// entrypoint classes it names (Fabric) or the class annotated @Mod with its id (Forge, NeoForge).
// Shared by the stand-in game server and client.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ModFinder {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private ModFinder() {}

    /** The classes of entrypoint {@code key} ("main", "client") of every fabric.mod.json on the class path. */
    public static List<String> fabricEntrypoints(ClassLoader loader, String key) {
        List<String> classes = new ArrayList<>();
        for (URL url : resources(loader, "fabric.mod.json")) {
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has(key)) continue;
                // An entry is a class name or {"value": class name}.
                for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                    classes.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return classes;
    }

    /** Builds each entrypoint class of {@code key} with its no-argument constructor, as Fabric does. */
    public static <T> List<T> fabricInstances(ClassLoader loader, String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : fabricEntrypoints(loader, key)) {
            try {
                out.add(type.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build entrypoint " + name, e);
            }
        }
        return out;
    }

    /**
     * The {@code @Mod} classes for the mods listed in each {@code tomlPath} (META-INF/mods.toml or
     * META-INF/neoforge.mods.toml) on the class path, looked up in the jar or folder holding that file,
     * as FML's scan does.
     */
    public static List<Class<?>> modClasses(ClassLoader loader, String tomlPath, Class<? extends Annotation> mod) {
        List<Class<?>> out = new ArrayList<>();
        for (URL url : resources(loader, tomlPath)) {
            List<String> ids = modIds(url);
            for (String id : ids) {
                Class<?> found = null;
                for (String name : classesIn(url, tomlPath, mod)) {
                    try {
                        Class<?> c = Class.forName(name, false, loader);
                        Annotation a = c.getAnnotation(mod);
                        if (a != null && id.equals(a.annotationType().getMethod("value").invoke(a))) {
                            found = c;
                            break;
                        }
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        // A class that cannot load is no mod class of ours.
                    }
                }
                if (found == null) throw new IllegalStateException("no @Mod(\"" + id + "\") class next to " + url);
                out.add(found);
            }
        }
        return out;
    }

    private static List<String> modIds(URL toml) {
        List<String> ids = new ArrayList<>();
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                Matcher m = MOD_ID.matcher(line);
                if (m.find()) ids.add(m.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    /**
     * Names of the classes in the jar or folder that holds {@code url} whose class file mentions the
     * annotation's descriptor (a cheap stand-in for FML's bytecode scan).
     */
    private static List<String> classesIn(URL url, String tomlPath, Class<? extends Annotation> mod) {
        byte[] descriptor = ("L" + mod.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<String> names = new ArrayList<>();
        try {
            if (url.openConnection() instanceof JarURLConnection jar) {
                try (JarFile file = new JarFile(Path.of(jar.getJarFileURL().toURI()).toFile())) {
                    for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = file.getInputStream(entry)) {
                            if (contains(in.readAllBytes(), descriptor)) names.add(className(entry.getName()));
                        }
                    }
                }
            } else {
                Path root = Path.of(url.toURI());
                for (int i = tomlPath.split("/").length; i > 0; i--) root = root.getParent();
                Path base = root;
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        if (p.toString().endsWith(".class") && contains(Files.readAllBytes(p), descriptor)) {
                            names.add(className(base.relativize(p).toString().replace('\\', '/')));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static String className(String entry) {
        return entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    private static List<URL> resources(ClassLoader loader, String path) {
        try {
            List<URL> urls = new ArrayList<>();
            for (Enumeration<URL> e = loader.getResources(path); e.hasMoreElements(); ) urls.add(e.nextElement());
            return urls;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
