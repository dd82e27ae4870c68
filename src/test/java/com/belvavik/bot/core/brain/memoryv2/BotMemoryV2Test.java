/*
 * Tests memory partitions of three kinds: maps of keys, append-only lists and single values. A
 * name is bound to one type once it is opened, and any call meant for another type throws.
 * Listeners hear changes by key across all partitions. The tests also check that the contents,
 * though not the host, survive a round trip through JSON text and through a file.
 */
package com.belvavik.bot.core.brain.memoryv2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.belvavik.bot.core.brain.memoryv2.BotMemoryV2Partition.Type.LIST;
import static com.belvavik.bot.core.brain.memoryv2.BotMemoryV2Partition.Type.MAP;
import static com.belvavik.bot.core.brain.memoryv2.BotMemoryV2Partition.Type.VALUE;
import static org.junit.jupiter.api.Assertions.*;

class BotMemoryV2Test {

    /**
     * Builds one partition of each type so the round-trip tests can check all three.
     */
    private static BotMemoryV2 sampleMemory(Object host) {
        BotMemoryV2 memory = new BotMemoryV2(host);
        memory.partition("stats").put("name", "Ann").put("level", 3);
        memory.partition("log", LIST).addToList("hi").addToList(7);
        memory.partition("mood", VALUE).setValue("calm");
        return memory;
    }

    /**
     * Checks the restored sample: the count 3 must come back equal to an Integer, and the host
     * must be null because it is never saved.
     */
    private static void assertSample(BotMemoryV2 memory) {
        assertEquals(Set.of("stats", "log", "mood"), memory.getPartitionKeys());
        assertEquals("Ann", memory.partition("stats").get("name"));
        assertEquals(3, memory.partition("stats").get("level"));
        assertEquals(List.of("hi", 7), memory.partition("log", LIST).getList());
        assertEquals("calm", memory.partition("mood", VALUE).getValue());
        assertNull(memory.getHost());
    }

    @Test
    void partitionsAreOpenedByNameAndTypeAndRemoved() {
        BotMemoryV2 memory = new BotMemoryV2();
        BotMemoryV2Partition stats = memory.partition("stats");
        assertEquals(MAP, stats.getType());
        // Opening a name again with the same type, here MAP given explicitly or by default,
        // returns the same partition instance.
        assertSame(stats, memory.partition("stats", MAP));
        assertSame(stats, memory.getRawPartition("stats"));
        assertEquals(LIST, memory.partition("log", LIST).getType());
        assertEquals(VALUE, memory.partition("mood", VALUE).getType());
        assertEquals(Set.of("stats", "log", "mood"), memory.getPartitionKeys());

        // A name keeps its first type; since the default type is MAP, opening "log" without a type
        // also conflicts with its LIST type.
        assertThrows(IllegalStateException.class, () -> memory.partition("stats", LIST));
        assertThrows(IllegalStateException.class, () -> memory.partition("log"));

        // removePartition returns the memory itself, so calls can be chained.
        assertSame(memory, memory.removePartition("log"));
        assertNull(memory.getRawPartition("log"));
        assertEquals(Set.of("stats", "mood"), memory.getPartitionKeys());
    }

    @Test
    void mapPartitionPutsGetsIncrementsAndRemoves() {
        BotMemoryV2Partition stats = new BotMemoryV2().partition("stats");
        stats.put("name", "Ann");
        assertEquals("Ann", stats.get("name"));
        // increment treats a missing key as zero and returns the new count.
        assertEquals(1, stats.increment("wins"));
        assertEquals(2, stats.increment("wins"));
        assertEquals(2, stats.get("wins"));
        stats.remove("name");
        assertNull(stats.get("name"));
        stats.put("label", "x");
        // A non-numeric value cannot be incremented and fails with ClassCastException rather than
        // IllegalStateException.
        assertThrows(ClassCastException.class, () -> stats.increment("label"));
    }

    @Test
    void listPartitionAppendsInOrder() {
        BotMemoryV2Partition log = new BotMemoryV2().partition("log", LIST);
        log.addToList("a").addToList("b");
        assertEquals(List.of("a", "b"), log.getList());
    }

    @Test
    void valuePartitionHoldsOneValue() {
        BotMemoryV2Partition mood = new BotMemoryV2().partition("mood", VALUE);
        // A value partition starts out empty, and each setValue replaces the previous value.
        assertNull(mood.getValue());
        mood.setValue("calm").setValue("happy");
        assertEquals("happy", mood.getValue());
    }

