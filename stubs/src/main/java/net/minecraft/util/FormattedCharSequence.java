// Stand-in for Minecraft's FormattedCharSequence (only what Bralera calls).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String getString();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
