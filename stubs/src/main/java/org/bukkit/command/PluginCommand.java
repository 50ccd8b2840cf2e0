// Stand-in for the Paper API: a command from plugin.yml, handed to its executor; a false return
// shows the usage.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public final class PluginCommand extends Command {
    private final String usage;
    private TabExecutor executor;
    private TabExecutor completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(TabExecutor e) { executor = e; }
    public void setTabCompleter(TabExecutor c) { completer = c; }

    /**
     * There is no permission check and no exception wrapping here, unlike Bukkit, which refuses
     * senders who lack the command's permission.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && usage != null) sender.sendMessage(Component.text(usage.replace("<command>", label), NamedTextColor.RED));
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
