package com.brivoza.system.lib;

import com.brivoza.base.datatypes.JDECalendar;

import java.io.IOException;
import java.util.Date;

/**
 * Writes the JDENet wire types (byte order and encoding set by the implementation) to a stream.
 */
public interface JdeOutputStream
{
  public void write(byte[] b) throws IOException;

  public void write(byte[] b, int off, int len) throws IOException;

  public void writeByte(int value) throws IOException;

  public void writeShort(int value) throws IOException;

  public void writeInt(int value) throws IOException;

  /**
   * max bounds the field written for str.
   */
  public void writeUnicodeStringPad(String str, int max) throws IOException;

  public void writeMathNumeric(MathNumeric value) throws IOException;

  public void writeDate(Date value) throws IOException;

  public void writeUTime(JDECalendar value) throws IOException;

  /**
   * Call after the last write so buffered bytes reach the underlying stream.
   */
  public void flush() throws IOException;
}
