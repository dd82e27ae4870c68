/*
 * Shows the memory API end to end. A listener on the messages key is subscribed before any writes
 * so that it hears both increments. Map, list and value partitions are then filled, saved to a
 * temporary JSON file and loaded into a new memory whose contents are printed.
 */
import com.belvavik.bot.core.brain.memoryv2.BotMemoryV2;
import com.belvavik.bot.core.brain.memoryv2.BotMemoryV2Partition;

import java.io.File;

/** A bot keeps stats, a chat log and its mood in memory, saves it and loads it back. */
public class BotMemoryExample {
    public static void main(String[] args) throws Exception {
        BotMemoryV2 memory = new BotMemoryV2("EchoBot");
        System.out.println("Host: " + memory.getHostAs(String.class));

        memory.getObserver().subscribe("messages", (key, oldValue, newValue) ->
                System.out.println("Listener: " + key + " changed from " + oldValue + " to " + newValue));

        BotMemoryV2Partition stats = memory.partition("stats");
        stats.put("greeting", "hello");
        // A missing key counts up from nothing to 1, so the listener prints null to 1 and then 1
        // to 2.
        stats.increment("messages");
        stats.increment("messages");
        stats.put("temp", true).remove("temp");

        memory.partition("log", BotMemoryV2Partition.Type.LIST).addToList("hi bot").addToList("how are you?");
        memory.partition("mood", BotMemoryV2Partition.Type.VALUE).setValue("cheerful");

        File file = File.createTempFile("bot-memory", ".json");
        file.deleteOnExit();
        memory.saveToFile(file);

        BotMemoryV2 restored = BotMemoryV2.loadFromFile(file);
        // The host is not written to the file, so this prints null.
        System.out.println("Restored host: " + restored.getHost());
        System.out.println("Restored stats: greeting=" + restored.partition("stats").get("greeting")
                + ", messages=" + restored.partition("stats").get("messages"));
        // The log must be reopened as LIST, because opening it without a type asks for a map
        // partition and throws.
        System.out.println("Restored log: " + restored.partition("log", BotMemoryV2Partition.Type.LIST).getList());
        System.out.println("Restored mood: " + restored.partition("mood", BotMemoryV2Partition.Type.VALUE).getValue());
        System.out.println("Restored JSON:\n" + restored.toJson());
    }
}
