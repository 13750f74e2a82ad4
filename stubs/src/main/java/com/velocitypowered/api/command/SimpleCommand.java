// Stand-in for Velocity's SimpleCommand: a command given its space-split arguments.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
