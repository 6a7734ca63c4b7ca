/*
 * Caches link preview data by URL in one shared Android LruCache holding at most 10 entries,
 * evicting the least recently used one when an eleventh is put.
 */
package app.common;

import android.util.LruCache;

import logging.Logger;

/**
 * Holds link previews in an in-memory LRU cache with a limited number of entries.
 */
public class LruMemoryCache {

    public final static String logTag = "LruMemoryCache";
    private static LruMemoryCache instance;
    private LruCache<String, LinkPreviewData> cache;

    private LruMemoryCache(final int capacity) {
        cache = new LruCache<>(capacity);
    }

    public static LruMemoryCache getInstance() {
        if (instance == null) {
            instance = new LruMemoryCache(10);
        }
        return instance;
    }

    /**
     * An existing entry for the URL is kept, not replaced. LruCache rejects a null key or value
     * with NullPointerException.
     */
    public void addToCache(final String url, final LinkPreviewData preview) {
        final LinkPreviewData previewData = getFromCache(url);
        if (previewData == null) {
            Logger.debug(logTag, "cache -- : ADD Key: " + url + " in total: " + cache.size());
            cache.put(url, preview);
        }
    }


    public LinkPreviewData getFromCache(final String url) {
        // Each get counts a hit or miss and marks the entry most recently used, so a found URL
        // counts two hits here.
        if (cache.get(url) != null) {
            Logger.debug(logTag, "cache -- : GET found: " + url + " hit count: " + cache.hitCount());
        }
        return cache.get(url);
    }

}
