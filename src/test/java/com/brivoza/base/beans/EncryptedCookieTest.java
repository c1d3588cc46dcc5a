/*
 * Checks that EncryptedCookie uses the cookie_pass_key system property as its key when it is set,
 * and otherwise the fixed key "EncryptedCookie", by comparing against SimpleRijndael.jdeEncrypt
 * output.
 */
package com.brivoza.base.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.base.util.SimpleRijndael;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

class EncryptedCookieTest {

    @Test
    void theDefaultPassKeyIsTheSettingAndWhileUnsetTheKeyCookiesHadBefore() {
        EncryptedCookie before = new EncryptedCookie(new Cookie("session", SimpleRijndael.jdeEncrypt("EncryptedCookie", "ANNA")));
        before.decrypt();
        assertEquals("ANNA", before.getValue());

        System.setProperty("cookie_pass_key", "site key");
        try {
            EncryptedCookie cookie = new EncryptedCookie(new Cookie("session", "ANNA"));
            cookie.encrypt();
            assertEquals(SimpleRijndael.jdeEncrypt("site key", "ANNA"), cookie.getValue());
        } finally {
            // Clearing the property restores the unset default for any later test in the same JVM.
            System.clearProperty("cookie_pass_key");
        }
    }
}
