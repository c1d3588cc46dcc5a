/*
 * Declares what a reader of JDENet data must offer: raw and full-length byte reads, fixed-width
 * integers, fixed-length Unicode strings and math numeric, date and time values. It also declares
 * mark and reset, so a caller can read ahead and return to a marked point.
 */
package com.brivoza.system.lib;

import com.brivoza.base.datatypes.JDECalendar;

import java.io.IOException;
import java.util.Date;

/**
 * Reads the JDENet wire types (byte order and encoding set by the implementation) from a stream.
 */
public interface JdeInputStream
{
  public int read(byte[] b, int off, int len) throws IOException;

  public void readFully(byte[] b, int off, int len) throws IOException;

  public byte readByte() throws IOException;

  public short readShort() throws IOException;

  public int readUnsignedShort() throws IOException;

  public int readInt() throws IOException;

  public String readUnicodeString(int numChars) throws IOException;

  public MathNumeric readMathNumeric() throws IOException;

  public Date readDate() throws IOException;

  public JDECalendar readUTime() throws IOException;

  public void mark(int readlimit);

  public void reset() throws IOException;
}
