/*
 * Extends java.util.logging.Logger with its own level-ordered handler list and an on/off switch,
 * and routes debug, app, warn, severe and mandatory calls to those handlers. Handlers are inserted
 * so that the handlers for any record level form a prefix of mAppenderList, with the prefix length
 * held in the mark fields. callHandlers publishes to that prefix and then repeats on the parent
 * logger. isDebugEnabled and isInfoEnabled walk the same prefix and test each handler's filter and
 * name against the current JdeLogContext value. Every change to the list or marks goes through a
 * synchronized method.
 */
package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.ComponentFilter;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLogContext;
import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogMessage;
import com.brivoza.base.logging.LogOutputHandler;

import java.util.Vector;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wrapper class to implement the Logging framework.
 *
 */

public class JdeLogger extends Logger implements E1Logger {
  
  /**
   * Switch checked by every logging path except mandatory; isEnabledFor combines it with the level
   * test.
   */
  private boolean mIsEnabled = true;
  /**
   * Handlers in order of level value: 500 first, then 800, 900 and 1000, with 1100 at the end;
   * callHandlers publishes only from this list, not from the base Logger's handlers.
   */
  protected Vector mAppenderList = new Vector();
  // Handlers are kept ordered by level; each mark is the number of handlers
  // that receive records of that level.
  private int fatal_mark,error_mark,warn_mark,info_mark;

  static Class jdeLoggerClass, handlerClass, defaultFormatClass;
  /**
   * Resolved once at class load; forcedLog stores it as each record's source class name.
   */
  private static final String FQCN =
  ((jdeLoggerClass == null) 
  ? (jdeLoggerClass = loadClass("com.brivoza.base.logging.log4j.JdeLogger")) 
  : jdeLoggerClass).getName();
  
  protected JdeLogger(String name) {
  super(name, null);
  }
  
  public void setLevel(LogLevel level) {
  setLevel(LogUtils.getLevel(level));
  }
  
  /**
   * Only objects that are also java.util.logging Handlers are registered, at LogLevel.DEBUG;
   * anything else is reported on stderr and dropped.
   */
  public synchronized void addLogOutputHandler(LogOutputHandler lo){
  if (((handlerClass == null) 
  ? (handlerClass = loadClass("java.util.logging.Handler"))
  : handlerClass).isInstance(lo))
  {
    addHandler(lo, LogLevel.DEBUG);
  }
  else
  {
    System.err.println("LogOutputHandler currently only accepts java util logging Handler.");
  }
  }
  
  public synchronized void addLogOutputHandler(LogOutputHandler lo, LogLevel level) {
  if (((handlerClass == null) 
  ? (handlerClass = loadClass("java.util.logging.Handler"))
  : handlerClass).isInstance(lo))
  {
    addHandler(lo,level);
  }
  else
  {
    System.err.println("LogOutputHandler currently only accepts java util logging Handler.");
  }
  }
  
  /**
   * Uses the logger's current level mapped back through LogUtils.getLogLevel; if that gives null,
   * nothing is added.
   */
  public synchronized void addHandler(LogOutputHandler lo) {
  LogLevel uLevel = LogUtils.getLogLevel(getLevel().intValue());
  if (uLevel != null)
  {
   addHandler(lo,uLevel); 
  }
  }
  
  /**
   * Inserts the handler at the end of its level group and moves every later mark up by one.
   * Example: adding A at 800 gives [A] with the warn, error and fatal marks at 1; adding B at 500
   * then inserts at index 0, giving [B, A] with info mark 1 and the others at 2. A level value
   * outside the five cases leaves the list unchanged.
   */
  public synchronized void addHandler(LogOutputHandler lo, LogLevel level) {
  
  if (((handlerClass == null) 
  ? (handlerClass = loadClass("java.util.logging.Handler"))
  : handlerClass).isInstance(lo))
  ((Handler)lo).setLevel(LogUtils.getLevel(level));
  
  switch(level.intValue())
  {
    case 500:
    mAppenderList.add(info_mark,lo);
    info_mark++;
    warn_mark++;
    error_mark++;
    fatal_mark++;
    break;
    
    case 800:
    mAppenderList.add(warn_mark,lo);
    warn_mark++;
    error_mark++;
    fatal_mark++;
    break;
    
    case 900:
    mAppenderList.add(error_mark,lo);
    error_mark++;
    fatal_mark++;
    break;
    
    case 1000:
    mAppenderList.add(fatal_mark,lo);
    fatal_mark++;
    break;
    
    // Placed after every mark, so only records at 1100 reach these handlers.
    case 1100:
    mAppenderList.add(lo);
    break;
    
  }
  }
  
