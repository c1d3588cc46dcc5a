package com.brivoza.mgmt.targets.entserver.utils.iseries;

/**
 * Runs a command as a child process and keeps its results until cleanUp.
 */
public interface IspawnChildProcess {

    void setCommandString(String s) throws Exception;

    void spawnChildProcess() throws Exception;

    /**
     * After this call the results of spawnChildProcess are no longer kept.
     */
    void cleanUp();
}
