package com.brivoza.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SimpleRijndaelTest {

    @Test
    void textEncryptedWithAKeyComesBackOnlyWithThatKey() {
        String plain = "password for E1 1";   // 17 bytes: two blocks
        String encrypted = SimpleRijndael.jdeEncrypt("secret", plain);

        // a comma after each of the 32 signed byte values
        String[] bytes = encrypted.split(",");
        // 17 bytes round up to two 16-byte blocks, giving 32 values.
        assertEquals(32, bytes.length);
        for (String b : bytes) {
            // Each piece must parse as a signed byte in -128..127, otherwise NumberFormatException
            // fails the test.
            Byte.parseByte(b);
        }
        assertEquals(plain, SimpleRijndael.jdeDecrypt("secret", encrypted));
        // A wrong key gives different text, not an exception.
        assertNotEquals(plain, SimpleRijndael.jdeDecrypt("other", encrypted));

        // keys are cut or padded to 16 bytes, so only the first 16 characters count
        assertEquals(SimpleRijndael.jdeEncrypt("0123456789abcdefXYZ", plain), SimpleRijndael.jdeEncrypt("0123456789abcdef", plain));
        // text that is not a whole number of blocks cannot be decrypted
        assertEquals("", SimpleRijndael.jdeDecrypt("secret", "1,2,3"));
    }

    @Test
    void aCharacterAcrossTheBlockBoundaryComesBackWhole() {
        String plain = "Kennwort f\u00fcr J\u00fcrgen";   // the second \u00fc takes bytes 16 and 17 in UTF-8
        // Decryption must decode the joined blocks, not each block alone, or the split character
        // would come back broken.
        assertEquals(plain, SimpleRijndael.jdeDecrypt("secret", SimpleRijndael.jdeEncrypt("secret", plain)));
    }
}
