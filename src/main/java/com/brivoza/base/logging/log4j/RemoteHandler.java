/*
 * SocketHandler that also serves as a LogOutputHandler, sending records to a socket at
 * LogLevel.DEBUG unless a level is given. The four-argument form adds a UserHandlerFilter for the
 * given users at that level, or prints a notice and adds none when users is null or empty. The
 * name it keeps starts empty, and JdeLogger matches on it when removing or checking handlers.
 */
package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogOutputHandler;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.SocketHandler;

/**
 * class extending the Socket Handler implementing the LogOutputHandler interface
 *
 */
	public class RemoteHandler extends SocketHandler
	implements LogOutputHandler {
    static Formatter formatter = new DefaultFormat();
    private String handlerName="";

    public RemoteHandler() throws IOException {
    	super();
    	setLevel(LogUtils.getLevel(LogLevel.DEBUG));
    }
    
    public RemoteHandler(String host, int port) throws IOException {
        super(host,port);
        setLevel(LogUtils.getLevel(LogLevel.DEBUG));
    }
    
    public RemoteHandler(String host, int port, LogLevel level, String users) throws IOException {
        super(host,port);
        setLevel(LogUtils.getLevel(level));
        if((users == null) || (users.length() == 0))
            System.out.println("User context cannot be null to add a user handler.User handler filter cannot be added");
        else
            setFilter(new UserHandlerFilter(users, level));
    }
    
    public void closeHandler() {
    	close();
    }
    
    public void setName(String name) {
    	handlerName = name;
    }
    
    public String getName() {
    	return handlerName;
    }
    
}
