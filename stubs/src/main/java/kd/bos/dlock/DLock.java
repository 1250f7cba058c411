// Stand-in for the form platform: a lock by key; the locks held are a set of keys in memory.
package kd.bos.dlock;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock; false when the key is locked already. */
    public boolean tryLock() {
        return LOCKED.add(key);
    }

    public void unlock() {
        LOCKED.remove(key);
    }

    public static void forceUnlock(String[] keys) {
        LOCKED.removeAll(Arrays.asList(keys));
    }
}