  /**
   * Removes every handler with this name, not just the first. Each removal lowers the marks for
   * the group of that handler's current level, so the prefixes stay aligned.
   */
  public synchronized void removeUserHandler(String uHandler) {
  for(int i=0;i < mAppenderList.size();i++)
  {
    LogOutputHandler logHandler = (LogOutputHandler)mAppenderList.elementAt(i);
    if (uHandler.equals(logHandler.getName()))
    {
      int levelNum = LogUtils.getLogLevel(((Handler)logHandler).getLevel()).intValue();
      if(levelNum == 500)
      {
        info_mark--;
        warn_mark--;
        error_mark--;
        fatal_mark--;
      }
      else if(levelNum == 800)
      {
        warn_mark--;
        error_mark--;
        fatal_mark--;
      }
      else if(levelNum == 900)
      {
        error_mark--;
        fatal_mark--;
      }
      else if(levelNum == 1000)
      {
        fatal_mark--;
      }
      
      
      mAppenderList.removeElementAt(i);
      // Steps back so the element that has shifted into slot i is checked too.
      i--;
    }
    
  }
  }
  
  /**
   * Unknown handler types are only reported, not closed, but they are still dropped when the list
   * and the marks are cleared.
   */
  public synchronized void removeAllHandlers() {
  for(int i=0;i < mAppenderList.size();i++)
  {
    LogOutputHandler logHandler = (LogOutputHandler)mAppenderList.elementAt(i);
    if (logHandler instanceof FileHandler)
        ((FileHandler)logHandler).closeHandler();
    else  if (logHandler instanceof ConsoleHandler)
        ((ConsoleHandler)logHandler).closeHandler();
    else if (logHandler instanceof RemoteHandler)
        ((RemoteHandler)logHandler).closeHandler();
    else if (logHandler instanceof GenericHandler)
        ((GenericHandler)logHandler).closeHandler();
    else
        System.out.println("Handler to be closed not found");
  }
  
  mAppenderList.removeAllElements();
  
  fatal_mark = 0;
  error_mark = 0;
  warn_mark = 0;
  info_mark = 0;
  
  }
  
  /**
   * A null or empty pattern is ignored; only handlers whose formatter is a DefaultFormat take the
   * new pattern.
   */
  public void setLogOutputFormatPattern(String lformat) {
  if (lformat != null && 0 != lformat.length())
  {
    
    // Handlers added through addHandler/addLogOutputHandler are kept in mAppenderList.
    for (int i=0; i<mAppenderList.size(); i++)
    {
      Formatter formatter = ((Handler)mAppenderList.elementAt(i)).getFormatter();
      //
      // set pattern only for our Appenders
      //
      if( ((defaultFormatClass == null) ? 
        (defaultFormatClass = loadClass
        ("com.brivoza.base.logging.log4j.DefaultFormat"))
        : defaultFormatClass).isInstance(formatter))
        ((DefaultFormat)formatter).setConversionPattern(lformat);
      
    }
  }
  }
  
  public boolean isEnabledFor(LogLevel level) {
  return isLoggable(LogUtils.getLevel(level)) && mIsEnabled;
  }
  
