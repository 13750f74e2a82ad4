// Stand-in for Brigadier's Suggestion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() { return range; }
    public String getText() { return text; }

    public Suggestion expand(String command, StringRange to) {
        if (to.equals(range)) return this;
        // Lacks Brigadier's bounds checks: a narrower to throws.
        String result = command.substring(to.getStart(), range.getStart()) + text + command.substring(range.getEnd(), to.getEnd());
        return new Suggestion(to, result);
    }
}
