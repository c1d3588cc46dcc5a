package com.brivoza.system.kernel;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions a business function call returned, in the order the server sent them.
 */
public class CallObjectActionList {

    private final List actions = new ArrayList();

    public CallObjectActionList() {
    }

    protected void addItem(Action action) {
        this.actions.add(action);
    }

    public int length() {
        return this.actions.size();
    }

    /**
     * Returns the list itself, not a copy, so changes made through it show in length().
     */
    public List getActions() {
        return this.actions;
    }
}
