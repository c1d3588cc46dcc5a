package com.brivoza.system.kernel;

import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;

/**
 * The batch job LaunchUBE submits: report name, version, the user it runs for and the report
 * flags (LaunchUBE.eDRRPT...). Sent to the server as a structure described by getFormatString.
 */
public class UBEVar {

    private final String report;
    private final String version;
    private final String user;
    /**
     * Zero until setReportFlags is called.
     */
    private int reportFlags;

    public UBEVar(String report, String version, String user) {
        this.report = report;
        this.version = version;
        this.user = user;
    }

    public String getReport() {
        return this.report;
    }

    public String getVersion() {
        return this.version;
    }

    public String getUser() {
        return this.user;
    }

    public int getReportFlags() {
        return this.reportFlags;
    }

    public void setReportFlags(int reportFlags) {
        this.reportFlags = reportFlags;
    }

    /**
     * Report (10 characters), version (10) and user (10), each with its terminator, then the
     * report flags.
     */
    public String getFormatString() {
        return "c11c11c11l";
    }

    public void flatten(JdeOutputStream os) throws IOException {
        // The write order and pad widths must match getFormatString field for field; change both
        // together.
        os.writeUnicodeStringPad(this.report, 11);
        os.writeUnicodeStringPad(this.version, 11);
        os.writeUnicodeStringPad(this.user, 11);
        os.writeInt(this.reportFlags);
    }
}
