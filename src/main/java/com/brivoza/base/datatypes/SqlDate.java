/*
 * Wraps a millisecond timestamp as a calendar date whose equality, ordering and hash use only
 * year, month and day, so the time of day is ignored. Those fields come from a GregorianCalendar
 * that getCalendar builds on first use and caches in the calendar field. Every accessor reads
 * through that cache.
 */
package com.brivoza.base.datatypes;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class mimics java.sql.Date in that it offers
 * Date capabilities as compared to JDECalendar's full date and time information.
 */
public class SqlDate extends java.sql.Date implements Cloneable {

  static final long serialVersionUID = 123L;

  java.util.GregorianCalendar calendar;
  

  public SqlDate(int yr,int mo, int day){
    // Java needs the super call first, so the real instant is set afterwards; month 3 becomes
    // index 2 for GregorianCalendar.
    super(0L);

    // mo is 1-based, GregorianCalendar expects a 0-based month
    setTime(new java.util.GregorianCalendar(yr, mo - 1, day).getTime().getTime());

  }
  
  public SqlDate(long date){
    super(date);
  }
  
  public SqlDate(java.util.Date d){
    super(d.getTime());
  }

  public int getOfYear(){
    return getCalendar().get(Calendar.YEAR);
  }

  public int getOfMonth(){
    getCalendar();
    // Calendar.MONTH is 0-based, so incrementing it gives 1 to 12.
    int mo = calendar.get(Calendar.MONTH);
    mo++;
    return mo;
  }

  public int getOfDay(){
    return getCalendar().get(Calendar.DATE);
  }

  public java.util.Calendar getCalendar(){
    if (calendar == null){
      // The no-argument GregorianCalendar uses the default time zone, so the fields reflect local
      // time.
      calendar = new java.util.GregorianCalendar();
      calendar.setTime(this);
    }
    return calendar;
  }

  public JDECalendar convertToJDECalendar(){
    JDECalendar cal = new JDECalendar();
    cal.setTime(this);
    return cal;
  }

  public boolean equals(SqlDate that){
     boolean eq = false;

     // Instants at 08:00 and 17:00 on the same day compare equal.
     if ( (this.getOfYear() == that.getOfYear()) &&
          (this.getOfMonth() == that.getOfMonth()) &&
          (this.getOfDay() == that.getOfDay()) ){
          eq = true;
    }    
     return eq;
  }

  public boolean equals(Object obj){
    if (this == obj){
      return true;
    }
    if (obj != null){
      // Only SqlDate matches here, so a plain java.sql.Date for the same day is never equal.
      if (obj instanceof SqlDate){
        return this.equals((SqlDate)obj);
      }
    }
    return false;
  }

  public boolean before(SqlDate d){
    boolean res = false;

    int yr = this.getOfYear();
    int mo = this.getOfMonth();

    // Compares year, then month, then day; the same day gives false from both before and after.
    if (yr < d.getOfYear()){
      res = true;
    }else if (yr == d.getOfYear()){
      if (mo < d.getOfMonth()){
        res = true;
      }else if (mo == d.getOfMonth()){
        if (this.getOfDay() < d.getOfDay()){
          res = true;
        }
      }
    }

    return res;

  }

  public boolean after(SqlDate d){
    boolean res = false;

    int yr = this.getOfYear();
    int mo = this.getOfMonth();

    if (yr > d.getOfYear()){
      res = true;
    }else if (yr == d.getOfYear()){
      if (mo > d.getOfMonth()){
        res = true;
      }else if (mo == d.getOfMonth()){
        if (this.getOfDay() > d.getOfDay()){
          res = true;
        }
      }
    }
    return res;
  }

  public int hashCode(){
    // Uses the same three fields as equals, so equal dates get equal hashes.
    int result = 17;
    result = 37*result + getOfYear();
    result = 37*result + getOfMonth();
    result = 37*result + getOfDay();

    return result;
  }
  
  public Object clone(){
    SqlDate d = (SqlDate)super.clone();
    if (calendar != null){
      // The mutable cache is cloned so the copy and the original don't share it.
      d.calendar = (GregorianCalendar)calendar.clone();
    }else{
      d.calendar = null;
    }
    return d;
  }
}
