// Stand-in for Minecraft's Language (only what Bralera calls): en_us from assets/<namespace>/lang on the class path.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

    public boolean has(String key) { return storage.containsKey(key); }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String s = text.getString();
        return () -> s;
    }

    // The translation of key with %s / %d / %n$s filled from args; components give their text.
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
                // An unreadable class path entry simply contributes no translations.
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
                        try (InputStream in = url.openStream()) {
                            storage.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                        }
                    }
                } catch (IOException ignored) {
                    // Same as above: skip what cannot be read.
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

    // A flat JSON object of strings, as the game's lang files are.
    static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (json.charAt(skip(json, pos[0])) == '}') return out;
        while (true) {
            String key = string(json, pos);
            expect(json, pos, ':');
            out.put(key, string(json, pos));
            pos[0] = skip(json, pos[0]);
            char c = json.charAt(pos[0]++);
            if (c == '}') return out;
            if (c != ',') throw new IllegalArgumentException("Expected , or } at " + (pos[0] - 1));
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static void expect(String s, int[] pos, char c) {
        pos[0] = skip(s, pos[0]);
        if (pos[0] >= s.length() || s.charAt(pos[0]) != c) throw new IllegalArgumentException("Expected " + c + " at " + pos[0]);
        pos[0]++;
    }

    private static String string(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder sb = new StringBuilder();
        int i = pos[0];
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') break;
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> sb.append(e);
            }
        }
        pos[0] = i;
        return sb.toString();
    }
}
