/*
 * In-memory LRU cache of ICacheable values keyed by string and bounded by their byte count. set
 * and get go through one static LruCache shared by every instance, so clearCache on one helper
 * empties the cache for all of them.
 */
package com.meldano.util;

import android.content.Context;

import androidx.collection.LruCache;

import com.meldano.model.ICacheable;

public class MLCacheHelper
{
    private static LruCache<String, ICacheable> mCacheMemory;
    private final boolean mUseFileCache = false;
    private final Context mContext;
    public MLCacheHelper(Context context)
    {
        mContext = context;
    }
    private Context getContext()
    {
        return mContext;
    } // Return context (application or activity)
    public void clearCache()
    {
        if (mCacheMemory != null)
        {
            mCacheMemory.evictAll();
            // Dropping the reference makes the next access build a fresh cache sized from the
            // current heap limit.
            mCacheMemory = null;
        }
    }
    public boolean exists(String key)
    {
        return get(key) != null;
    }
    public void set(String key, ICacheable cacheable)
    {
        saveToMemoryCache(key, cacheable);
        if (mUseFileCache)
        {
            saveToFileCache(key, cacheable);
        }
    }
    /**
     * With mUseFileCache false, a memory miss returns null.
     */
    public ICacheable get(String key)
    {
        ICacheable cacheable = getFromMemoryCache(key);
        if (mUseFileCache)
        {
            if (cacheable == null)
            {
                cacheable = getFromFileCache(key);
                set(key, cacheable);
            }
        }
        return cacheable;
    }
    private ICacheable getFromMemoryCache(String key)
    {
        return getMemoryCache().get(key);
    }
    private ICacheable getFromFileCache(String key)
    {
        return null;
    }
    
    private void saveToMemoryCache(String key, ICacheable cacheable)
    {
        LruCache<String, ICacheable> cache = getMemoryCache();
        // Stores only when the key is absent, so set never replaces an existing value;
        // LruCache.put also rejects a null value.
        if (cache.get(key) == null)
        {
            cache.put(key, cacheable);
        }
    }
    
    private void saveToFileCache(String key, ICacheable cacheable)
    {
    }
    
    private LruCache<String, ICacheable> getMemoryCache()
    {
        if (mCacheMemory == null)
        {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // in kilobytes
            // Example: a 256 MB heap limit gives 262144 KB, so the cache holds up to 32768 KB of
            // entries.
            final int cacheSize = maxMemory / 8; // 8th of available memory
            mCacheMemory = new LruCache<String, ICacheable>(cacheSize)
            {
                @Override
                protected int sizeOf(String key, ICacheable value)
                {
                    // Must use the same unit as cacheSize; a 2 MB entry counts 2048 toward the
                    // limit.
                    return value.getByteCount() / 1024; // in kilobytes
                }
            };
        }
        return mCacheMemory;
    }
}
