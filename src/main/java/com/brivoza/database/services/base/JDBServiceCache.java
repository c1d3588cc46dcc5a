package com.brivoza.database.services.base;

import com.brivoza.base.util.BaseCacheStatistics;
import com.brivoza.base.util.CacheStatistics;
import com.brivoza.base.util.HashMultiMap;
import com.brivoza.base.util.MultiMap;
import com.brivoza.base.util.cache.CacheMap;
import com.brivoza.base.util.cache.Expirable;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A cache/map that stores data service data.  The data may or may not have an appropriate service key
 * (i.e. the service key may or may not be included in returned data objects and thus the service key
 * may or may not have been stored).
 */
public class JDBServiceCache
{
	private final static String DEFAULT_CACHE_NAME = "Default Cache";

	/**
	 * Holds the cached data objects; every access to it is guarded by synchronizing on this map.
	 */
	private CacheMap mContents = new CacheMap();

	/**
	 * Records which augmented keys have been primed, mapped to a timestamp-only placeholder;
	 * guarded by synchronizing on itself.
	 */
	private CacheMap mPrimedAugmentedKeys = new CacheMap();

	/**
	 * Maps a shortcut key to the cached keys stored alongside it, so deleting by the shortcut also
	 * removes them. Null unless shortcuts were enabled, and every use checks for null.
	 */
	private MultiMap mShortcutAugmentedKeys;

	private MyCacheStatistics mCacheStatistics;

	public JDBServiceCache()
	{
		this(0, DEFAULT_CACHE_NAME, false);
	}

	public JDBServiceCache(long cacheExpiration)
	{
		this(cacheExpiration, DEFAULT_CACHE_NAME, false);
	}

	/**
	 * Creates a cache for cacheable data.  The cacheExpiration is used as both the purge length and
	 * the sleep length of the underlying cache map that holds the data objects.  The 
	 * cacheName is the identifier used with cache statistics.
	 */
	public JDBServiceCache(long cacheExpiration, String cacheName)
	{
		this(cacheExpiration, cacheName, false);
	}

	/**
	 * With an expiration of 0, the content map gets a purge and sleep of 0 and the primed keys an
	 * expiration of 0 / 2 = 0.
	 */
	public JDBServiceCache(long cacheExpiration, String cacheName, boolean shortcutsEnabled)
	{
		mContents.setPurge(cacheExpiration);
		mContents.setSleep(cacheExpiration);

		//NOTE: Primed keys expire in half the time so that a primed key never outlives
		//      the actual related cache data (thus the cache data must always exist in order for the key to be known as primed)
		mPrimedAugmentedKeys.setExpiration(cacheExpiration / 2);
		// Integer division rounds down, so an expiration of 1001 ms gives primed keys 500 ms.
		mPrimedAugmentedKeys.setSleep(cacheExpiration / 2);

		mCacheStatistics = new MyCacheStatistics(cacheName);
		if(shortcutsEnabled)
		{
			mShortcutAugmentedKeys = new HashMultiMap();
		}
		// register runtime metrics when running in a managed environment
		if (E1AgentUtils.isRunningInSCFManagedEnviroment())
		{
			Hashtable table = new Hashtable();
			table.put("cacheName", cacheName);
			Server.getServer().registerRuntimeMetric(this, table, "jdb_service_cache");
		}
	}

	void clear()
	{
		// The two maps are cleared under separate locks, so another thread can briefly see primed
		// keys with their contents already gone.
		synchronized(mContents)
		{
			mContents.clear();
		}
		synchronized(mPrimedAugmentedKeys)
		{
			mPrimedAugmentedKeys.clear();
		}
	}

	boolean containsKey(JDBServiceAugmentedKey pAugmentedKey)
	{
		boolean lContainsKey;
		synchronized(mContents)
		{
			lContainsKey = mContents.containsKey(pAugmentedKey);
		}
		// Each lookup counts as one hit or one miss, so calling containsKey and then get records
		// two accesses.
		mCacheStatistics.markAccess(lContainsKey);
		return lContainsKey;
	}

