package com.brivoza.base.util;

public class Base64Decoder
{
  static byte[] codes = new byte[256];

  public static byte[] decode(char[] data)
    throws Exception
  {
    // Every 4 encoded characters yield 3 bytes, e.g. 8 characters give 6 bytes; the length is
    // rounded up to a whole group of 4 first.
    int tempLen = data.length;
    for (int ix = 0; ix < data.length; ix++) {
      if (codes[(data[ix] & 0xFF)] < 0 && data[ix] != '=') {
        tempLen--;
      }
    }
    int end = data.length;
    while (end > 0 && codes[(data[end - 1] & 0xFF)] < 0 && data[end - 1] != '=') {
      end--;
    }
    int len = (tempLen + 3) / 4 * 3;
    if (end > 0) {
      if (data[(end - 1)] == '=') {
        len--;
      }
    }
    // Only this check is guarded by length, so a one-character input throws
    // ArrayIndexOutOfBoundsException here.
    if (end > 0) {
      if (data[(end - 2)] == '=') {
        len--;
      }
    }
    byte[] result = new byte[len];
    int bits = 0;
    int buffered = 0;
    int index = 0;
    for (int i = 0; i < data.length; i++) {
      byte code = codes[(data[i] & 0xFF)];
      // Characters outside the alphabet, including '=' and whitespace, are skipped, so they take
      // no part in the output.
      if (code >= 0) {
        buffered <<= 6;
        bits += 6;
        buffered |= code;
        if (bits >= 8) {
          bits -= 8;
          result[(index++)] = ((byte)(buffered >> bits & 0xFF));
        }
      }
    }

    // Fires when the decoded byte count differs from the padding-based length predicted.
    if (index != result.length) {
      throw new Exception("Base64Decoder: miscalculated data length!\n" + new String(data));
    }
    return result;
  }

  public static String decode(String data)
    throws Exception
  {
    char[] ch = data.toCharArray();
    byte[] result = decode(ch);
    ch = null;
    // ISO-8859-1 maps each byte to one char, so any byte sequence survives the conversion.
    return new String(result, "iso-8859-1");
  }
  // Maps each Base64 alphabet character to its 6-bit value; all others to -1.
  static {
    for (int i = 0; i < 256; i++) codes[i] = -1;
    for (int i = 65; i <= 90; i++) codes[i] = (byte)(i - 65);
    for (int i = 97; i <= 122; i++) codes[i] = (byte)(26 + i - 97);
    for (int i = 48; i <= 57; i++) codes[i] = (byte)(52 + i - 48);
    codes[43] = 62;
    codes[47] = 63;
  }
}