  /**
   * True when the level and the switch allow it and a handler in the LogLevel.INFO prefix would
   * accept a record now. That handler has no filter, a ComponentFilter with a null user id, or a
   * name equal to the current JdeLogContext value. Otherwise the parent answers when parent
   * handlers are in use, else false.
   */
  public boolean isInfoEnabled() {
  if(isEnabledFor(LogLevel.INFO))
  {
    if(mIsEnabled)
    {
      
      Handler h;
      Filter f;
      LogOutputHandler lf = null;
      int noOfHandlers = getHandlersForLevel(LogLevel.INFO);
      for(int i=0;i<noOfHandlers;i++)
      {
        h = (Handler)mAppenderList.elementAt(i);
        if(h instanceof LogOutputHandler)
        {
          lf = (LogOutputHandler)h;
        }
        else
          lf = null;
        
        f = h.getFilter();
        
        if(f == null)
          return true;
        else if((f != null && f instanceof ComponentFilter)
            && (((ComponentFilter)f).getUserId() == null))
          return true;
        else if(lf != null && lf.getName() != null &&  lf.getName().equals(JdeLogContext.get()))
        {
          return true;
        }
      }
      
      if (getUseParentHandlers() && getParent() != null)
        return ((JdeLogger)getParent()).isInfoEnabled();
    }
  }
  return false;
  }
  
  /**
   * Same scan as isInfoEnabled over the LogLevel.DEBUG prefix, with the parent's isDebugEnabled as
   * fallback.
   */
  public boolean isDebugEnabled() {
  if(isEnabledFor(LogLevel.DEBUG))
  {
    if(mIsEnabled)
    {
      
      Handler h;
      Filter f;
      LogOutputHandler lf = null;
      int noOfHandlers = getHandlersForLevel(LogLevel.DEBUG);
      
      for(int i=0;i<noOfHandlers;i++)
      {
        h = (Handler)mAppenderList.elementAt(i);
        
        if(h instanceof LogOutputHandler)
        {
          lf = (LogOutputHandler)h;
        }
        else
          lf = null;
        
        f = h.getFilter();
        
        if(f == null)
          return true;
        else if((f != null && f instanceof ComponentFilter)
            && (((ComponentFilter)f).getUserId() == null))
          return true;
        else if(lf != null && lf.getName() != null && lf.getName().equals(JdeLogContext.get()))
        {
          return true;
        }
      }
      
      if (getUseParentHandlers() && getParent() != null)
        return ((JdeLogger)getParent()).isDebugEnabled();
    }
  }
  return false;
  }
  
  public void enable()
  {
  mIsEnabled = true;
  }
  
  public void disable()
  {
  mIsEnabled = false;
  }
  
  
  /**
   * The record's text is replaced by the LogMessage's own toString before dispatch.
   */
  private void forcedLog(String msg_class, LogLevel msg_level, LogMessage msg_msg, Throwable msg_t) {
  msg_msg.setLevel(LogUtils.getLevel(msg_level));
  msg_msg.setMessage(msg_msg.toString());
  msg_msg.setSourceClassName(msg_class);
  msg_msg.setLoggerName(getName());
  msg_msg.setThrown(msg_t);
  msg_msg.setContextName(JdeLogContext.get());
  callHandlers(msg_msg, msg_level);
  }
  
  
  
  /**
   * A level value with no case gives 0, so nothing is published for it.
   */
  private int getHandlersForLevel(LogLevel level)
  {
  int count = 0;
  switch(level.intValue())
  {
    case 500:
    count = info_mark;
    break;
    
    case 800:
    count = warn_mark;
    break;
    
    case 900:
    count = error_mark;
    break;
    
    case 1000:
    count = fatal_mark;
    break;
    
    case 1100:
    count = mAppenderList.size();
    break;
  }
  
  return count;
  }
  
  /**
   * Example: with [B at 500, A at 800, C at 1100], level 900 gives error mark 2, so B and A
   * publish and C does not. The record then climbs through each parent until parent handlers are
   * off or no parent exists.
   */
  protected synchronized void callHandlers(LogRecord record,LogLevel level) {
    
    int noOfHandlers = getHandlersForLevel(level);
    for(int i=0;i<noOfHandlers;i++)
    {
      ((Handler)mAppenderList.elementAt(i)).publish(record);
    }
    if (getUseParentHandlers() && getParent() != null)
      ((JdeLogger)getParent()).callHandlers(record,level);
  }
  