    @Test
    void callsOfAnotherTypeThrow() {
        BotMemoryV2 memory = new BotMemoryV2();
        BotMemoryV2Partition map = memory.partition("m");
        BotMemoryV2Partition list = memory.partition("l", LIST);
        BotMemoryV2Partition value = memory.partition("v", VALUE);
        // Each pair of wrong type and call is tried, and every one must throw
        // IllegalStateException.
        for (BotMemoryV2Partition notMap : List.of(list, value)) {
            assertThrows(IllegalStateException.class, () -> notMap.put("k", 1));
            assertThrows(IllegalStateException.class, () -> notMap.get("k"));
            assertThrows(IllegalStateException.class, () -> notMap.increment("k"));
            assertThrows(IllegalStateException.class, () -> notMap.remove("k"));
        }
        for (BotMemoryV2Partition notList : List.of(map, value)) {
            assertThrows(IllegalStateException.class, () -> notList.addToList(1));
            assertThrows(IllegalStateException.class, notList::getList);
        }
        for (BotMemoryV2Partition notValue : List.of(map, list)) {
            assertThrows(IllegalStateException.class, () -> notValue.setValue(1));
            assertThrows(IllegalStateException.class, notValue::getValue);
        }
    }

    @Test
    void listenersHearEveryChangeAcrossPartitions() {
        BotMemoryV2 memory = new BotMemoryV2();
        List<String> heard = new ArrayList<>();
        // Listeners are keyed by name only; per the expected output, list and value partitions
        // report under the keys "list" and "value".
        for (String key : List.of("hp", "list", "value")) {
            memory.getObserver().subscribe(key, (k, oldValue, newValue) -> heard.add(k + ":" + oldValue + "->" + newValue));
        }
        memory.partition("a").put("hp", 5);
        // Partition b has no hp of its own, so its listener sees null to 1 even though a holds 5.
        memory.partition("b").increment("hp");
        memory.partition("a").increment("hp");
        memory.partition("a").remove("hp");
        // No listener is subscribed to mp, so this change adds nothing to heard.
        memory.partition("a").put("mp", 1);
        memory.partition("log", LIST).addToList("x");
        memory.partition("mood", VALUE).setValue("calm");
        // Traced in order: put 5, b's increment from null, a's increment 5 to 6, then removal to
        // null; the list reports its whole contents after the append.
        assertEquals(List.of("hp:null->5", "hp:null->1", "hp:5->6", "hp:6->null", "list:null->[x]", "value:null->calm"), heard);
    }

    @Test
    void jsonTextRoundTripKeepsTypesAndContents() {
        BotMemoryV2 restored = BotMemoryV2.fromJson(sampleMemory("bot").toJson());
        assertSample(restored);
        assertEquals(MAP, ((BotMemoryV2Partition) restored.getRawPartition("stats")).getType());

        // Map partitions whose own keys are named list or value must still come back as maps
        // holding those entries.
        BotMemoryV2 keys = new BotMemoryV2();
        keys.partition("both").put("list", List.of(1)).put("value", 2);
        keys.partition("one").put("value", 3);
        BotMemoryV2 keysRestored = BotMemoryV2.fromJson(keys.toJson());
        assertEquals(List.of(1), keysRestored.partition("both").get("list"));
        assertEquals(2, keysRestored.partition("both").get("value"));
        assertEquals(3, keysRestored.partition("one").get("value"));
        // A plain JSON object with no type information loads as a map partition.
        assertEquals(5, BotMemoryV2.fromJson("{\"old\": {\"hp\": 5}}").partition("old").get("hp"));
    }

    @Test
    void malformedJsonTextGivesMemoryWithoutThrowing() {
        // Truncated JSON yields an empty memory instead of an exception.
        assertTrue(BotMemoryV2.fromJson("{\"stats\": {").getPartitionKeys().isEmpty());
    }

    @Test
    void fileRoundTripRestoresMemory(@TempDir File dir) throws IOException {
        File file = new File(dir, "memory.json");
        sampleMemory("bot").saveToFile(file);
        assertSample(BotMemoryV2.loadFromFile(file));
        // A missing file throws IOException rather than giving an empty memory.
        assertThrows(IOException.class, () -> BotMemoryV2.loadFromFile(new File(dir, "missing.json")));

        // A plain Object cannot be written, so saving throws IllegalStateException; the reload
        // afterwards checks that the earlier file is left intact.
        BotMemoryV2 unwritable = sampleMemory(null);
        unwritable.partition("stats").put("thing", new Object());
        assertThrows(IllegalStateException.class, () -> unwritable.saveToFile(file));
        assertSample(BotMemoryV2.loadFromFile(file));
    }

    @Test
    void hostIsKeptButNeverSaved() {
        // A mutable host shows that the very same object is kept, and the text check shows it
        // never reaches the JSON.
        StringBuilder host = new StringBuilder("bot");
        BotMemoryV2 memory = sampleMemory(host);
        assertSame(host, memory.getHost());
        assertSame(host, memory.getHostAs(StringBuilder.class));
        assertFalse(memory.toJson().contains("bot"));
    }
}
