package com.brivoza.system.lib;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class wraps an output stream to provide functionality customized for logging.
 *
 * Output data is buffered and periodically flushed unless specified otherwise.
 * A separate thread periodically checks whether buffered data needs to be
 * sent to the log file.
 *
 * A file handle is only maintained to a log file if the file is opened.
 */
public class LogFile
{
    /**
     * Milliseconds between checks made by the background flush thread.
     */
    static final int FLUSH_INTERVAL = 10000;
    /**
     * Uses the platform default charset, which is also what println uses for text.
     */
    static final byte[] LINE_SEPERATOR = JdeUtil.getLineSeparator().getBytes();
    public final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static E1Logger sE1Logger = JdeLog.getE1Logger(LogFile.class.getName());

    FlushJob flushJob;
    int bufferSize;
    OutputStream out;
    File file;
    boolean open;
    boolean flushData;
    
    // timestamp for when the log was written to the last time
    long lastWrittenTime;
    
    /**
     * Background thread that flushes buffered output every FLUSH_INTERVAL. It stops on interrupt
     * after shutdown() or on the SHUTDOWN notification.
     */
    class FlushJob implements Runnable, JdeEventListener
    {
        Thread thread;
        boolean shutdownJob;

        public void shutdown()
        {
            // The flag must be set before the interrupt, so that run() treats the
            // InterruptedException as a stop request.
            shutdownJob = true;
            thread.interrupt();
        }

