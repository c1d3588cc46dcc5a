/*
 * Carries one business function call to a call object service as a set of final fields. The
 * constructor fixes every value and each getter returns its field as given, with no checks or
 * defaults, so a null argument comes back as null.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.spec.SpecMap;

/**
 * A business function call handed to a call object service: the function, its data structure
 * and the user, transactions, specs and audit information it runs with.
 */
public class CallObjectRequest {

    private final String moduleName;
    private final String functionName;
    /**
     * The caller's data structure object itself is kept, not a copy, so anything written into it
     * later is seen through this getter.
     */
    private final DSInterface dataStructure;
    private final UserEnv userEnv;
    /**
     * The two transaction contexts are held side by side; neither is checked against the other or
     * against userEnv.
     */
    private final RemoteTranContext tranContext;
    private final RemoteTranContext autoTranContext;
    private final SpecMap specMap;
    private final AuditInfo auditInfo;
    private final int runScopeID;

    public CallObjectRequest(String moduleName, String functionName, DSInterface dataStructure, UserEnv userEnv,
            RemoteTranContext tranContext, RemoteTranContext autoTranContext, SpecMap specMap, AuditInfo auditInfo,
            int runScopeID) {
        this.moduleName = moduleName;
        this.functionName = functionName;
        this.dataStructure = dataStructure;
        this.userEnv = userEnv;
        this.tranContext = tranContext;
        this.autoTranContext = autoTranContext;
        this.specMap = specMap;
        this.auditInfo = auditInfo;
        this.runScopeID = runScopeID;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public DSInterface getDataStructure() {
        return this.dataStructure;
    }

    public UserEnv getUserEnv() {
        return this.userEnv;
    }

    public RemoteTranContext getTranContext() {
        return this.tranContext;
    }

    public RemoteTranContext getAutoTranContext() {
        return this.autoTranContext;
    }

    public SpecMap getSpecMap() {
        return this.specMap;
    }

    public AuditInfo getAuditInfo() {
        return this.auditInfo;
    }

    public int getRunScopeID() {
        return this.runScopeID;
    }
}
