/*
 * Keeps one shared instance per string key for the life of the process. getInstance builds the
 * instance on the first request, and removeInstance drops it so the next request builds a fresh
 * one.
 */
package kd.scm.pds.common.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * @Description: 进程内对象池，按键缓存实例（如自动化插件）
 */
public class PdsObjectPools {

    private static final Map<String, Object> POOL = new ConcurrentHashMap<>(16);

    /**
     * The pooled instance under this key, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstance(String key, Supplier<T> creator) {
        // computeIfAbsent runs the creator at most once for an absent key. The cast is unchecked,
        // so a key that was pooled with another type fails in the caller.
        return (T) POOL.computeIfAbsent(key, k -> creator.get());
    }

    public static void removeInstance(String key) {
        if (key != null) {
            POOL.remove(key);
        }
    }
}