        FlushJob()
        {
            NotificationManager.add("SHUTDOWN", this);
            thread = new Thread(this);
            thread.setName(thread.getName() + "-" + "FlushLog");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        public void run()
        {
            while (true)
            {
                try
                {
                    Thread.sleep(FLUSH_INTERVAL);
                    // The check of open and flushData is made without the lock, and close() may
                    // run in between. The out.flush() exception catch absorbs the case where out
                    // has become null.
                    if (open && flushData)
                    {
                        synchronized (LogFile.this)
                        {
                            flushData = false;
                            try
                            {
                                out.flush();
                            }
                            catch (Exception e)
                            {
                                // do nothing
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    if (shutdownJob)
                    {
                        try
                        {
                            // Closes the owning LogFile when shutdown stops the thread, unless this
                            // job is no longer the current flush job of the LogFile.
                            synchronized (LogFile.this)
                            {
                                if (flushJob == this)
                                {
                                    close();
                                }
                            }
                        }
                        catch (IOException ex)
                        {
                            // do nothing
                        }
                        break;
                    }
                    else
                    {
                        // Any other interrupt is logged and the loop continues.
                        sE1Logger.severe(LogUtils.SYS_LIB, "trying implementing run", null, null, e);
                    }
                }
            }
        }

        public void notifyEvent(JdeEvent aEvent)
        {
            shutdown();
        }
    }

    /**
     * Constructs log wrapper for an output stream.
     *
     * @param out OutputStream to act as the actual log destination when it is enabled
     * @param bufferSize Size of the buffer, if 0 then do not buffer
     */
    public LogFile(OutputStream out, int bufferSize)
    {
        this.out = out;
        this.bufferSize = bufferSize;
    }
    
    public long getLastWrittenTime()
    {
        return lastWrittenTime;
    }

    /**
     * Gets the filename of the file associated with this log;
     *
     * @return String representing the filename of the file used as an endpoint
     */
    public String getFilename()
    {
        if (null != file)
        {
            return file.getPath();
        }
        return null;
    }

    /**
     * Gets the length of the file associated with this log;
     *
     * @return long representing the length of the file used as an endpoint
     */
    public synchronized long length()
    {
        if (null != file)
        {
            return file.length();
        }
        else
        {
            return -1;
        }
    }

     /**
     * Extracts the length bytes of the file or till the end of file is reached, whichever comes first.
     *
     * @param aStream the stream that we push data to
     * @param length how many bytes we want to receive
     */
    public void get(OutputStream aStream, long length) throws IOException
    {
        // if no file specified, don't do anything
        if (null == file)
        {
            return;
        }

        long endPos;
        synchronized (this)
        {
            if (out != null)
            {
                // flush data so all included into new file
                out.flush();
            }
            // Flushing and then reading the length under the lock gives a consistent end position.
            // Writes made after this point are not sent.
            endPos = file.length();
        }
        // if length is 0 then send all data
        if (length == 0)
        {
            length = endPos;
        }

        byte[] buf = new byte[4096];
        long startPos = 0;
        if (endPos > length)
        {
            // Example: a 10000-byte file with length 3000 starts at 7000.
            startPos = endPos - length;
        }
        FileInputStream in = new FileInputStream(file);
        try
        {
            in.skip(startPos);
            int skip = 0;

            // skip the first line if not starting from begin, but since we might not have a linefeed, but it is
            // the last line of data, just to be safe send at least an empty line if linefeed was skipped
            if (startPos != 0)
            {
                int ch;
                while ((ch = in.read()) != '\n' && ch != -1)
                {
                    skip++;
                }
                // The 2 added to the skipped count pads the output with a couple of blanks, making
                // up for the partial first line that was dropped.
                skip += 2;
            }
            
            // here we send up to the requested number of bytes
            int savedLength = skip;
            // Stops at EOF or after length bytes in total, with the skipped bytes counted. The
            // final read is trimmed to the limit.
            while (savedLength < length)
            {
                int read = in.read(buf);
                if (read == -1) // EOF
                {
                    break;
                }
                savedLength += read;
                if (savedLength > length)
                {
                    read -= savedLength - length;
                }
                aStream.write(buf, 0, read);
            }
            // send one blank per skipped byte, otherwise we might be too short of data sent back
            for (int count = 0; count < skip; count++)
            {
                // The blanks fill the space left by the skipped partial line, so the amount sent
                // approaches the requested length.
                aStream.write(' ');
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Gets the open status of the file associated with this log;
     *
     * @return boolean true if open, else false
     */
    public boolean isOpen()
    {
        return open;
    }

    /**
     * Opens this File (and starts periodic flushing).
     *
     * @param appendMode whether to append to existing file if true or overwrite existing if false
     */
    public void open(boolean appendMode) throws IOException
    {
        open(appendMode, true);
    }

    /**
     * Opens this File (and starts periodic flushing if aCreateFlushJob is true).
     *
     * @param appendMode whether to append to existing file if true or overwrite existing if false
     * @param aCreateFlushJob whether to (re)create the flush job
     */
    public void open(boolean appendMode, boolean aCreateFlushJob) throws IOException
    {
        if (file == null)
        {
            throw new IOException("Filename not specified before open");
        }

        // Creates any missing parent directories so that opening a log at a new path succeeds.
        if (!file.exists())
        {
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }

        // Truncate the file if logger is set to log in overwrite mode
        FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(), appendMode);
        // A bufferSize of 0 writes straight to the file, with no background flushing.
        if (bufferSize > 0)
        {
            out = new BufferedOutputStream(fos, bufferSize);
        }
        else
        {
            out = fos;
        }

        open = true;
        writeLog("LIB", "***** File [" + file.getAbsolutePath() + "] opened");
        // Every call with aCreateFlushJob set starts a new thread. delete() passes false to avoid
        // duplicates.
        if (aCreateFlushJob && bufferSize > 0)
        {
            flushJob = new FlushJob();
        }

        out.flush();
    }

    /**
     * Sets the filename of the file used to flush stream data to (if enabled).
     *
     * @param filename String representing the name of the file used as an endpoint
     */
    public synchronized void setFilename(String filename) throws IOException
    {
        setFile(new File(filename));
    }

    public synchronized void setFile(File file) throws IOException
    {
        // closes the current file before switching
        close();
        this.file = file;
    }

    /**
     * Closes the stream (and stops the periodic flushes).
     */
    public synchronized void close() throws IOException
    {
        close(true);
    }

    public synchronized void close(boolean aDestroyFlushJob) throws IOException
    {
        // if no file specified, don't do anything
        if (null == file)
        {
            return;
        }

        if (open)
        {
            writeLog("LIB", "***** File has been closed");
            out.flush();
            out.close();
            // Setting out to null makes println a no-op until the log is reopened.
            out = null;
            open = false;
            if (aDestroyFlushJob && flushJob != null)
            {
                flushJob.shutdown();
                flushJob = null;
            }
        }
    }

    /**
     * Deletes the log file if it exists, reopening it if it was open.
     */
    public synchronized void delete() throws IOException
    {
        // if no file specified, don't do anything
        if (null == file)
        {
            return;
        }

        boolean reopen = open;
        // Keeps the flush job running so it can be reused when the file is reopened.
        close(false);
        // clear the file before deleting it, since the file is not deleted until
        // all streams to it are closed
        new FileOutputStream(file.getAbsolutePath(), false).close();
        file.delete();
        
        if (reopen)
        {
            // NOTE: do not start flushJob again, this will cause
            // multiple instances when delete is called (see close too)
            open(false, false);
        }
    }

    public synchronized void writeLog(String system, String message, Exception e)
    {
        StringBuffer buf = new StringBuffer(200);
        String threadName = Thread.currentThread().getName();
        buf.append(dateFormatter.format(new Date()));
        buf.append(" [").append(threadName);

        int len = threadName.length();
        // Pads so that the thread name plus "] " takes at least 12 characters before the system
        // tag.
        int padZeroes = (len < 12) ? (12 - len) : 0;
        JdeUtil.padStringMax(buf, "] ", padZeroes, 0);
        // The system tag is fixed at exactly 8 characters, padded or truncated.
        JdeUtil.padStringMax(buf, system, 8, 8);
        buf.append(": ").append(message);

        println(buf.toString(), e);
    }

    public synchronized void writeLog(String system, byte[] data, Exception e)
    {
        // The system tag is not used. The raw bytes are written without a timestamp.
        println(data, e);
    }

    public synchronized void writeLog(String system, String message)
    {
    	writeLog(system, message, null);
    }

    public synchronized void writeLog(String system, byte[] message)
    {
    	writeLog(system, message, null);
    }

    /**
     * Adds the string to the output stream by appending a new-line to the end of each string.
     *
     * @param aString the string to send to the output stream.
     */
    synchronized void println(String aString, Exception e)
    {
        // Messages written while the log is closed are dropped silently.
        if (out == null)
        {
            return;
        }
        try
        {
            out.write(aString.getBytes());
            out.write(LINE_SEPERATOR);
            if (null != e)
            {
                // The autoflush PrintWriter pushes the trace through the buffer immediately.
                e.printStackTrace(new PrintWriter(out, true));
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        lastWrittenTime = System.currentTimeMillis();
        if (bufferSize > 0)
        {
            // Marks data as pending so the flush job will flush it on its next pass.
            flushData = true;
        }
    }

    /**
     * Adds the byte array to the output stream followed by a new-line.
     *
     * @param aString the bytes to send to the output stream.
     */
    synchronized void println(byte[] aString, Exception e)
    {
        if (out == null)
        {
            return;
        }
        try
        {
            out.write(aString);
            out.write(LINE_SEPERATOR);
            if (null != e)
            {   
                e.printStackTrace(new PrintWriter(out, true));
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        
        lastWrittenTime = System.currentTimeMillis();
        if (bufferSize > 0)
        {
            flushData = true;
        }
    }
}
