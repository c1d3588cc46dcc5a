package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.targets.ManagedTarget;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Runs external commands. Each instance holds the result of one run.
 */
public class EnterpriseServer extends ManagedTarget{
  
  /**
   * Executes a command line string and returns the StdOut and StdErr to a
   * StringBuffer.
   * 
   */
  public static class CommandLineExec {

    ArrayList     lines        = new ArrayList();
    StringBuffer  sb           = new StringBuffer();
    StringBuffer  errorBuffer  = new StringBuffer();
    String[]      command      = null;
    /**
     * -2 means no exit code was recorded: exec failed or the wait was interrupted. run() returns
     * -1 in those cases, but this field keeps -2.
     */
    int           exitCode     = -2;

    private CommandLineExec() {
    }

    /**
     * Returns the instance even when run() returned -1, so callers should check getExitCode().
     */
    public static CommandLineExec getInstance(String[] command) throws Exception {
      CommandLineExec cle = new CommandLineExec();
      cle.run(command);
      return cle;
    }

    public static CommandLineExec getInstance(String[] command, String workingDir)
        throws Exception {
      CommandLineExec cle = new CommandLineExec();
      cle.run(command, workingDir);
      return cle;
    }

    public int run(String[] command) throws Exception {
      this.command = command;
      Process process;
      try {
        process = Runtime.getRuntime().exec(command);
      }
      catch (IOException e) {
        return -1;
      }

      StreamHandler stdOut = new StreamHandler("stdout", process.getInputStream(), process
          .getOutputStream());
      StreamHandler stdErr = new StreamHandler("stderr", process.getErrorStream(), process
          .getOutputStream());
      // Each stream is drained on its own thread, because a child process can stall once either
      // pipe buffer fills.
      stdOut.start();
      stdErr.start();

      try {
        exitCode = process.waitFor();
        // The process can exit before its output is fully read, so both readers are joined before
        // the buffers are taken.
        stdOut.getThread().join();
        stdErr.getThread().join();
      }
      catch (InterruptedException e) {
        return -1;
      }
      sb = stdOut.getBuffer();
      errorBuffer = stdErr.getBuffer();

      // Throws even when the exit code is 0. The message carries only stdout.
      if (stdOut.processRequiredInput || stdErr.processRequiredInput) {
        throw new Exception("The command could not complete without input. \n" + sb.toString());
      }
      else {
        return exitCode;
      }
    }

    public int run(String[] command, String workingDir) throws Exception {
      this.command = command;
      Process process;
      try {
        File file = new File(workingDir);
        process = Runtime.getRuntime().exec(command, null, file);
      }
      catch (IOException e) {
        return -1;
      }

      StreamHandler stdOut = new StreamHandler("stdout", process.getInputStream(), process
          .getOutputStream());
      StreamHandler stdErr = new StreamHandler("stderr", process.getErrorStream(), process
          .getOutputStream());
      stdOut.start();
      stdErr.start();

      try {
        exitCode = process.waitFor();
        stdOut.getThread().join();
        stdErr.getThread().join();
      }
      catch (InterruptedException e) {
        return -1;
      }

      sb = stdOut.getBuffer();
      errorBuffer = stdErr.getBuffer();

      if (stdOut.processRequiredInput || stdErr.processRequiredInput) {
        throw new Exception("The command could not complete without input. \n" + sb.toString());
      }
      else {
        return exitCode;
      }
    }

    public String getStdout() {
      return sb.toString();
    }

    public String getStderr() {
      return errorBuffer.toString();
    }

    public String[] getStdoutAsArray() {
      // Empty output gives a one-element array holding "". Trailing empty lines are dropped and
      // any "\r" is kept.
      return sb.toString().split("\n");
    }

    public String[] getStderrAsArray() {
      return errorBuffer.toString().split("\n");
    }

    public int getExitCode() {
      return exitCode;
    }

    private class StreamHandler implements Runnable {
      String       name;
      InputStream  is;
      OutputStream os;
      Thread       thread;
      StringBuffer buffer               = new StringBuffer();
      boolean      processRequiredInput = false;

      public StreamHandler(String name, InputStream is) {
        this.name = name;
        this.is = is;
      }

      public StreamHandler(String name, InputStream is, OutputStream os) {
        this.name = name;
        this.is = is;
        this.os = os;
      }

      public void start() {
        thread = new Thread(this);
        // Daemon threads, so a reader still blocked on a pipe never keeps the JVM alive.
        thread.setDaemon(true);
        thread.setName("ProcessStreamReader-" + name);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
      }

      public StringBuffer getBuffer() {
        return buffer;
      }

      public Thread getThread() {
        return thread;
      }

      public void run() {
        try {
          InputStreamReader isr = new InputStreamReader(is);
          OutputStreamWriter osw = new OutputStreamWriter(os);
          int bytesRead;
          char[] buffer = new char[512];
          for (;;) {
            // End of stream closes both this stream and the shared process stdin, which the other
            // handler also holds.
            if ((bytesRead = isr.read(buffer)) == -1) {
              is.close();
              os.close();
              break;
            }
            String s = new String(buffer, 0, bytesRead);
            logger.log(Level.FINER, name + ": " +  s );

            // checks for "?" and then sends a newline to continue if input is required.
            if (s.indexOf("?") != -1) {
              osw.write("\n");
              osw.flush();
              processRequiredInput = true;
            }
            // The chunk is kept in full, including the prompt text.
            this.buffer.append(buffer, 0, bytesRead);
          }
        }
        catch (Exception e) {
        }
      }
    }

  }

}
