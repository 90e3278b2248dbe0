// Stand-in for the platform's DistributeSessionlessCache: hashes of strings in memory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Map<String, String>> data = new ConcurrentHashMap<>();

    public Object get(String key, String field) {
        return getAll(key).get(field);
    }

    public void put(String key, Map<String, String> map) {
        data.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(map);
    }

    public Map<String, String> getAll(String key) {
        return new HashMap<>(data.getOrDefault(key, new HashMap<>()));
    }
}
