// Stand-in for the hosting platform's type kd.bos.cache.DistributeSessionlessCache,
// written for this project (not the platform's code).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * An in-memory cache region. A key holds a string, a list of strings, or a map of strings; an
 * entry may expire.
 */
public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean expired() {
            return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        }
    }

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

    public void put(String key, String value) {
        entries.put(key, new Entry(value, 0));
    }

    /** Stores the value; it is gone after {@code timeout} units of time. */
    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    /** The value under the key, or null when absent or expired. */
    public Object get(String key) {
        Entry entry = live(key);
        return entry == null ? null : entry.value;
    }

    public boolean contains(String key) {
        return live(key) != null;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** A copy of the map stored under the key, or null when the key holds no map. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Entry entry = live(key);
        if (entry == null || !(entry.value instanceof Map)) {
            return null;
        }
        return new HashMap<String, String>((Map<String, String>) entry.value);
    }

    /** Appends the values to the list under the key (a new list when the key holds none). */
    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] values) {
        Entry entry = live(key);
        List<String> list = new ArrayList<String>();
        long expiresAt = 0;
        if (entry != null && entry.value instanceof List) {
            list.addAll((List<String>) entry.value);
            expiresAt = entry.expiresAt;
        }
        for (String value : values) {
            list.add(value);
        }
        entries.put(key, new Entry(list, expiresAt));
    }

    /** The list under the key, or null when the key holds no list. */
    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Entry entry = live(key);
        if (entry == null || !(entry.value instanceof List)) {
            return null;
        }
        return ((List<String>) entry.value).toArray(new String[0]);
    }

    private Entry live(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expired()) {
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }
}