	Object delete(JDBServiceAugmentedKey pAugmentedKey)
	{
		Object lReturnValue;
		synchronized(mContents)
		{
			// The shortcut lookup below runs under the same lock, so the main entry and its
			// shortcut-linked entries go in one step.
			lReturnValue = mContents.remove(pAugmentedKey);
			if(mShortcutAugmentedKeys != null)
			{
				// If pAugmentedKey was registered as a shortcut, every cached key stored with it
				// is removed as well. The shortcut entry itself stays in the multimap.
				List lShortcutAugmentedKeys = mShortcutAugmentedKeys.get(pAugmentedKey);
				if(lShortcutAugmentedKeys != null)
				{
					Iterator lKeyIterator = lShortcutAugmentedKeys.iterator();
					while(lKeyIterator.hasNext())
					{
						JDBServiceAugmentedKey lShortcutAugmentedKey = (JDBServiceAugmentedKey)lKeyIterator.next();
						mContents.remove(lShortcutAugmentedKey);
					}
				}
			}
		}
		return lReturnValue;
	}

	public Object get(JDBServiceAugmentedKey pAugmentedKey)
	{
		Object lValue;
		synchronized(mContents)
		{
			lValue = mContents.get(pAugmentedKey);
		}
		// A stored null value counts as a miss, the same as an absent key.
		mCacheStatistics.markAccess(lValue != null);
		return lValue;
	}

	public CacheStatistics getCacheStatistics()
	{
		return mCacheStatistics;
	}

	public Iterator getKeyIterator()
	{
		Iterator lKeyIterator;
		synchronized(mContents)
		{
			// The keys are copied under the lock, so walking the iterator later does not touch
			// the shared map.
			lKeyIterator = new ArrayList(mContents.keySet()).iterator();
		}
		return lKeyIterator;
	}

	/**
	 * Checks to see if an augmented key is stored in the primed cache.
	 * 
	 * @param pAugmentedKey An augmented key to verify.
	 * @return True if the indicated key is stored.
	 */
	boolean isKeyPrimed(JDBServiceAugmentedKey pAugmentedKey)
	{
		boolean lKeyIsPrimed;
		synchronized(mPrimedAugmentedKeys)
		{
			lKeyIsPrimed = mPrimedAugmentedKeys.containsKey(pAugmentedKey);
		}
		return lKeyIsPrimed;
	}

	/**
	 * Convenience mechanism for checking to see if the given service key is included by any existing primed service keys.
	 * Because of this the service key returned may not equals() nor have the same hashcode() as the service key originally provided.
	 * 
	 * @param pAugmentedKey An augmented key to verify.
	 * @return Null if there was no included primed key, otherwise the primed service key that includes the given one.
	 */
	JDBServiceKey isIncludedInPrimed(JDBServiceAugmentedKey pAugmentedKey)
	{
		JDBServiceKey lPrimedServiceKey = null;

		synchronized(mPrimedAugmentedKeys)
		{
			// An exact match returns the caller's own service key, not the stored copy.
			if(mPrimedAugmentedKeys.containsKey(pAugmentedKey))
			{
				lPrimedServiceKey = pAugmentedKey.getServiceKey();
			}
			else
			{
				// Linear scan over all primed keys; the first one with an equal augmentation whose
				// service key is a partial of the requested key wins.
				Iterator lKeyIterator = mPrimedAugmentedKeys.keySet().iterator();
				while(lKeyIterator.hasNext())
				{
					JDBServiceAugmentedKey lPrimedAugmentedKey = (JDBServiceAugmentedKey)lKeyIterator.next();
					if(lPrimedAugmentedKey.getAugmentation().equals(pAugmentedKey.getAugmentation()))
					{
						if(lPrimedAugmentedKey.getServiceKey().isPartialOf(pAugmentedKey.getServiceKey()))
						{
							lPrimedServiceKey = lPrimedAugmentedKey.getServiceKey();
							break;
						}
					}
				}
			}
		}
		return lPrimedServiceKey;
	}

