/*
 * Callback receiving a changed key with its old and new value.
 */
package com.belvavik.bot.core.brain.memoryv2;

@FunctionalInterface
public interface BotMemoryV2Listener {
    void onChange(String key, Object oldValue, Object newValue);
}
