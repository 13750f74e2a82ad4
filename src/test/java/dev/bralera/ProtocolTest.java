/*
 * Checks how Protocol sorts clients by the setup channel they offer, the localized notice shown to
 * a client whose protocol differs from the server's, and how Messages picks a language and falls
 * back. It also loads the English and Spanish message files straight from the classpath and checks
 * that they carry the same keys and the same number of placeholders.
 */
package dev.bralera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    void classifiesClientsByTheirSetupChannel() {
        // No Bralera at all: nothing to tell.
        Set<String> vanilla = Set.of("minecraft:brand", "bralera:setup_vx");
        // "setup_vx" has no number after the v, so it does not count as a setup channel and the
        // protocol is 0.
        assertEquals(Protocol.ClientKind.NONE, Protocol.classify(vanilla));
        assertEquals(0, Protocol.protocolOf(vanilla));
        assertNull(Protocol.legacyNotice(Protocol.ClientKind.NONE, "es_es"));

        Set<String> current = Set.of("bralera:setup_v4", "bralera:voice_v4", "bralera:version");
        assertEquals(Protocol.ClientKind.CURRENT, Protocol.classify(current));
        assertNull(Protocol.legacyNotice(Protocol.ClientKind.CURRENT, "en_us"));
        // Offering ours among others still counts as current.
        assertEquals(Protocol.ClientKind.CURRENT, Protocol.classify(Set.of("bralera:setup_v3", "bralera:setup_v4")));

        // A version of 3 is older than 4, and 12 is newer, so versions are compared as numbers: as
        // text "12" would sort before "4".
        Set<String> older = Set.of("bralera:setup_v3", "bralera:voice_v3");
        assertEquals(Protocol.ClientKind.OLDER, Protocol.classify(older));
        assertEquals(3, Protocol.protocolOf(older));
        Set<String> newer = Set.of("bralera:setup_v12");
        assertEquals(Protocol.ClientKind.NEWER, Protocol.classify(newer));
        assertEquals(12, Protocol.protocolOf(newer));
    }

    @Test
    void noticeIsInThePlayersLanguage() {
        // Run from classes there is no manifest, hence "dev".
        assertEquals("dev", Protocol.modVersion());
        // The locale en_gb has no file of its own and falls back to English; the notice embeds
        // modVersion() and the protocol number.
        assertEquals("§6[Bralera]§r §eYour Bralera is older than this server's (Bralera dev, protocol 4):"
                + " update it to use voice chat here.", Protocol.legacyNotice(Protocol.ClientKind.OLDER, "en_gb"));
        // A null locale also gets the English text.
        assertTrue(Protocol.legacyNotice(Protocol.ClientKind.NEWER, null).contains("is newer than this server's"));
        // Region and case are ignored, so es_mx and es_ES both give Spanish.
        assertTrue(Protocol.legacyNotice(Protocol.ClientKind.OLDER, "es_mx").contains("Tu Bralera es más antiguo"));
        assertTrue(Protocol.legacyNotice(Protocol.ClientKind.NEWER, "es_ES").contains("Tu Bralera es más nuevo"));
    }

    @Test
    void messagesPickTheLanguageAndFallBack() {
        // A hyphen works as a separator like an underscore; an unknown language such as fr and a
        // null locale both fall back to en.
        assertEquals("es", Messages.language("es-419"));
        assertEquals("en", Messages.language("fr_fr"));
        assertEquals("en", Messages.language(null));
        // The argument fills the single placeholder of error.2.
        assertEquals("Ya existe un grupo llamado Azul.", Messages.tr("es_ar", "error.2", "Azul"));
        // The prefix is put in front, and de_de falls back to English.
        assertEquals("§6[Bralera]§r Voice thread CPU: 12.5%", Messages.prefixed("de_de", "status.cpu", "12.5"));
        // An unknown key is returned as it is rather than as null.
        assertEquals("no.such.key", Messages.tr("es_es", "no.such.key"));
    }

    @Test
    void bothLanguagesHaveTheSameKeysAndArguments() throws Exception {
        Properties es = load("es"), en = load("en");
        assertEquals(en.keySet(), es.keySet());
        for (String k : en.stringPropertyNames()) {
            // The limit -1 keeps trailing empty pieces, so a placeholder at the end still counts:
            // "a %s b %s" and "%s %s" both split into 3 pieces.
            assertEquals(en.getProperty(k).split("%s", -1).length, es.getProperty(k).split("%s", -1).length, k);
        }
        // These are the keys for the group result codes 1 to 7 that the core's group calls return.
        for (int i = 1; i <= 7; i++) assertTrue(en.containsKey("error." + i));
    }

    private static Properties load(String lang) throws Exception {
        Properties p = new Properties();
        // Reading through a UTF-8 reader matters because Properties.load on a raw stream assumes
        // ISO-8859-1 and would garble accented letters; a missing file gives a null stream, and
        // the reader then throws.
        try (var in = Messages.class.getResourceAsStream("/assets/bralera/messages_" + lang + ".properties")) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }
}