  public void debug(Object msg) {
  if(mIsEnabled)
    debug(new LogMessage(LogUtils.getComponentNum(getName()),null, msg, null, getName()));
  }
  
  public void debug(Object msg, Throwable t) {
  if(mIsEnabled)
    debug(LogUtils.getComponentNum(getName()), null, msg, t);
  }
  
  private void debug(LogMessage msg) {
  if (isDebugEnabled()) {
    forcedLog(FQCN, LogLevel.DEBUG, msg, null);
  }
  }
  
  private void app(LogMessage msg) {
  if (isInfoEnabled()) {
    forcedLog(FQCN, LogLevel.INFO, msg, null);
  }
  }
  
  private void warn(LogMessage msg) {
  if (mIsEnabled) {
    forcedLog(FQCN, LogLevel.WARN, msg, null);
  }
  }
  
  /**
   * Dispatches at LogLevel.FATAL, while the public severe overloads use LogLevel.ERROR.
   */
  private void severe(LogMessage msg) {
  if (mIsEnabled) {
    forcedLog(FQCN, LogLevel.FATAL, msg, null);
  }
  }
  
  public void debug(int component, String guid, Object msg, Throwable t) {
  
  if (isDebugEnabled()) {
    forcedLog(FQCN, LogLevel.DEBUG, new LogMessage(component,guid, msg, t, getName()), t);
  }
  }
  
  public void debug(int component, String guid, String resourceKey, Object msg, Throwable t) {
  
  if (isDebugEnabled()) {
    forcedLog(FQCN, LogLevel.DEBUG, new LogMessage(component,guid,resourceKey,msg,t,getName()), t);
  }
  }
  
  public void app(int component, String guid, Object msg, Throwable t) {
  if (isInfoEnabled()) {
    forcedLog(FQCN, LogLevel.INFO, new LogMessage(component,guid,msg, t, getName()), t);
  }
  }
  
  public void app(int component, String guid, String resourceKey, Object msg, Throwable t) {
  if (isInfoEnabled()) {
    forcedLog(FQCN, LogLevel.INFO, new LogMessage(component,guid,resourceKey,msg, t, getName()), t);
  }
  }
  
  /**
   * warn and severe are gated only by the switch, not by the level or by handler filters.
   */
  public void warn(int component, String guid, Object msg, Throwable t) {
  if (mIsEnabled) {
    forcedLog(FQCN, LogLevel.WARN, new LogMessage(component,guid,msg, t, getName()), t);
  }
  }
  
  public void warn(int component, String guid, String resourceKey, Object msg, Throwable t) {
  
  if (mIsEnabled) {
    forcedLog(FQCN, LogLevel.WARN, new LogMessage(component,guid,resourceKey,msg,t,getName()), t);
  }
  }
  
  public void severe(int component, String guid, Object msg, Throwable t) {
  
  if (mIsEnabled) {
    forcedLog(FQCN, LogLevel.ERROR, new LogMessage(component, guid, msg,t,getName()), t);
  }
  }
  
  public void severe(int component, String guid, String resourceKey, Object msg, Throwable t) {
  if (mIsEnabled) {
    forcedLog(FQCN, LogLevel.ERROR, new LogMessage(component,guid,resourceKey,msg,t,getName()), t);
  }
  }
  
  /**
   * Runs no check at all, so it is sent even when the logger is disabled or its level is higher.
   */
  public void mandatory(int component, String guid, String resourceKey, Object msg, Throwable t) {
  forcedLog(FQCN, LogLevel.FATAL, new LogMessage(component,guid,resourceKey,msg,t,getName()), t);
  }
  
  public boolean isApp() {
  return isInfoEnabled();
  }
  
  public boolean isDebug() {
  return isDebugEnabled();
  }
  
  public String toString() {
  return getName();
  }
    
    
    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as cause.
     */
    static  Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        
    }
  
  
}
