package com.brivoza.system.kernel;

/**
 * What a call object service returns for a business function call: the actions and the
 * application errors the function produced.
 */
public class CallObjectResponse {

    private final CallObjectActionList actionList;
    private final CallObjectErrorList errorList;

    /**
     * Both lists are stored as passed, without checks or copies, so the getters hand back the same
     * objects.
     */
    public CallObjectResponse(CallObjectActionList actionList, CallObjectErrorList errorList) {
        this.actionList = actionList;
        this.errorList = errorList;
    }

    public CallObjectActionList getActionList() {
        return this.actionList;
    }

    public CallObjectErrorList getErrorList() {
        return this.errorList;
    }
}
