/*
 * Holds the server's voice settings, loaded from a properties file with defaults for missing keys
 * and then written back so every key appears in it. Fields are read in order inside one try block:
 * a bad number stops parsing there, earlier fields keep their parsed values and the rest keep
 * their defaults. Transport and role rules are stored as ints and converted to and from words for
 * the file. Role rules are the indexes of RULE_NAMES.
 */
package dev.bralera;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Server settings, read from `bralera.properties` and written back with every key filled in.
 */
public final class BraleraConfig {
    public String bindHost = "";
    public int port = 24454;
    public String publicHost = "";
    public float maxDistance = 48.0f;
    public float whisperDistance = 8.0f;
    public float shoutDistance = 96.0f;
    /** 0 = auto, 1 = udp, 2 = tunnel. */
    public int transport = 0;
    /** How spectators and the dead are treated: one of the `RULE_*` values. */
    public int spectators = RULE_GHOST;
    /**
     * The dead default to normal, while spectators default to ghost.
     */
    public int dead = RULE_NORMAL;

    /** Like anyone. */
    public static final int RULE_NORMAL = 0;
    /** Hears, but can't be heard. */
    public static final int RULE_LISTEN = 1;
    /** Talks among themselves and still hears the living. */
    public static final int RULE_GHOST = 2;
    /** Only among themselves. */
    public static final int RULE_OWN = 3;
    /**
     * Hears nothing and is not heard.
     */
    public static final int RULE_OFF = 4;
    /**
     * Order must match the RULE_* values, since parseRule returns the index and ruleName reads
     * back by index.
     */
    private static final String[] RULE_NAMES = {"normal", "listen", "ghost", "own", "off"};

    /**
     * A missing file yields defaults, and those defaults are written out as a new file.
     */
    public static BraleraConfig load(Path file) {
        BraleraConfig c = new BraleraConfig();
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                p.load(r);
                c.bindHost = p.getProperty("bind_host", c.bindHost).trim();
                // A non-numeric port such as "abc" throws here, so bind_host keeps its parsed
                // value while every later setting stays at its default.
                c.port = Integer.parseInt(p.getProperty("port", String.valueOf(c.port)).trim());
                c.publicHost = p.getProperty("public_host", c.publicHost).trim();
                c.maxDistance = Float.parseFloat(p.getProperty("max_distance", String.valueOf(c.maxDistance)).trim());
                c.whisperDistance = Float.parseFloat(p.getProperty("whisper_distance", String.valueOf(c.whisperDistance)).trim());
                c.shoutDistance = Float.parseFloat(p.getProperty("shout_distance", String.valueOf(c.shoutDistance)).trim());
                // A missing key reads as the words "auto", "ghost" and "normal", not the numeric
                // defaults.
                c.transport = parseTransport(p.getProperty("transport", "auto"));
                c.spectators = parseRule(p.getProperty("spectators", "ghost"));
                c.dead = parseRule(p.getProperty("dead", "normal"));
            } catch (IOException | NumberFormatException e) {
                BraleraLog.LOG.warn("bralera.properties is invalid, using defaults", e);
            }
        }
        // Saving happens even after invalid input, so a broken file is replaced by the values that
        // survived plus defaults.
        c.save(file);
        return c;
    }

    static int parseTransport(String s) {
        // Spelling variants map to the tunnel; any unknown word becomes auto without a warning,
        // unlike parseRule.
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "udp" -> 1;
            case "tunnel", "tunel", "túnel" -> 2;
            default -> 0;
        };
    }

    /** Unknown words fall back to normal. */
    static int parseRule(String s) {
        String v = s.trim().toLowerCase(Locale.ROOT);
        // Matching ignores case and surrounding spaces: " Ghost" becomes "ghost", which returns 2.
        for (int i = 0; i < RULE_NAMES.length; i++) if (RULE_NAMES[i].equals(v)) return i;
        BraleraLog.LOG.warn("bralera.properties: unknown rule '{}' (use normal, listen, ghost, own or off); using normal", s);
        return RULE_NORMAL;
    }

    public static String ruleName(int rule) {
        // Out-of-range ints are written as "normal", matching what parseRule falls back to.
        return rule >= 0 && rule < RULE_NAMES.length ? RULE_NAMES[rule] : "normal";
    }

    public String transportName() {
        // Any value other than 1 or 2 is written as auto, so it reads back as 0.
        return switch (transport) {
            case 1 -> "udp";
            case 2 -> "tunnel";
            default -> "auto";
        };
    }

    private void save(Path file) {
        Properties p = new Properties();
        p.setProperty("bind_host", bindHost);
        p.setProperty("port", String.valueOf(port));
        p.setProperty("public_host", publicHost);
        p.setProperty("max_distance", String.valueOf(maxDistance));
        p.setProperty("whisper_distance", String.valueOf(whisperDistance));
        p.setProperty("shout_distance", String.valueOf(shoutDistance));
        p.setProperty("transport", transportName());
        p.setProperty("spectators", ruleName(spectators));
        p.setProperty("dead", ruleName(dead));
        try {
            // Parent directories are created first, so a first run with no config folder still
            // gets a file.
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                p.store(w, "Bralera - proximity voice chat. port = UDP port; transport = auto | udp | tunnel\n"
                        + " spectators / dead = normal (like anyone) | listen (hear, can't be heard) | ghost (talk among themselves, hear the living) | own (only among themselves) | off");
            }
        } catch (IOException e) {
            BraleraLog.LOG.warn("Could not save bralera.properties", e);
        }
    }
}
