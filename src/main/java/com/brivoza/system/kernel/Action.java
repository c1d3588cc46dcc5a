package com.brivoza.system.kernel;

import java.util.List;

/**
 * An action a business function asks its caller to perform, as returned with the call's reply:
 * the action's ID, the request it belongs to and its parameters.
 */
public class Action {

    /**
     * The params list is stored as passed, so later changes by the caller show through getParams.
     * requestID is boxed and may be null.
     */
    private final int actionID;
    private final Long requestID;
    private final List params;

    public Action(int actionID, Long requestID, List params) {
        this.actionID = actionID;
        this.requestID = requestID;
        this.params = params;
    }

    public int getActionID() {
        return this.actionID;
    }

    public Long getRequestID() {
        return this.requestID;
    }

    public List getParams() {
        return this.params;
    }
}
