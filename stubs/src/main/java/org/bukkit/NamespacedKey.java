// Stand-in for the Paper API: a plugin's namespaced key.
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String text;

    /**
     * No check of the key's characters, unlike Bukkit, which throws.
     */
    public NamespacedKey(JavaPlugin plugin, String key) {
        text = plugin.getName().toLowerCase() + ":" + key;
    }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.text.equals(text); }

    @Override
    public int hashCode() { return text.hashCode(); }

    @Override
    public String toString() { return text; }
}
