package com.galtavo.application.license;

import java.time.LocalDate;

/**
 * The licence of one application as stored in the embedded database and sent to the licence
 * service: application code, name and version, the key and its expiry date.
 */
public class CatApplicationLicense {

    private String applicationCode;
    private String applicationName;
    private String version;
    /**
     * Starts blank, never null, so a licence that was never validated reads as "no key".
     */
    private String key = "";
    /**
     * Null when no expiry is known; ToolKitLicenseDatabase stores that as a NULL date and reads it
     * back unset.
     */
    private LocalDate expire;

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    /**
     * A null key is stored as blank.
     */
    public void setKey(String key) {
        this.key = key != null ? key : "";
    }

    public LocalDate getExpire() {
        return expire;
    }

    public void setExpire(LocalDate expire) {
        this.expire = expire;
    }

    /**
     * The value sent in the app-key header: the key as entered, trimmed.
     */
    public String getSendCode() {
        // Cannot throw on a null key, since setKey and the initializer keep key non-null;
        // surrounding spaces are dropped, inner ones kept.
        return key.trim();
    }
}
