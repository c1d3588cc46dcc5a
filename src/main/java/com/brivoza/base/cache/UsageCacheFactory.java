package com.brivoza.base.cache;

/**
 * Creates Caches that expire after a time without use, unless they are static.
 * The settings of the Context apply to the Caches created after they are set.
 */
public class UsageCacheFactory implements CacheFactory {

    private final Context context = new Context();

    /**
     * @return the settings of this factory
     */
    public Context getContext() {
        return context;
    }

    public Cache createCache(Object obj) {
        // Locks the same monitor as the Context setters, so both settings are read as one
        // consistent pair.
        synchronized (context) {
            return new UsageCache(obj, context.isStatic, context.maxInactivity);
        }
    }

    /**
     * The settings for new Caches.
     */
    public static class Context {
        /**
         * Caches created before setStatic(false) is called never expire.
         */
        boolean isStatic = true;
        long maxInactivity = 0;

        /**
         * @param isStatic true if the Caches never expire
         */
        public synchronized void setStatic(boolean isStatic) {
            this.isStatic = isStatic;
        }

        /**
         * @param ms the idle time in milliseconds after which a Cache expires
         */
        public synchronized void setMaxInactivity(long ms) {
            maxInactivity = ms;
        }
    }

    private static class UsageCache implements Cache {
        private final Object obj;
        private final boolean isStatic;
        private final long maxInactivity;
        /**
         * A new Cache counts as just used. The field is volatile so that a touch on one thread is
         * seen by isExpired on another.
         */
        private volatile long lastUsed = System.currentTimeMillis();

        UsageCache(Object obj, boolean isStatic, long maxInactivity) {
            this.obj = obj;
            this.isStatic = isStatic;
            this.maxInactivity = maxInactivity;
        }

        public Object peek() {
            return obj;
        }

        public boolean isValid() {
            return obj != null;
        }

        public boolean isExpired() {
            // Expires only when idle strictly longer than maxInactivity. With 0, a non-static
            // Cache expires after any elapsed millisecond.
            return !isStatic && System.currentTimeMillis() - lastUsed > maxInactivity;
        }

        public void touch() {
            lastUsed = System.currentTimeMillis();
        }
    }
}
