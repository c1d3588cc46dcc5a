package com.brivoza.system.kernel;

/**
 * A Java class that stands in for a business function. CallObject.registerPlugIn names the class
 * for a function; CallObject then creates it (public no-argument constructor), initializes it with
 * the call and its data structure and executes it instead of calling the enterprise server.
 */
public interface BSFNPlugIn {

    public void initialize(CallObject callObject, DSInterface dataStructure) throws CallObjectException;

    /**
     * @return the application errors of the call; null for none
     */
    public CallObjectErrorList execute() throws CallObjectException;
}
