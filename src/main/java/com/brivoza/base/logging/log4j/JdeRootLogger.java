/*
 * Root logger named "": getEffectiveLevel returns its own level, and a null LogLevel is logged to
 * the global logger with a stack trace instead of being applied.
 */
package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

final class JdeRootLogger extends JdeLogger {
  public JdeRootLogger(Level level) {
  super("");
  setLevel(level);
  }
  
  public final Level getEffectiveLevel() {
  return getLevel();
  }
  
  public final void setLevel(LogLevel level) {
  if(level == null) {
    Logger.global.log(Level.SEVERE, "You have tried to set a null level to " +
    "root.", new Throwable());
  }
  else
    super.setLevel(level);
  }
  
}
