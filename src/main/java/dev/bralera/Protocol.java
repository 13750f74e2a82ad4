/*
 * What a peer speaks, read from the plug-in channels it registered. Every protocol registers its
 * setup channel as bralera:setup_vN (this build: bralera:setup_v4, next to bralera:voice_v4 and,
 * since the version handshake exists, bralera:version). A client that takes bralera:version gets
 * the version payload instead, so classify and legacyNotice only serve clients without it: older
 * builds, newer builds that dropped nothing but speak another N, and clients without Bralera.
 */
package dev.bralera;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.jar.Manifest;

/** Protocol number, mod version, and the chat notice for a client speaking another protocol. */
public final class Protocol {
    /** This build's protocol, the N of its channels. */
    public static final int PROTOCOL = 4;
    private static final String SETUP = "bralera:setup_v";

    private static volatile String version;

    private Protocol() {}

    /** How a client's Bralera relates to this server's protocol. */
    public enum ClientKind {
        /** No setup channel at all: no Bralera, so nothing to tell. */
        NONE,
        /** Takes this server's setup channel. */
        CURRENT,
        /** Only an older setup channel: its Bralera needs updating. */
        OLDER,
        /** Only a newer setup channel: the server's Bralera is behind. */
        NEWER
    }

    /** The built jar's version (its manifest's Implementation-Version), "dev" when run from classes. */
    public static String modVersion() {
        String v = version;
        if (v == null) {
            v = Protocol.class.getPackage() == null ? null : Protocol.class.getPackage().getImplementationVersion();
            // A class loader that defines packages without the manifest still leaves the jar to read.
            if (v == null) v = manifestVersion();
            version = v = v != null ? v : "dev";
        }
        return v;
    }

    private static String manifestVersion() {
        URL self = Protocol.class.getResource("Protocol.class");
        try {
            URLConnection c = self == null ? null : self.openConnection();
            if (!(c instanceof JarURLConnection jar)) return null;
            Manifest m = jar.getManifest();
            return m == null ? null : m.getMainAttributes().getValue("Implementation-Version");
        } catch (IOException e) {
            return null;
        }
    }

    /** The highest N among the registered bralera:setup_vN channels, 0 when there is none. */
    public static int protocolOf(Collection<String> channels) {
        int best = 0;
        for (String c : channels) {
            if (!c.startsWith(SETUP) || c.length() == SETUP.length()) continue;
            String n = c.substring(SETUP.length());
            // Only plain digits: "bralera:setup_v4x" is no protocol of ours.
            if (n.length() > 9 || !n.chars().allMatch(Character::isDigit)) continue;
            best = Math.max(best, Integer.parseInt(n));
        }
        return best;
    }

    public static ClientKind classify(Collection<String> channels) {
        // A client offering several protocols is current as long as ours is among them.
        if (channels.contains(SETUP + PROTOCOL)) return ClientKind.CURRENT;
        int n = protocolOf(channels);
        return n == 0 ? ClientKind.NONE : n < PROTOCOL ? ClientKind.OLDER : ClientKind.NEWER;
    }

    /** The chat notice for a client of that kind in the player's language, or null when none is due. */
    public static String legacyNotice(ClientKind kind, String locale) {
        return switch (kind) {
            case OLDER -> Messages.prefixed(locale, "notice.client_older", modVersion(), PROTOCOL);
            case NEWER -> Messages.prefixed(locale, "notice.client_newer", modVersion(), PROTOCOL);
            default -> null;
        };
    }
}
