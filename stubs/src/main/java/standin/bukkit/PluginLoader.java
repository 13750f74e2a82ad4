// Stand-in for Bukkit's JavaPluginLoader: reads plugin.yml (with SnakeYAML, as Bukkit does), builds
// the main class with a class loader of its own, gives it its data folder and registers its commands
// and permissions.
package standin.bukkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginLoader {
    private PluginLoader() {}

    /** As on Paper: see the flavoured load. */
    public static JavaPlugin load(Server server, File pluginsDir) throws IOException, ReflectiveOperationException {
        return load(server, pluginsDir, "paper");
    }

    /**
     * The plug-in of the plugin.yml on the class path, loaded but not yet enabled; its data folder is
     * pluginsDir/NAME. The flavour (spigot, paper, folia) decides which io.papermc classes it can find.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, File pluginsDir, String flavor)
            throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = PluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("no plugin.yml on the class path");
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        String main = (String) yml.get("main");
        String lacking = switch (flavor) {
            case "spigot" -> "io.papermc.";
            case "paper" -> "io.papermc.paper.threadedregions.RegionizedServer";
            case "folia" -> null;
            default -> throw new IllegalArgumentException("unknown flavor " + flavor);
        };
        ClassLoader loader = new PluginClassLoader(main.substring(0, main.lastIndexOf('.') + 1), lacking);
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsDir, name));

        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        commands.forEach((command, props) -> {
            Map<String, Object> p = props != null ? props : Map.of();
            // "aliases" is a list or a single name
            Object aliases = p.get("aliases");
            List<?> list = aliases instanceof List<?> l ? l : aliases != null ? List.of(aliases) : List.of();
            server.registerCommand(new PluginCommand(command, plugin, (String) p.get("permission")),
                    list.stream().map(String::valueOf).toArray(String[]::new));
        });

        // A permission without "default" takes the file's default-permission, op unless set.
        Object fileDefault = yml.getOrDefault("default-permission", "op");
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        permissions.forEach((node, props) -> {
            Object def = props != null ? props.getOrDefault("default", fileDefault) : fileDefault;
            PermissionDefault value = PermissionDefault.getByName(String.valueOf(def));
            if (value == null) throw new IllegalArgumentException("bad default of " + node + ": " + def);
            server.getPluginManager().addPermission(node, value);
        });
        return plugin;
    }

    /**
     * The plug-in's own loader, as Bukkit gives each plug-in one: it defines the classes of the main
     * class's package itself, so a Class.forName through their loader sees what the server has, and
     * refuses the names the flavour lacks (Spigot every io.papermc class, Paper Folia's
     * RegionizedServer). All else comes from the server's loader, the shared core too, so that its
     * native library loads once per process.
     */
    private static final class PluginClassLoader extends ClassLoader {
        private final String own;
        private final String lacking;

        PluginClassLoader(String own, String lacking) {
            super(PluginLoader.class.getClassLoader());
            this.own = own;
            this.lacking = lacking;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (lacking != null && name.startsWith(lacking)) throw new ClassNotFoundException(name);
            if (!name.startsWith(own)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
