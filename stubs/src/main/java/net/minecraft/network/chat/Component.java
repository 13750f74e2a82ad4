// Stand-in for Minecraft's Component.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    // Resolved when read, so it follows the loaded translations; a missing key shows itself.
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    MutableComponent copy();

    List<Component> getSiblings();

    default FormattedCharSequence getVisualOrderText() { return Language.getInstance().getVisualOrder(this); }
}
