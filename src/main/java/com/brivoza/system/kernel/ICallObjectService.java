package com.brivoza.system.kernel;

/**
 * Runs business functions in this JVM (Java business functions, event rules) for CallObject.
 */
public interface ICallObjectService {

    /**
     * Runs one request and returns its response; failures surface as CallObjectException.
     */
    public CallObjectResponse execute(CallObjectRequest request) throws CallObjectException;
}
