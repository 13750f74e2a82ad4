// Stand-in for Velocity's CommandMeta: a command's aliases and owning plug-in.
package com.velocitypowered.api.command;

import java.util.Set;

public final class CommandMeta {
    private final Set<String> aliases;
    private final Object plugin;

    private CommandMeta(Set<String> aliases, Object plugin) {
        this.aliases = aliases;
        this.plugin = plugin;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public Object getPlugin() {
        return plugin;
    }

    public static final class Builder {
        private final String alias;
        private Object plugin;

        Builder(String alias) {
            this.alias = alias;
        }

        public Builder plugin(Object plugin) {
            this.plugin = plugin;
            return this;
        }

        public CommandMeta build() {
            // This builder holds only the one alias given to metaBuilder, while Velocity's builder
            // also accepts more aliases and hints.
            return new CommandMeta(Set.of(alias), plugin);
        }
    }
}
