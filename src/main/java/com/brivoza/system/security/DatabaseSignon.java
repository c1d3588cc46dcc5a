/*
 * Carries the credentials for one database sign-on: either a user and password or a security
 * token, each set by its own constructor, with the unused fields left null.
 */
package com.brivoza.system.security;

public class DatabaseSignon {

    // Note: Could contain null or blank!!!
    private String user = null;
    private String password = null;

    private SecurityToken token = null;

    public DatabaseSignon(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public DatabaseSignon(SecurityToken token) {
        this.token = token;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUser() {
        return this.user;
    }

    public SecurityToken getToken() {
        return this.token;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(20);
        sb.append('(');
        sb.append(this.user);
        sb.append(',');
        // The password is never appended, so printing this object shows only the user, e.g.
        // (admin,*********).
        sb.append("*********");
        sb.append(')');

        return sb.toString();
    }
}
