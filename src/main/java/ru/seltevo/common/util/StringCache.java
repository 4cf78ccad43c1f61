package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands back one shared instance for equal strings, remembering at most maxSize new strings. After
 * that, unseen strings are returned as passed.
 */
public class StringCache {

    private final int maxSize;
    private final AtomicInteger count = new AtomicInteger();
    private final ConcurrentMap<String, String> cache;

    public StringCache(int maxSize) {
        this.maxSize = maxSize;
        cache = new ConcurrentHashMap<String, String>(Math.max(8, maxSize));
    }

    /**
     * Preloaded strings are not counted, so up to maxSize further strings can still be cached.
     */
    public StringCache(int maxSize, String ...strings) {
        this.maxSize = maxSize;
        cache = new ConcurrentHashMap<String, String>(Math.max(8, maxSize));
        for(String string : strings) {
            cache.put(string, string);
        }
    }

    public String intern(String s) {
        if (s == null) {
            return s;
        }
        String result = cache.get(s);
        if (result != null) {
            return result;
        }
        int c = count.get();
        // count is read before putIfAbsent; if another thread cached an equal string first, its
        // instance is returned and count is not raised.
        if (c < maxSize) {
            result = cache.putIfAbsent(s, s);
            if (result == null) {
                count.incrementAndGet();
                result = s;
            }
            return result;
        } else {
            return s;
        }
    }

}
