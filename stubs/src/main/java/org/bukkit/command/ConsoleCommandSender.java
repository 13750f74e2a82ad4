// Stand-in for Bukkit's ConsoleCommandSender: holds every permission, prints to stdout.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
