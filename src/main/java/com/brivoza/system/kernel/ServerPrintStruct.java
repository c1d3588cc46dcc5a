package com.brivoza.system.kernel;

import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

/**
 * Names a submitted batch job for LaunchUBE.printJob and killJob: the job number, the
 * enterprise server that ran it and whether the job is printed on a printer other than its own.
 */
public class ServerPrintStruct {

    private final int jobNumber;
    private final String serverName;
    /**
     * False until setHasNewPrinter is called.
     */
    private boolean hasNewPrinter;

    public ServerPrintStruct(int jobNumber, String serverName) {
        this.jobNumber = jobNumber;
        this.serverName = serverName;
    }

    public boolean getHasNewPrinter() {
        return this.hasNewPrinter;
    }

    public void setHasNewPrinter(boolean hasNewPrinter) {
        this.hasNewPrinter = hasNewPrinter;
    }

    /**
     * Job number, server name (15 characters and terminator), new-printer flag.
     */
    public String getFormatString() {
        return "lc16l";
    }

    public void flatten(JdeOutputStream os) throws IOException {
        os.writeInt(this.jobNumber);
        os.writeUnicodeStringPad(this.serverName, 16);
        // Sent as an int, 1 or 0, to match the trailing 'l' of the format string.
        os.writeInt(this.hasNewPrinter ? 1 : 0);
    }
}
