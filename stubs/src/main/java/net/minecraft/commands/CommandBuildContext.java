// Stand-in for Minecraft's CommandBuildContext (what the command registration callback passes).
package net.minecraft.commands;

public interface CommandBuildContext {
}
