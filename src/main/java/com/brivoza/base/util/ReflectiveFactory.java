/*
 * Adapts an Invokable to the Factory interface: the constructor throws Error for a null Invokable
 * or one with no return type, and fabricate invokes it with no arguments, letting any exception
 * propagate.
 */
package com.brivoza.base.util;

/**
 * Implementation of a Factory that creates Factories around Invokable objects.
 */
public class ReflectiveFactory implements Factory {
    Invokable fabricator;

    public ReflectiveFactory(Invokable i) {
        if (i == null)
            throw new Error("Fabricator cannot be null");
        if (i.getReturnType() == null)
            throw new Error("Fabricator must return a value");
        fabricator = i;
    }

    public Object fabricate() throws Exception {
        return fabricator.invoke();
    }

    public Class getReturnType() {
        return fabricator.getReturnType();
    }
}
