// Stand-in for the Paper API: the entries of one registry by key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.kyori.adventure.key.Key;

public final class Registry<T> {
    private final Map<Key, T> entries = new HashMap<>();

    public Registry(Iterable<T> values, Function<T, String> name) {
        for (T v : values) entries.put(Key.key(name.apply(v)), v);
    }

    public T get(Key key) { return entries.get(key); }
}