	/*
	 * Marks an service key as primed. The key must be fully augmented
	 * to be useful.
	 * 
	 * @param pAugmentedKey An augmented key to store.
	 */
	void markKeyPrimed(JDBServiceAugmentedKey pAugmentedKey)
	{
		synchronized(mPrimedAugmentedKeys)
		{
			// A copy is stored so that later changes to the caller's key cannot alter the hash of
			// the stored entry.
			mPrimedAugmentedKeys.put(pAugmentedKey.newCopy(true), new MyDummyExpirable());
		}
	}

	/*
	 * Stores a value under copies of the given keys.
	 */
	void put(JDBServiceAugmentedKey pAugmentedKey, Object pValue, JDBServiceAugmentedKey pOptionalShortcutAugmentedKey)
	{
		put(pAugmentedKey, pValue, pOptionalShortcutAugmentedKey, true);
	}

	void put(JDBServiceAugmentedKey pAugmentedKey, Object pValue, JDBServiceAugmentedKey pOptionalShortcutAugmentedKey, boolean pServiceKeyAndAugmentedKeyAreCopies)
	{
		synchronized(mContents)
		{
			// The stored key is a copy; both the content entry and the shortcut entry refer to
			// this same copy.
			JDBServiceAugmentedKey lCachedAugmentedKey = pAugmentedKey.newCopy(pServiceKeyAndAugmentedKeyAreCopies);
			mContents.put(lCachedAugmentedKey, pValue);
			if(pOptionalShortcutAugmentedKey != null)
			{
				if(mShortcutAugmentedKeys != null)
				{
					// A shortcut key is silently ignored when shortcuts are disabled.
					mShortcutAugmentedKeys.put(pOptionalShortcutAugmentedKey.newCopy(pServiceKeyAndAugmentedKeyAreCopies), lCachedAugmentedKey);
				}
			}
		}
	}

	public void refresh()
	{
		clear();
	}

	/**
	 * Removes all cached data objects described by the given pServiceKey.
	 * 
	 * @param pServiceKey A service key.
	 */
	public void refresh(JDBServiceKey pServiceKey)
	{
		synchronized(mContents)
		{
			Iterator lKeyIterator = new ArrayList(mContents.keySet()).iterator();
			// Matches are gathered first and removed afterwards, so the key-set iterator is not
			// changed while it is being walked.
			List lMatchingAugmentedKeys = new ArrayList();
			while(lKeyIterator.hasNext())
			{
				JDBServiceAugmentedKey lAugmentedKey = (JDBServiceAugmentedKey)lKeyIterator.next();
				// Removes every entry whose service key contains pServiceKey, so a broad key can
				// clear many entries. The primed keys are left alone.
				if(pServiceKey.isPartialOf(lAugmentedKey.getServiceKey()))
				{
					lMatchingAugmentedKeys.add(lAugmentedKey);
				}
			}
			lKeyIterator = lMatchingAugmentedKeys.iterator();
			while(lKeyIterator.hasNext())
			{
				mContents.remove((JDBServiceAugmentedKey)lKeyIterator.next());
			}
		}
	}

	public double getHitsRatio()
	{
		return mCacheStatistics.getHitRatio();
	}

	public long getHits()
	{
		return mCacheStatistics.getHits();
	}

	public long getMisses()
	{
		return mCacheStatistics.getMisses();
	}
	
	public int getNumberOfEntries()
	{
		// Read without the mContents lock.
		return mContents.size();
	}
	
	public long getTotalAccess()
	{
		return mCacheStatistics.getTotalAccesses();
	}

	/**
	 * Used only for its timestamp, so a primed key's age can be measured from when it was marked.
	 */
	private class MyDummyExpirable implements Expirable
	{
		private long mCreationTime;

		MyDummyExpirable()
		{
			mCreationTime = System.currentTimeMillis();
		}

		public long getLastLoadedTimestamp()
		{
			return mCreationTime;
		}
	}

	private class MyCacheStatistics extends BaseCacheStatistics
	{
		MyCacheStatistics(String pCacheName)
		{
			super(pCacheName);
		}

		public int getNumberOfEntries()
		{
			// Reports the live size of the outer cache's content map.
			return mContents.size();
		}
	}
}
