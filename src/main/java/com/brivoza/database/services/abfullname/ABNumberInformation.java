package com.brivoza.database.services.abfullname;

/**
 * The address book number of a user.
 */
public class ABNumberInformation {

    private Object mAddressNumber;

    /**
     * Only this package creates instances; the number may be null.
     */
    ABNumberInformation(Object addressNumber) {
        mAddressNumber = addressNumber;
    }

    public Object getAddressNumber() {
        return mAddressNumber;
    }
}
