// Stand-in for Brigadier's Suggestion (only what Bralera calls).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() { return range; }
    public String getText() { return text; }

    // Widens this suggestion to `to`, copying the input it now also covers.
    public Suggestion expand(String command, StringRange to) {
        if (to.equals(range)) return this;
        String result = command.substring(to.getStart(), range.getStart()) + text + command.substring(range.getEnd(), to.getEnd());
        return new Suggestion(to, result);
    }
}
