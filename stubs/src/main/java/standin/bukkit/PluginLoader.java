// Stand-in for Bukkit's JavaPluginLoader: reads plugin.yml (with SnakeYAML, as Bukkit does), builds
// the main class, gives it its data folder and registers its commands and permissions.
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

    /** The plug-in of the plugin.yml on the class path, loaded but not yet enabled; its data folder is pluginsDir/NAME. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, File pluginsDir) throws IOException, ReflectiveOperationException {
        Map<String, Object> yml;
        try (InputStream in = PluginLoader.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new FileNotFoundException("no plugin.yml on the class path");
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"))
                .getDeclaredConstructor().newInstance();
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
}
