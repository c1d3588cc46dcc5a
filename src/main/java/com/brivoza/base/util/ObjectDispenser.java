package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Hands out copies of one prototype from a stack of free objects, creating a batch whenever the
 * stack is empty; getObject and releaseObject share the instance lock.
 */
public class ObjectDispenser {

    /* use a Stack for a little easier method names */
    private Stack freeStack = new Stack();

    /* the prototype for creating more objects. */
    private Prototype prototypeObject;

    /**
     * The number of objects that will be created each time a new set is
     * required.
     */
    private int newObjectCreationCount;

    //.. Create the E1Logger
    private static E1Logger sE1Logger = JdeLog.getE1Logger(ObjectDispenser.class.getName());

    /**
     * "batchSize" is the number of objects created at once, when more objects
     * are needed PrototypeObject.newCopy() is called by counts based on
     * "batchSize".
     */
    public ObjectDispenser(Prototype prototypeObject, int batchSize) {
        // saves the prototype used to create copies for callers
        this.prototypeObject = prototypeObject;
        this.newObjectCreationCount = batchSize;
        freeStack.ensureCapacity(batchSize);
        //.. Populate the pool;
        for (int i = 0; i < batchSize - 1; i++) {
            Object tempObject = prototypeObject.newCopy();
            freeStack.push(tempObject);
        }
    }

    /**
     * Get the object
     */
    public synchronized Object getObject() {
        Object object = null;

        // The size check and pop both run under the instance lock, so the pop cannot find the
        // stack empty here.
        if (freeStack.size() > 0) {
            try {
                object = freeStack.pop();
            } catch (EmptyStackException stackException) {
                // This should never happen. Just go ahead and create a new
                // object.
                object = prototypeObject.newCopy();
            }
        } else {
            // Create the fixed # of objects
            for (int i = 0; i < newObjectCreationCount - 1; i++) {
                Object tempObject = prototypeObject.newCopy();
                freeStack.push(tempObject);
            }
            object = prototypeObject.newCopy();
            if (sE1Logger.isDebug()) {
                StringBuffer msg = new StringBuffer(286);
                msg.append("Created ").append(newObjectCreationCount);
                msg.append(" ").append(object.getClass().getName());
                msg.append(" objects. ");
                sE1Logger.debug(LogUtils.SYS_BASE, msg.toString(), null, null, null);
            }
        } /* end if stack empty */

        return object;
    }

    /**
     * put an object back onto the available list
     */
    public synchronized void releaseObject(Object object) {
        if (object == null) {
            throw new NullPointerException(
                    "Pooled Object passed to dispenser.releaseObject() is null");
        }
        // Nothing limits how many objects are pushed back, so the stack can grow past one batch.
        freeStack.push(object);
    }

}
