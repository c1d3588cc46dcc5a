package com.brivoza.system.security;

/**
 * The token the security server hands out at sign-on. It stands for the user's credentials in
 * later requests to the enterprise server and the database layer.
 */
public class SecurityToken {

    private final String token;

    public SecurityToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // The raw token text, so printing or logging this object writes the token itself.
        return this.token;
    }
}
