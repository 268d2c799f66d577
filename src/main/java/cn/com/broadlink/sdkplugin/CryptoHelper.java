/*
 * Static hashing, AES and hex helpers that log failures under one fixed tag. md5Hex and toHex
 * produce lowercase hex digests, and shuffleMd5Bytes reorders an MD5 digest into a 16-byte value,
 * the size of an AES-128 key. The AES helpers run CBC encryption with zero padding and decryption
 * with PKCS7 padding, and they return null instead of throwing when anything fails.
 */
package cn.com.broadlink.sdkplugin;

import android.util.Log;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoHelper {
  private static String toHex(byte[] buf) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < buf.length; i++) {
      // Masking with 0xFF maps a negative byte into 0..255, e.g. (byte)-1 becomes "ff" rather than
      // "ffffffff". Single-digit values get a leading 0, so every byte yields exactly two
      // characters.
      String last2Str = Integer.toHexString(buf[i] & 0xFF);
      if (last2Str.length() < 2) {
        result.append(0);
      }
      result.append(last2Str);
    }
    return result.toString().toLowerCase();
  }

  private static String md5Hex(String src) {
    // getBytes uses the platform default charset, so the hash of non-ASCII text depends on that
    // charset.
    return md5Hex(src.getBytes());
  }

  static String md5Hex(byte[] src) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(src);
      return toHex(md.digest());
    } catch (Exception e) {
      CryptoHelper.logException(e);
    }
    // Reached only when the digest fails, so callers get an empty string instead of an exception.
    return "";
  }

  private static byte[] md5Bytes(byte[] src) {
    byte[] res = null;
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(src);
      res = md.digest();
    } catch (Exception e) {
      CryptoHelper.logException(e);
    }
    // Stays null if MD5 is unavailable.
    return res;
  }

  @SuppressWarnings("unused")
  private static String sha1Hex(String string) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(string.getBytes());
      return toHex(md.digest());
    } catch (Exception e) {
      return "";
    }
  }

  /* MD5 of the string, with its 16 bytes reordered by a fixed table. */
  private static byte[] shuffleMd5Bytes(String src) {
    byte[] res = new byte[16];
    int[] table = {7, 12, 3, 0, 11, 15, 2, 4, 5, 9, 14, 1, 13, 10, 8, 6};
    byte[] magic = md5Bytes(src.getBytes());
    // Output byte i is the digest byte at position table[i]. The table holds each index 0..15
    // exactly once, so every digest byte appears exactly once.
    for (int i = 0; i < 16; i++) {
      res[i] = magic[table[i]];
    }
    return res;
  }

  private static byte[] aesEncryptDefault(byte[] src, String key) {
    byte[] iv = {(byte)0xea, (byte)0xaa, (byte)0xaa, 0x3a, (byte)0xbb, 0x58, 0x62, (byte)0xa2, 0x19, 0x18, (byte)0xb5, 0x77, 0x1d, 0x16, 0x15, (byte)0xaa};
    // Uses a fixed 16-byte IV, exactly one AES block.
    return aesEncryptZeroPadding(iv, src, key);
  }

  /**
   * The bytes of the string key are the data being encrypted, and src is the AES key. src must be
   * 16, 24 or 32 bytes, otherwise init throws and null is returned.
   */
  private static byte[] aesEncryptZeroPadding(byte[] iv, byte[] src, String key) {
    byte[] data = null;
    try {
      byte[] content = key.getBytes();
      Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
      int blockSize = cipher.getBlockSize();
      int plaintextLength = content.length;
      // Rounds the length up to a whole block, e.g. 20 bytes with a 16-byte block becomes 32. The
      // extra bytes stay zero from the new array.
      if (plaintextLength % blockSize != 0) {
        plaintextLength += blockSize - (plaintextLength % blockSize);
      }
      byte[] plaintext = new byte[plaintextLength];
      System.arraycopy(content, 0, plaintext, 0, content.length);
      SecretKeySpec keyspec = new SecretKeySpec(src, "AES");
      IvParameterSpec ivspec = new IvParameterSpec(iv);
      cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
      data = cipher.doFinal(plaintext);
    } catch (Exception e) {
        e.printStackTrace();
    }
    return data;
  }

  private static byte[] aesDecryptPkcs7(byte[] src, byte[] iv, byte[] data) {
    byte[] decryptedData = null;
    try {
      // Null input skips the cipher and returns null.
      if (data != null) {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keyspec = new SecretKeySpec(src, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        decryptedData = cipher.doFinal(data);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return decryptedData;
  }

  private static byte[] hexToBytes(String string) {
    byte[] bytes;
    // Each pair of hex characters makes one byte, and an odd trailing character is ignored, e.g.
    // "0a1" gives the single byte 0x0a. A non-hex pair throws NumberFormatException.
    bytes = new byte[string.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int index = i * 2;
      int val = Integer.parseInt(string.substring(index, index + 2), 16);
      // The cast wraps values 128..255 to negative bytes.
      bytes[i] = (byte) val;
    }
    return bytes;
  }

  protected static void logException(Exception e) {
    Log.e("IOT_LET_SDK_LOG", "Exception: " + e.toString(), e);
  }

  @SuppressWarnings("unused")
  private static void logVerbose(String string) {
    Log.v("IOT_LET_SDK_LOG", string);
  }

  @SuppressWarnings("unused")
  private static void logDebug(String string) {
    Log.d("IOT_LET_SDK_LOG", string);
  }

  @SuppressWarnings("unused")
  private static void logError(String string) {
    Log.e("IOT_LET_SDK_LOG", string);
  }

  @SuppressWarnings("unused")
  private static boolean regexMatches(String pattern, String string) {
    Pattern regular = Pattern.compile(pattern);
    Matcher matcher = regular.matcher(string);
    return matcher.matches();
  }
}
