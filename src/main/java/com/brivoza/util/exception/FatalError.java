package com.brivoza.util.exception;

public class FatalError extends RuntimeException {
    private Throwable rootCause = null;

    public FatalError(String s, Throwable T) {
        super(s);
        this.rootCause = T;
    }

    public FatalError(Throwable T) {
        this.rootCause = T;
    }

    public FatalError(String s) {
        super(s);
    }

    public FatalError() {
        super();
    }

    /**
     * With an empty or blank own message, the root cause's full stack trace becomes the message; a
     * blank message without a cause is returned as is.
     */
    public String getMessage() {
        String message = super.getMessage();

        if(message == null || message.trim().length() == 0) {
            // no message of our own: fall back to the root cause's stack trace
            if(rootCause != null) {
                return getStackTrace(rootCause);
            }
            else {
                return message;
            }
        }
        // Construct a new message, returning that.
        if(rootCause != null) {
            // Appends the cause's message, e.g. "Load failed" and "timeout" give "Load failed.
            // timeout".
            message += ". " + rootCause.getMessage();
        }
        return message;
    }

    public Throwable getRootCause() { return rootCause; }

    public void setRootCause(Throwable rootCause) { this.rootCause = rootCause; }

    static private String getStackTrace(Throwable t) {
        // Create a temporary place to put stuff from the stack trace
        java.io.ByteArrayOutputStream testable = new java.io.ByteArrayOutputStream();

        // Wrap that with a print writer
        java.io.PrintWriter pw = new java.io.PrintWriter(testable);

        // Fill it with the stack trace.
        t.printStackTrace(pw);
        // The writer buffers, so without the flush the returned string could be incomplete.
        pw.flush();

        // Now return the the internal content-stream as a String.
        return (testable.toString());
    }

    /**
     * Prints this error first, then the root cause.
     */
    public void printStackTrace() {
        super.printStackTrace();
        if (this.rootCause != null) {
            this.rootCause.printStackTrace();
        }
    }

    public void printStackTrace(java.io.PrintStream stream) {
        super.printStackTrace(stream);
        if (this.rootCause != null) {
            this.rootCause.printStackTrace(stream);
        }
    }

    public void printStackTrace(java.io.PrintWriter writer) {
        super.printStackTrace(writer);
        if (this.rootCause != null) {
            this.rootCause.printStackTrace(writer);
        }
    }
}
