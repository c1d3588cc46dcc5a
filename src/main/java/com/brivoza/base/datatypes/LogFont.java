package com.brivoza.base.datatypes;

import java.io.Serializable;

/** LogFont holds font information: face name, size, style flags,
  * character set and foreground color.
  */

public class LogFont implements Serializable, Cloneable {

  /**
   * Shared mutable instance; fields set on it change the default for every caller that reads it.
   */
  public static LogFont DEFAULT_FONT;

  static{
    // Colors stay -1 here, so the default font carries no explicit color.
    DEFAULT_FONT = new LogFont();
    DEFAULT_FONT.lfFaceName = "Helvetica";
    DEFAULT_FONT.lfHeight = 10;
    DEFAULT_FONT.lfWeight = 400;
  }
  
  /// Height of Font
  public int lfHeight;

  /// Width of Font
  public int lfWidth;

  /// Bold? if >= 700 then Yes
  public int lfWeight;

  /// 1 = true, 0 = false
  public byte lfItalic;

  /// 1 = true, 0 = false
  public byte lfUnderline;

  /// 1 = true, 0 = false
  public byte lfStrikeOut;

  /// Character Set
  public byte lfCharSet;

  /// Font Name
  public String lfFaceName;

  /** Foreground Color RED 
    * -1 if default color
    *
    */
  public int rColor = -1;

  /** Foreground Color GREEN 
    * -1 if default color
    *
    */
  public int gColor = -1;

  /** Foreground Color BLUE 
    * -1 if default color
    *
    */
  public int bColor = -1;

  public boolean isBold(){
    // Weight 700 or more counts as bold, so the default of 400 is not bold.
    return lfWeight >= 700;
  }

  public boolean isItalic(){
    // Only the value 1 counts as set; any other nonzero byte reads as false.
    if (lfItalic == 1){
      return true;
    }
    return false;
  }

  public boolean isStrikeOut(){
    if (lfStrikeOut == 1){
      return true;
    }
    return false;
  }

  public boolean isUnderline(){
    if (lfUnderline == 1){
      return true;
    }
    return false;
  }

  public boolean isResetFont(){
    // A face name of "Default" marks a reset request rather than a real font; a null name gives
    // false.
    return "Default".equals(this.lfFaceName);
  }

  public Object clone(){
    try{
      // Shallow copy: the face name reference is shared, which is fine since String is immutable.
      return super.clone();
    }catch(CloneNotSupportedException cnse){

    }catch(Throwable t){

    }
    // Reached only when cloning fails; callers get null instead of an exception.
    return null;
  }

  public String toString(){
    String s = "_";
    StringBuffer b = new StringBuffer(50);
    b.append("LF:");
    b.append(lfFaceName);b.append(s);
    b.append(lfHeight);b.append(s);
    b.append(lfWidth);b.append(s);
    b.append(lfWeight);b.append(s);
    b.append(lfItalic);b.append(s);
    b.append(lfUnderline);b.append(s);
    b.append(lfStrikeOut);b.append(s);
    b.append(lfCharSet);b.append(s);
    b.append(rColor);b.append(s);
    b.append(gColor);b.append(s);
    b.append(bColor);
    return b.toString();
  }

}
