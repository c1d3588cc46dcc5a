package com.brivoza.mgmt.targets.owl.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs WLST commands in the child JVM that the OWL targets start with weblogic.jar and the agent
 * jar on the class path. Each argument is a script of WLST lines (connect, start, shutdown, ...);
 * the scripts run in order through WebLogic's embedded WLST interpreter, which prints to stdout.
 * The exit code is 0 when every script ran, 1 when one failed.
 */
public class OWLEmbWlst {

    public static void main(String[] args) {
        try {
            // The interpreter is looked up by name, so this class compiles without weblogic.jar
            // and needs it only on the run-time class path.
            Class interpreterClass = Class.forName("weblogic.management.scripting.utils.WLSTInterpreter");
            Object interpreter = interpreterClass.getConstructor(new Class[0]).newInstance(new Object[0]);
            Method exec = interpreterClass.getMethod("exec", new Class[] { String.class });
            for (int i = 0; i < args.length; i++) {
                exec.invoke(interpreter, new Object[] { args[i] });
            }
        } catch (Throwable t) {
            // Method.invoke wraps an exception thrown by a script in InvocationTargetException, so
            // it is unwrapped to print the WLST error itself.
            Throwable cause = (t instanceof InvocationTargetException) ? t.getCause() : t;
            cause.printStackTrace();
            System.exit(1);
        }
        // The exit is explicit on both paths, so the child JVM ends even if the interpreter leaves
        // threads running.
        System.exit(0);
    }
}
