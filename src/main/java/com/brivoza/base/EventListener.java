package com.brivoza.base;

/**
 * Receives the Events it is handed, e.g. by Event.dispatchAsync or a Timer.
 */
public interface EventListener {
        /**
         * Declares no checked exception, so implementations must handle their own failures.
         */
        public void eventPerformed(Event e);
}
