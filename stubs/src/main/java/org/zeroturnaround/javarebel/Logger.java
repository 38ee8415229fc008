package org.zeroturnaround.javarebel;

import java.io.PrintStream;

/**
 * Stand-in for the host's logger. Messages at or above the level named by the system property
 * "rebel.log.level" (trace, debug, info, warn, error; default info) go to standard error, with
 * "{}" placeholders filled from the arguments in order. The overloads are spelled out because
 * javassist source cannot call varargs methods.
 */
public class Logger {

  static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  private static int threshold() {
    String level = System.getProperty("rebel.log.level", "info").toUpperCase();
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equals(level)) return i;
    }
    return 2;
  }

  private void write(int level, String message, Object[] args, Throwable t) {
    if (level < threshold()) return;
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int arg = 0;
    for (int at; message != null && (at = message.indexOf("{}", from)) >= 0 && args != null && arg < args.length; from = at + 2) {
      sb.append(message, from, at).append(args[arg++]);
    }
    if (message != null) sb.append(message.substring(from));
    print(LEVELS[level], sb.toString(), t);
  }

  private void print(String level, String message, Throwable t) {
    PrintStream out = System.err;
    synchronized (out) {
      out.println("[" + name + "] " + level + " " + message);
      if (t != null) t.printStackTrace(out);
    }
  }

  public boolean isEnabled() {
    return threshold() <= 2;
  }

  public boolean isDebugEnabled() {
    return threshold() <= 1;
  }

  public StopWatch createStopWatch(String watchName) {
    return new StopWatch(this, watchName);
  }

  /** Logs at info level. */
  public void log(String message) {
    write(2, message, null, null);
  }

  /** Shown to the user whatever the level. */
  public void echo(String message) {
    print("ECHO", message, null);
  }

  /** Shown to the user and logged at info level. */
  public void infoEcho(String message) {
    echo(message);
  }

  public void trace(String m) { write(0, m, null, null); }
  public void trace(Throwable t) { write(0, String.valueOf(t), null, t); }
  public void trace(String m, Throwable t) { write(0, m, null, t); }
  public void trace(String m, Object a) { write(0, m, new Object[] { a }, null); }
  public void trace(String m, Object a, Object b) { write(0, m, new Object[] { a, b }, null); }
  public void trace(String m, Object[] args) { write(0, m, args, null); }

  public void debug(String m) { write(1, m, null, null); }
  public void debug(Throwable t) { write(1, String.valueOf(t), null, t); }
  public void debug(String m, Throwable t) { write(1, m, null, t); }
  public void debug(String m, Object a) { write(1, m, new Object[] { a }, null); }
  public void debug(String m, Object a, Object b) { write(1, m, new Object[] { a, b }, null); }
  public void debug(String m, Object[] args) { write(1, m, args, null); }

  public void info(String m) { write(2, m, null, null); }
  public void info(Throwable t) { write(2, String.valueOf(t), null, t); }
  public void info(String m, Throwable t) { write(2, m, null, t); }
  public void info(String m, Object a) { write(2, m, new Object[] { a }, null); }
  public void info(String m, Object a, Object b) { write(2, m, new Object[] { a, b }, null); }
  public void info(String m, Object[] args) { write(2, m, args, null); }

  public void warn(String m) { write(3, m, null, null); }
  public void warn(Throwable t) { write(3, String.valueOf(t), null, t); }
  public void warn(String m, Throwable t) { write(3, m, null, t); }
  public void warn(String m, Object a) { write(3, m, new Object[] { a }, null); }
  public void warn(String m, Object a, Object b) { write(3, m, new Object[] { a, b }, null); }
  public void warn(String m, Object[] args) { write(3, m, args, null); }

  public void error(String m) { write(4, m, null, null); }
  public void error(Throwable t) { write(4, String.valueOf(t), null, t); }
  public void error(String m, Throwable t) { write(4, m, null, t); }
  public void error(String m, Object a) { write(4, m, new Object[] { a }, null); }
  public void error(String m, Object a, Object b) { write(4, m, new Object[] { a, b }, null); }
  public void error(String m, Object[] args) { write(4, m, args, null); }
}
