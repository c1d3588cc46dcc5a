/*
 * A serializable holder for five identifiers (application, form, version, mode and an array of
 * sub-form IDs), each starting null and read back unchanged through its getter; getter and setter
 * names differ from the field names, such as getVersion reading versionID and setSubFormID writing
 * subFormIDArray.
 */
package com.brivoza.base.util;

import java.io.Serializable;

public class ObjectID implements Serializable {

    private String appID = null;

    private String formID = null;

    private String versionID = null;

    private String modeID = null;

    private String[] subFormIDArray = null;

    public String getApplicationID() {
        return appID;
    }

    public String getFormID() {
        return formID;
    }

    public String getVersion() {
        return versionID;
    }

    public String getMode() {
        return modeID;
    }

    public String[] getSubFormIDArray() {
        return subFormIDArray;
    }

    public void setSubFormID(String[] subFormID) {
        subFormIDArray = subFormID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public void setVersionID(String versionID) {
        this.versionID = versionID;
    }

    public void setModeID(String modeID) {
        this.modeID = modeID;
    }

}
