package com.brivoza.base;

import java.io.Serializable;

/**
 * Color definition with red, green and blue components and an optional name.
 */
public class Color implements Serializable {
  private int mRedColor;
  private int mGreenColor;
  private int mBlueColor;
  private String mColorName = null;
  /**
   * Each component is one byte written in hex; white is 255,255,255.
   */
  public static final Color white = new Color(0xFF, 0xFF, 0xFF, "WHITE");
  /**
   * Colors built without a name return null from getColorName. Silver has the same components as
   * lightGray, but only silver carries a name.
   */
  public static final Color lightGray = new Color(0xC0, 0xC0, 0xC0);
  public static final Color gray = new Color(0x80, 0x80, 0x80, "GRAY");
  public static final Color darkGray = new Color(0x40, 0x40, 0x40);
  public static final Color black = new Color(0, 0, 0, "BLACK");
  public static final Color red = new Color(0xFF, 0, 0, "RED");
  public static final Color pink = new Color(0xFF, 0xAF, 0xAF);
  public static final Color orange = new Color(0xFF, 0xC8, 0);
  public static final Color yellow = new Color(0xFF, 0xFF, 0, "YELLOW");
  public static final Color lime = new Color(0, 0xFF, 0, "LIME");
  public static final Color magenta = new Color(0xFF, 0, 0xFF, "MAGENTA");
  public static final Color cyan = new Color(0, 0xFF, 0xFF, "CYAN");
  public static final Color blue = new Color(0, 0, 0xFF, "BLUE");
  public static final Color navy = new Color(0x23, 0x23, 0x8E, "NAVY");
  public static final Color maroon = new Color(0x6F, 0x42, 0x42, "MAROON");
  public static final Color purple = new Color(0x8E, 0x23, 0x6B, "PURPLE");
  public static final Color green = new Color(0x00, 0x80, 0x00, "GREEN");
  public static final Color teal = new Color(0x4A, 0x76, 0x6E, "TEAL");
  public static final Color olive = new Color(0x8E, 0x6B, 0x23, "OLIVE");
  public static final Color silver = new Color(0xC0, 0xC0, 0xC0, "SILVER");

  /**
   * Constructs a <code>Color</code> object.  The red, green and blue are
   * integers ranging from 0 to 255.
   *
   * @param red Color component for red.
   * @param green Color component for green.
   * @param blue Color component for blue.
   */
  public Color(int red, int green, int blue) {
    mRedColor = red;
    mGreenColor = green;
    mBlueColor = blue;
  }

  /**
   * Constructs a <code>Color</code> object.  The red, green and blue are
   * integers ranging from 0 to 255.
   *
   * @param red Color component for red.
   * @param green Color component for green.
   * @param blue Color component for blue.
   * @param colorName String name color component for this color.
   */
  public Color(int red, int green, int blue, String colorName) {
    mRedColor = red;
    mGreenColor = green;
    mBlueColor = blue;
    mColorName = colorName;
  }

  /**
   * returns the Red color component.
   */
  public int getRed() {
    return mRedColor;
  }

  /**
   * returns the Green color component.
   */
  public int getGreen() {
    return mGreenColor;
  }

  /**
   * returns the Blue color component.
   */
  public int getBlue() {
    return mBlueColor;
  }

  /**
   * returns the Color Name, if this color does not represent a color name, then
   * this member variable is null.
   */
  public String getColorName() {
    return mColorName;
  }

  /**
   * Only the components are written, joined by underscores, for example red gives "255_0_0". The
   * name is left out, so silver and lightGray give the same string.
   */
  public String toString() {
    StringBuffer temp = new StringBuffer();
    temp.append(mRedColor);
    temp.append("_");
    temp.append(mGreenColor);
    temp.append("_");
    temp.append(mBlueColor);
    return temp.toString();
  }
}
