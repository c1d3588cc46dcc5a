package com.galtavo.application.license.key;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The licence service's answer to a key request: {"keyDate":"yyyy-MM-dd","message":"..."}. A
 * refused key comes back without a key date. Fields the service adds are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyResponseObject {

    /**
     * Kept as text; callers parse the yyyy-MM-dd form themselves and must treat null as a refused
     * key.
     */
    private String keyDate;
    private String message;

    public String getKeyDate() {
        return keyDate;
    }

    public void setKeyDate(String keyDate) {
        this.keyDate = keyDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
