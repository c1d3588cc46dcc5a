package com.brivoza.base.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A constructor or method together with the arguments to call it with.
 */
public class Invokable {
    /**
     * Exactly one of constructor and method is set; the other stays null.
     */
    private Constructor constructor;
    private Method method;
    /**
     * The array is kept as given, not copied, so later changes to it affect every call.
     */
    private Object[] args;

    public Invokable(Constructor constructor, Object[] args) {
        this.constructor = constructor;
        this.args = args;
    }

    public Invokable(Method method, Object[] args) {
        this.method = method;
        this.args = args;
    }

    /**
     * Calls the constructor, or the static method.
     */
    public Object invoke() throws Exception {
        // A null target suits only static methods; an instance method then throws
        // NullPointerException.
        return invoke(null);
    }

    /**
     * Calls the constructor, or the method on the target.
     */
    public Object invoke(Object target) throws Exception {
        // The target is ignored when a constructor is held.
        if (constructor != null)
            return constructor.newInstance(args);
        return method.invoke(target, args);
    }

    /**
     * @return the class made by the constructor or returned by the method; null for a void
     *         method.
     */
    public Class getReturnType() {
        if (constructor != null)
            return constructor.getDeclaringClass();
        Class type = method.getReturnType();
        return type == Void.TYPE ? null : type;
    }
}
