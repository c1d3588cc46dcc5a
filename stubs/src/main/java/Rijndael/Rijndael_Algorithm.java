package Rijndael;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STUB for the Rijndael (AES) reference implementation that SimpleRijndael uses; no registry
 * serves it. It has only the members SimpleRijndael calls, and hands the work on to the JDK's
 * AES ("AES/ECB/NoPadding"), which is the same cipher for 16-byte blocks.
 */
public final class Rijndael_Algorithm {

    private static final int BLOCK_SIZE = 16;

    private Rijndael_Algorithm() {
    }

    /**
     * @param k the key: 16, 24 or 32 bytes
     * @return the key to pass to blockEncrypt and blockDecrypt
     * @throws InvalidKeyException if the key has another length
     */
    public static Object makeKey(byte[] k) throws InvalidKeyException {
        if (k == null || (k.length != 16 && k.length != 24 && k.length != 32)) {
            throw new InvalidKeyException("Incorrect key length");
        }
        return new SecretKeySpec(k, "AES");
    }

    /**
     * @return the block size in bytes
     */
    public static int blockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Encrypts the block of 16 bytes at inOffset.
     */
    public static byte[] blockEncrypt(byte[] in, int inOffset, Object sessionKey) {
        return crypt(Cipher.ENCRYPT_MODE, in, inOffset, sessionKey);
    }

    /**
     * Decrypts the block of 16 bytes at inOffset.
     */
    public static byte[] blockDecrypt(byte[] in, int inOffset, Object sessionKey) {
        return crypt(Cipher.DECRYPT_MODE, in, inOffset, sessionKey);
    }

    private static byte[] crypt(int mode, byte[] in, int inOffset, Object sessionKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, (SecretKeySpec) sessionKey);
            return cipher.doFinal(in, inOffset, BLOCK_SIZE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
