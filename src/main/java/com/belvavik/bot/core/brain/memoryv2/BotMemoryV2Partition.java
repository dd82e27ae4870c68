/*
 * Stores one piece of bot memory as a map, a list or a single value, chosen once at construction.
 * Each operation first checks that it matches the type and throws IllegalStateException if not, so
 * the storage fields left null are never touched. Every change is reported to the observer when
 * one is given, and toJson wraps the contents in the form BotMemoryV2 reads back.
 */
package com.belvavik.bot.core.brain.memoryv2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BotMemoryV2Partition {
    public enum Type {
        MAP,
        LIST,
        VALUE
    }

    private final Type type;
    private final Map<String, Object> map;
    private final List<Object> list;
    private Object value;
    /**
     * May be null, in which case changes are made without notification.
     */
    private final BotMemoryV2Observer observer;

    public BotMemoryV2Partition(Type type, BotMemoryV2Observer observer) {
        this.type = type;
        this.observer = observer;
        if (type == Type.MAP) {
            this.map = new HashMap<>();
            this.list = null;
        } else if (type == Type.LIST) {
            this.list = new ArrayList<>();
            this.map = null;
        } else {
            this.map = null;
            this.list = null;
        }
    }

    /**
     * Notifies with the previous value, or null for a new key; a null new value is stored rather
     * than removing the key.
     */
    public BotMemoryV2Partition put(String key, Object value) {
        if (type != Type.MAP) {
            throw new IllegalStateException("Cannot put key-value into non-MAP partition!");
        }
        Object oldValue = map.get(key);
        map.put(key, value);
        if (observer != null) {
            observer.notifyChange(key, oldValue, value);
        }
        return this;
    }

    public Object get(String key) {
        if (type != Type.MAP) {
            throw new IllegalStateException("Cannot get key-value from non-MAP partition!");
        }
        return map.get(key);
    }
    
    /**
     * The stored value must be absent or an Integer, since it is cast to int; an absent key counts
     * as 0, so the first call stores 1, reports (key, null, 1) and returns 1, and a stored 4
     * becomes 5.
     */
    public int increment(String key) {
        if (type != Type.MAP) {
            throw new IllegalStateException("Cannot increment key-value in non-MAP partition!");
        }
        int value = (int) map.getOrDefault(key, 0);
        Object oldValue = map.get(key);
        map.put(key, value + 1);
        if (observer != null) {
            observer.notifyChange(key, oldValue, value + 1);
        }
        return value + 1;
    }

    public BotMemoryV2Partition addToList(Object value) {
        if (type != Type.LIST) {
            throw new IllegalStateException("Cannot add value to non-LIST partition!");
        }
        list.add(value);
        if (observer != null) {
            // Reports under the fixed key "list" with no old value and the live list as the new
            // value, so listeners see it already holding the added item.
            observer.notifyChange("list", null, list);
        }
        return this;
    }

    public List<Object> getList() {
        if (type != Type.LIST) {
            throw new IllegalStateException("Cannot get list from non-LIST partition!");
        }
        // Returns the backing list itself, so changes made through it reach no listener.
        return list;
    }

    public BotMemoryV2Partition setValue(Object newValue) {
        if (type != Type.VALUE) {
            throw new IllegalStateException("Cannot set single value in non-VALUE partition!");
        }
        Object oldValue = value;
        this.value = newValue;
        if (observer != null) {
            observer.notifyChange("value", oldValue, newValue);
        }
        return this;
    }

    public Object getValue() {
        if (type != Type.VALUE) {
            throw new IllegalStateException("Cannot get single value from non-VALUE partition!");
        }
        return value;
    }

    /**
     * Reports (key, old value, null) even when the key was absent, in which case both values are
     * null.
     */
    public BotMemoryV2Partition remove(String key) {
        if (type != Type.MAP) {
            throw new IllegalStateException("Cannot remove key-value from non-MAP partition!");
        }
        Object oldValue = map.get(key);
        map.remove(key);
        if (observer != null) {
            observer.notifyChange(key, oldValue, null);
        }
        return this;
    }

    /**
     * MAP, LIST and VALUE are wrapped under "map", "list" and "value", the keys BotMemoryV2.fromJson
     * uses to tell the types apart. On error it throws IllegalStateException.
     */
    public String toJson() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            if (type == Type.MAP) {
                // putPOJO keeps the contents as objects; they are converted only when the node is
                // written below, which is where an unserialisable value fails.
                node.putPOJO("map", map);
            } else if (type == Type.LIST) {
                node.putPOJO("list", list);
            } else {
                node.putPOJO("value", value);
            }
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot serialise partition!", e);
        }
    }

    public Type getType() {
        return type;
    }
}
