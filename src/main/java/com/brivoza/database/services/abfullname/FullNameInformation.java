package com.brivoza.database.services.abfullname;

/**
 * The full name of a user, as kept for the user's address book number.
 */
public class FullNameInformation {

    private String mFullName;

    /**
     * Only this package creates instances; the name arrives trimmed, or null.
     */
    FullNameInformation(String fullName) {
        mFullName = fullName;
    }

    public String getFullName() {
        return mFullName;
    }
}
