// Stand-in for Minecraft's FormattedText.
package net.minecraft.network.chat;

/**
 * Only the plain string is kept; the game's FormattedText visits styled parts.
 */
public interface FormattedText {
    String getString();

    static FormattedText of(String text) { return () -> text; }

    static FormattedText composite(FormattedText... parts) {
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (FormattedText part : parts) sb.append(part.getString());
            return sb.toString();
        };
    }
}
