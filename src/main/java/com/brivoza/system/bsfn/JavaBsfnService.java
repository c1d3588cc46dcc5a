/*
 * Dispatches business function calls to Java classes named in the JAVA BSFN configuration section.
 * doesObjectExist and execute both resolve the class through implementation, so a function counts
 * as present exactly when execute could find a class to run. execute then builds a fresh instance
 * for each call and hands it the request.
 */
package com.brivoza.system.bsfn;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.system.kernel.CallObjectException;
import com.brivoza.system.kernel.CallObjectRequest;
import com.brivoza.system.kernel.CallObjectResponse;
import com.brivoza.system.kernel.ICallObjectService;
import com.brivoza.system.lib.JdeProperty;

/**
 * Runs business functions implemented in Java. The [JAVA BSFN] section of the configuration
 * names the implementing class of each such function ("B0000001=com.example.B0000001"), a class
 * that implements ICallObjectService and has a public no-argument constructor.
 */
public class JavaBsfnService implements ICallObjectService {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(JavaBsfnService.class);

    static final String JAVA_BSFN = "JAVA BSFN";

    /**
     * The one shared instance; it keeps no per-call state, so every caller can use it.
     */
    private static final JavaBsfnService sInstance = new JavaBsfnService();

    private JavaBsfnService() {
    }

    public static JavaBsfnService getInstance() {
        return sInstance;
    }

    /**
     * @return true when a Java implementation of the function is configured and can be loaded
     */
    public boolean doesObjectExist(String moduleName, String functionName, SpecMap specMap, IUserSession userSession) {
        // The module, spec map and session are ignored; only the configuration entry and whether
        // its class loads decide.
        return implementation(functionName) != null;
    }

    public CallObjectResponse execute(CallObjectRequest request) throws CallObjectException {
        Class implementation = implementation(request.getFunctionName());
        if (implementation == null) {
            throw new CallObjectException("No Java implementation of business function " + request.getFunctionName());
        }
        ICallObjectService function;
        try {
            // A new object for every call, so implementations share no instance state between
            // calls; a missing no-argument constructor or a constructor that throws is reported
            // with the class name.
            function = (ICallObjectService) implementation.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CallObjectException(e, "Unable to create the Java business function " + implementation.getName());
        }
        // The implementation's response and its CallObjectException reach the caller unchanged.
        return function.execute(request);
    }

    private Class implementation(String functionName) {
        // The null default makes a function with no entry come back as null.
        String className = JdeProperty.getProperty(JAVA_BSFN, functionName, null);
        if (className == null) {
            return null;
        }
        try {
            Class implementation = Class.forName(className);
            // A class that loads but does not implement ICallObjectService is treated as not
            // configured, without a log, so execute reports that there is no Java implementation.
            return ICallObjectService.class.isAssignableFrom(implementation) ? implementation : null;
        } catch (ClassNotFoundException e) {
            // A configured class that cannot be found is logged and then treated like a missing
            // entry.
            sE1Logger.warn(LogUtils.SYS_JDBJ, "Java business function class not found: " + className, null, null, e);
            return null;
        }
    }
}
