/*
 * Server-side texts (commands, group events, proxy groups, protocol notices) in Spanish and
 * English, from assets/bralera/messages_<lang>.properties in the jar. These reach the player as
 * finished strings with § codes, so unlike the client's translatable keys they must be resolved
 * here, in the language the receiving player set in their game.
 */
package dev.bralera;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** Looks up and formats a message key for a player's locale. */
public final class Messages {
    private static final Map<String, Properties> TEXTS = Map.of("es", load("es"), "en", load("en"));

    private Messages() {}

    private static Properties load(String lang) {
        Properties p = new Properties();
        try (InputStream in = Messages.class.getResourceAsStream("/assets/bralera/messages_" + lang + ".properties")) {
            if (in == null) throw new IllegalStateException("messages_" + lang + ".properties is missing from the jar");
            // Properties.load(InputStream) would read ISO-8859-1 and garble the Spanish accents.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** "es" for any Spanish locale (es, es_ES, es-MX…), "en" for anything else, null included. */
    public static String language(String locale) {
        if (locale == null) return "en";
        return locale.split("[_-]", 2)[0].equalsIgnoreCase("es") ? "es" : "en";
    }

    /**
     * The message for key in the locale's language, its %s filled from args. A key missing in
     * Spanish falls back to English, and one missing in both shows the key itself.
     */
    public static String tr(String locale, String key, Object... args) {
        String text = TEXTS.get(language(locale)).getProperty(key);
        if (text == null) text = TEXTS.get("en").getProperty(key, key);
        // ROOT so numbers never take the server's grouping or decimal marks.
        return args.length == 0 ? text : String.format(Locale.ROOT, text, args);
    }

    /** The "prefix" text, a space, then the message. */
    public static String prefixed(String locale, String key, Object... args) {
        return tr(locale, "prefix") + " " + tr(locale, key, args);
    }
}
