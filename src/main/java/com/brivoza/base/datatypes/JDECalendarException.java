package com.brivoza.base.datatypes;

/** JDECalendarException signals a date, time or offset
  * that cannot be made into a JDECalendar.
  */
public class JDECalendarException extends java.lang.Exception {

  public JDECalendarException(String message) {
    super(message);
  }
}
