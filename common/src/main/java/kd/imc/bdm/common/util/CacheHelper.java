/*
 * In-process string cache keyed by name. Each entry stores its value and an absolute expiry time
 * in milliseconds, and expired entries are removed only when get finds them.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用缓存：按键存放字符串，到期后失效
 */
public class CacheHelper {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, String value, int timeoutSeconds) {
        // Multiplying by 1000L keeps the arithmetic in long, so large timeouts do not overflow
        // int; 60 seconds gives now + 60000.
        CACHE.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        // The comparison is strict, so an entry is still returned at exactly its expiry
        // millisecond.
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
