// Stand-in for Minecraft's Language: en_us from assets/<namespace>/lang on the class path.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static volatile Language instance;

    private final Map<String, String> storage;

    private Language(Map<String, String> storage) { this.storage = storage; }

    /**
     * Loaded once on first use from every en_us.json found and never swapped; the game's instance
     * is replaced with the chosen language through inject.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                l = instance;
            }
        }
        return l;
    }

    public String getOrDefault(String key) { return storage.getOrDefault(key, key); }

    /**
     * Keeps the plain string with no styling or bidirectional reordering, unlike the game.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String s = text.getString();
        return () -> s;
    }

    /**
     * Here %d is filled like %s; the game's translatable text supports only %s, %n$s and %%.
     */
    public String format(String key, Object[] args) {
        String pattern = getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index;
            if (j > i + 1 && j < pattern.length() && pattern.charAt(j) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                j = i + 1;
                index = next++;
            }
            if (j < pattern.length() && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                if (args != null && index >= 0 && index < args.length) {
                    Object arg = args[index];
                    out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                }
                i = j;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Every assets/<namespace>/lang/en_us.json visible to the context or the stand-in class loader;
    // minecraft's go first so mods can override them.
    private static Map<String, String> load() {
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        if (Thread.currentThread().getContextClassLoader() != null) loaders.add(Thread.currentThread().getContextClassLoader());
        loaders.add(Language.class.getClassLoader());
        Set<String> namespaces = new TreeSet<>();
        for (ClassLoader loader : loaders) {
            try {
                Enumeration<URL> roots = loader.getResources("assets/");
                while (roots.hasMoreElements()) namespaces.addAll(namespacesAt(roots.nextElement()));
            } catch (IOException ignored) {
            }
        }
        namespaces.remove("minecraft");
        Map<String, String> storage = new HashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String ns : concat("minecraft", namespaces)) {
            for (ClassLoader loader : loaders) {
                try {
                    Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        URL url = files.nextElement();
                        if (!seen.add(url.toString())) continue;
                        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                            JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> storage.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return storage;
    }

    private static Set<String> concat(String first, Set<String> rest) {
        Set<String> all = new LinkedHashSet<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private static Set<String> namespacesAt(URL root) throws IOException {
        Set<String> out = new TreeSet<>();
        if ("file".equals(root.getProtocol())) {
            String[] names;
            try {
                names = new File(root.toURI()).list();
            } catch (URISyntaxException e) {
                names = null;
            }
            if (names != null) out.addAll(Set.of(names));
        } else {
            URLConnection connection = root.openConnection();
            if (connection instanceof JarURLConnection jar) {
                connection.setUseCaches(false);
                try (JarFile file = jar.getJarFile()) {
                    Enumeration<JarEntry> entries = file.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        int slash = name.indexOf('/', 7);
                        if (name.startsWith("assets/") && slash > 7) out.add(name.substring(7, slash));
                    }
                }
            }
        }
        return out;
    }
}
