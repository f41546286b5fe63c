package biz.fenrevo.profiler.core;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread registered with a {@link ManagedThreadContainer}: its category, the time it was added and a
 * properties map that the notifiers read and write.
 */
public class ManagedThread {

    private final String category;

    private final long startTime;

    private final Thread thread;

    private final Map<String, Serializable> properties;

    /**
     * A null map is replaced by an empty ConcurrentHashMap. A given map is kept as is, so writes
     * to the properties show up in the caller's own map.
     */
    public ManagedThread(final String category, final long startTime, final Thread thread,
            final Map<String, Serializable> properties) {
        this.category = category;
        this.startTime = startTime;
        this.thread = thread;
        // The notifier threads write into the map while the thread runs, so a missing map becomes an
        // empty thread-safe one.
        if (properties == null) {
            this.properties = new ConcurrentHashMap<String, Serializable>();
        } else {
            this.properties = properties;
        }
    }

    public String getCategory() {
        return category;
    }

    public long getStartTime() {
        return startTime;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * This is the live map, not a copy. Writes through it are seen by the notifiers and by whoever
     * passed the map in.
     */
    public Map<String, Serializable> getProperties() {
        return properties;
    }
}
