package com.brivoza.database.services.role;

/**
 * One role relationship of a user: the role and the role reserved for future use.
 */
public class RoleInformation {

    private String mRole;
    private String mFurole1;

    /**
     * Values are kept as read, untrimmed, unlike the path code entries.
     */
    RoleInformation(String role, String furole1) {
        mRole = role;
        mFurole1 = furole1;
    }

    public String getRole() {
        return mRole;
    }

    public String getFurole1() {
        return mFurole1;
    }
}
