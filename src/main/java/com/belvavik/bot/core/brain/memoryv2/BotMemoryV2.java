/*
 * Holds a bot's memory as named partitions, each a map, list or single value, and converts them to
 * JSON and back. Callers get or create partitions through partition(), which fixes a partition's
 * type on first use. All partitions of one memory report their changes to the same observer.
 * toJson and saveToFile nest each partition's own JSON under its name, and fromJson and
 * loadFromFile rebuild partitions from that shape; the host is kept only in memory and is never
 * written out.
 */
package com.belvavik.bot.core.brain.memoryv2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BotMemoryV2 {
    /**
     * Every value stored here is a BotMemoryV2Partition; getRawPartition hands it back untyped.
     */
    private final Map<String, Object> data = new HashMap<>();
    /**
     * Shared by every partition this memory creates, so a listener on a key hears that key from
     * all partitions.
     */
    private final BotMemoryV2Observer observer = new BotMemoryV2Observer();
    private static final ObjectMapper mapper = new ObjectMapper();
    private transient Object host;

    public BotMemoryV2() {}

    public BotMemoryV2(Object host) {
        this.host = host;
    }

    public BotMemoryV2Partition partition(String name) {
        return partition(name, BotMemoryV2Partition.Type.MAP);
    }

    /**
     * Returns the partition under name, creating an empty one of the given type if none exists; an
     * existing name asked for with another type throws instead of being replaced, e.g.
     * partition("seen", LIST) after partition("seen") fails because the first call made a MAP.
     */
    public BotMemoryV2Partition partition(String name, BotMemoryV2Partition.Type type) {
        Object existing = data.get(name);
        if (existing == null) {
            BotMemoryV2Partition part = new BotMemoryV2Partition(type, observer);
            data.put(name, part);
            return part;
        }
        if (existing instanceof BotMemoryV2Partition part) {
            if (part.getType() != type) {
                throw new IllegalStateException("Partition type mismatch: expected " + type + ", but was " + part.getType());
            }
            return part;
        }
        throw new IllegalStateException("Invalid partition data type!");
    }

    public Set<String> getPartitionKeys() {
        return data.keySet();
    }
    
    public Object getHost() {
        return host;
    }
    
    @SuppressWarnings("unchecked")
    public <T> T getHostAs(Class<T> type) {
        return (T) host;
    }
    
    public BotMemoryV2 removePartition(String partitionName) {
        data.remove(partitionName);
        return this;
    }

    public BotMemoryV2Observer getObserver() {
        return observer;
    }

    /**
     * Each partition is serialised to text and parsed back to a tree so it nests as an object
     * rather than a quoted string; if any step fails, including a partition that cannot be
     * serialised, the whole result is {}.
     */
    public String toJson() {
        try {
            Map<String, Object> exportData = new HashMap<>();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getValue() instanceof BotMemoryV2Partition partition) {
                    exportData.put(entry.getKey(), mapper.readTree(partition.toJson()));
                }
            }
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(exportData);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Builds a fresh memory with no host; an IOException while reading is printed and the
     * partitions restored so far are returned. Restoring goes through put, addToList and setValue,
     * but the new observer has no listeners yet, so nothing is notified.
     */
    public static BotMemoryV2 fromJson(String json) {
        BotMemoryV2 memory = new BotMemoryV2();
        try {
            ObjectNode root = (ObjectNode) mapper.readTree(json);

            Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String partitionName = entry.getKey();
                JsonNode partitionNode = entry.getValue();

                // The type is the key the partition is wrapped under: "list", "value" or "map". A MAP
                // from older files is not wrapped and is read as a MAP unless it has one of the keys.
                if (partitionNode.has("list")) {
                    // Restore as LIST
                    BotMemoryV2Partition partition = new BotMemoryV2Partition(BotMemoryV2Partition.Type.LIST, memory.observer);
                    for (JsonNode item : partitionNode.get("list")) {
                        partition.addToList(mapper.treeToValue(item, Object.class));
                    }
                    memory.data.put(partitionName, partition);
                } else if (partitionNode.has("value")) {
                    // Restore as VALUE
                    BotMemoryV2Partition partition = new BotMemoryV2Partition(BotMemoryV2Partition.Type.VALUE, memory.observer);
                    partition.setValue(mapper.treeToValue(partitionNode.get("value"), Object.class));
                    memory.data.put(partitionName, partition);
                } else {
                    // Restore as MAP
                    BotMemoryV2Partition partition = new BotMemoryV2Partition(BotMemoryV2Partition.Type.MAP, memory.observer);
                    // Unwraps only when "map" is the sole key: {"map":{"a":1}} restores a=1, while
                    // {"a":1,"map":2} is read as an unwrapped MAP with keys a and map.
                    JsonNode mapNode = partitionNode.size() == 1 && partitionNode.has("map") ? partitionNode.get("map") : partitionNode;
                    Iterator<Map.Entry<String, JsonNode>> subFields = mapNode.fields();
                    while (subFields.hasNext()) {
                        Map.Entry<String, JsonNode> sub = subFields.next();
                        partition.put(sub.getKey(), mapper.treeToValue(sub.getValue(), Object.class));
                    }
                    memory.data.put(partitionName, partition);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memory;
    }

    public Object getRawPartition(String name) {
        return data.get(name);
    }
    
    /**
     * Same export as toJson, but a partition's IllegalStateException or a write error reaches the
     * caller instead of becoming {}.
     */
    public void saveToFile(File file) throws IOException {
        Map<String, Object> exportData = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof BotMemoryV2Partition partition) {
                exportData.put(entry.getKey(), mapper.readTree(partition.toJson()));
            }
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, exportData);
    }

    /**
     * The file is parsed here first, so an unreadable or invalid file throws IOException to the
     * caller rather than being caught inside fromJson.
     */
    public static BotMemoryV2 loadFromFile(File file) throws IOException {
        String json = mapper.readTree(file).toPrettyString();
        return fromJson(json);
    }

}
