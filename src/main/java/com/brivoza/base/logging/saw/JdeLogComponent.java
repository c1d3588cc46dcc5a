package com.brivoza.base.logging.saw;

/**
 * The handlers configured for one logger: its log file and its console and remote settings.
 *
 */
public class JdeLogComponent {

    private String mName;
    private JdeLogFile mLogFile;
    private String mConsoleTarget;
    private String mConsoleLevel;
    private String mRemoteHost;
    private String mRemotePort;
    private String mRemoteLevel;

    /**
     * @param name name of the logger
     */
    public JdeLogComponent(String name) {
        // Only the name is set here. The file, console and remote settings stay null until their
        // setters run.
        mName = name;
    }

    public void setJdeLogFile(JdeLogFile logFile) {
        mLogFile = logFile;
    }

    public void setConsoleParams(String target, String level) {
        mConsoleTarget = target;
        mConsoleLevel = level;
    }

    /**
     * The port is kept as the configured string and is not parsed here.
     */
    public void setRemoteParams(String host, String port, String level) {
        mRemoteHost = host;
        mRemotePort = port;
        mRemoteLevel = level;
    }
}
