/*
 * Computes hex digests and runs the AES/CBC modes used with the cloud. Every cipher method goes
 * through crypt, which builds a new Cipher on each call and turns any failure, or a null key, IV
 * or data, into null. aeskeyDecrypt turns a cloud key text into a 16-byte key, which aesNoPadding
 * uses with the fixed request IV to encrypt request bodies.
 */
package cn.com.fennetec.smartplus.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and the AES forms used with the cloud. Failures give null.
 */
public class BLEncryptUtils {

    /**
     * The IV of the request bodies encrypted with a per-request key (aesNoPadding). Placeholder:
     * the real value is not part of this project.
     */
    private static final byte[] REQUEST_IV = new byte[16];

    public static String MD5String(String str) {
        return digestHex("MD5", str);
    }

    public static String SHA1(String str) {
        return digestHex("SHA-1", str);
    }

    private static String digestHex(String algorithm, String str) {
        if (str == null) {
            return null;
        }
        // The text is hashed as UTF-8 bytes, so non-ASCII input hashes the same way on every
        // platform; the hex text comes from BLCommonUtils.bytesToHexString.
        return BLCommonUtils.bytesToHexString(digest(algorithm, str.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-1, so this is reached only for an
            // unsupported algorithm name; it is thrown unchecked instead of being hidden as null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The AES key for a key text handed out by the cloud (with its fixed prefix): the MD5 digest of
     * the text.
     */
    public static byte[] aeskeyDecrypt(String keyText) {
        if (keyText == null) {
            return null;
        }
        // An MD5 digest is 16 bytes long, exactly the length of an AES-128 key.
        return digest("MD5", keyText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A request body encrypted with the per-request key: the UTF-8 text, filled with zero bytes up to
     * whole AES blocks, AES/CBC without padding.
     */
    public static byte[] aesNoPadding(byte[] key, String data) {
        if (key == null || data == null) {
            return null;
        }
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        // Rounds up to whole 16-byte blocks, so 20 bytes give 32 and 16 stay 16. An empty text
        // still gets one block of zero bytes, and the receiver has to strip the trailing zero
        // bytes itself.
        int len = (plain.length + 15) / 16 * 16;
        byte[] filled = new byte[len == 0 ? 16 : len];
        System.arraycopy(plain, 0, filled, 0, plain.length);
        return crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, REQUEST_IV, filled);
    }

    /**
     * The same with the key given as hex text.
     */
    public static byte[] aesNoPadding(String key, String data) {
        return aesNoPadding(BLCommonUtils.parseStringToByte(key), data);
    }

    /**
     * The arguments come in the order iv, key, data here, while the PKCS7 methods take key, iv,
     * data.
     */
    public static byte[] aesPKCS5PaddingEncrypt(byte[] iv, byte[] key, byte[] data) {
        return crypt("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] aesPKCS5PaddingDevrypt(byte[] iv, byte[] key, byte[] data) {
        return crypt("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, iv, data);
    }

    /**
     * Decrypts AES/CBC with PKCS#7 padding (the same as Java's PKCS5Padding for AES) into UTF-8 text.
     */
    public static String aesPKCS7PaddingDecrypt(byte[] key, byte[] iv, byte[] data) {
        byte[] plain = aesPKCS7PaddingDecryptByte(key, iv, data);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    public static byte[] aesPKCS7PaddingDecryptByte(byte[] key, byte[] iv, byte[] data) {
        return crypt("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, iv, data);
    }

    public static byte[] aesPKCS7PaddingDecryptToByte(byte[] key, byte[] iv, byte[] data) {
        return aesPKCS7PaddingDecryptByte(key, iv, data);
    }

    private static byte[] crypt(String transformation, int mode, byte[] key, byte[] iv, byte[] data) {
        if (key == null || iv == null || data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
