/*
 * Carries a named event with an optional argument, where equals and hashCode depend on the name
 * alone, so two events with the same name but different arguments are equal. dispatchAsync passes
 * a non-null listener and this event to ReusableThread.pooledStart.
 */
package com.brivoza.base;

import com.brivoza.base.util.ReusableThread;

public class Event {
        private String mEventName;
        private Object mArg;

        public Event(String name, Object arg) {
                mEventName = name;
                mArg = arg;
        }
        public String getName() {
                return mEventName;
        }
        public Object getArg() {
                return mArg;
        }
        public boolean equals(Object obj) {
                // Requires the exact Event class, so a subclass instance never equals an Event;
                // the Class object is looked up once and then reused from eventClass.
                if (obj == null || obj.getClass() != ((eventClass == null) ? (eventClass = classForName("com.brivoza.base.Event")) : eventClass))
                        return false;
                Event e = (Event) obj;
                return (mEventName == null) ? (e.mEventName == null) : mEventName.equals(e.mEventName);
        }
        public int hashCode() {
                // Only the name feeds the hash, matching equals; a null name gives 17, and the
                // name "x" gives 37*17+120 = 749, shown by toString as "Event(x)@2ed".
                int r = 17;
                if (mEventName != null)
                        r = 37 * r + mEventName.hashCode();
                return r;
        }

        public String toString() {
                return new StringBuffer().append("Event(").append(mEventName).append(")@").append(Integer.toHexString(hashCode())).toString();
        }

        public void dispatchAsync(EventListener listener) {
                if (listener == null) {
                        return;
                }

                ReusableThread.pooledStart(null, listener, this);
        }

        /**
         * Filled lazily by the first equals call that gets a non-null argument.
         */
        static Class eventClass;

        static Class classForName(String className) {
                try {
                        return Class.forName(className);
                } catch (ClassNotFoundException ex) {
                        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
                }
        }
}
