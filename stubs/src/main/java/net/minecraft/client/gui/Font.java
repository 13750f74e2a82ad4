// Stand-in for Minecraft's Font: a fixed width per character.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    // Roughly the game's default font: space 4 px, thin punctuation 2 px, everything else 6 px.
    private static int width(int codePoint) {
        if (codePoint == ' ') return 4;
        return "i.,:;!|'".indexOf(codePoint) >= 0 ? 2 : 6;
    }

    public int width(String text) {
        return text.codePoints().map(Font::width).sum();
    }

    public int width(FormattedText text) { return width(text.getString()); }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String s = text.getString();
        int used = 0;
        int end = 0;
        while (end < s.length()) {
            int cp = s.codePointAt(end);
            if (used + width(cp) > maxWidth) break;
            used += width(cp);
            end += Character.charCount(cp);
        }
        return FormattedText.of(s.substring(0, end));
    }
}
