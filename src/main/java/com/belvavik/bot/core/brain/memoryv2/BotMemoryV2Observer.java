/*
 * Keeps listeners per key and calls each of them, in subscription order, when a partition reports
 * a change to that key.
 */
package com.belvavik.bot.core.brain.memoryv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BotMemoryV2Observer {
    /**
     * Keys are not scoped to a partition; LIST and VALUE partitions report under "list" and
     * "value".
     */
    private final Map<String, List<BotMemoryV2Listener>> listeners = new HashMap<>();

    public void subscribe(String key, BotMemoryV2Listener listener) {
        listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public void notifyChange(String key, Object oldValue, Object newValue) {
        List<BotMemoryV2Listener> keyListeners = listeners.get(key);
        if (keyListeners != null) {
            for (BotMemoryV2Listener listener : keyListeners) {
                listener.onChange(key, oldValue, newValue);
            }
        }
    }
}
