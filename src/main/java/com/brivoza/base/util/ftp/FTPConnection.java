package com.brivoza.base.util.ftp;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One FTP control connection. Each operation writes a CRLF command and reads numeric replies on
 * the same reader and writer, with no locking, so calls must not run concurrently. Every transfer
 * or listing opens a fresh data connection.
 */
public class FTPConnection
{
	private static E1Logger sE1Logger = JdeLog.getE1Logger(FTPConnection.class.getName());

	String username;
	String password;
	InetAddress serverAddress;

	int serverPort;

	Socket control;
	FTPDataHandler dataHandler;

	boolean connected;

	BufferedReader controlReader;
	PrintWriter controlWriter;

	/**
	 * FTP_CONNECT_PASSIVE or FTP_CONNECT_ACTIVE; chooses how initDataConnection sets up the data
	 * channel.
	 */
	int dataConnectionType;

	String currentPath;
	/**
	 * First character of the PWD path at login, used to rewrite client paths for this server.
	 */
	char separator;

	/**
	 * Three-digit reply codes, compared with the numeric prefix of each reply.
	 */
	static final int FTP_DATA_CONN_ALREADY_OPEN = 125;
	static final int FTP_OPENING_FILE = 150;
	static final int FTP_COMMAND_OK = 200;
	static final int FTP_SERVICE_READY = 220;
	static final int FTP_FILE_TRANSFER_SUCCESS = 226;
	static final int FTP_PASV_RESPONSE = 227;
	static final int FTP_LOGIN_SUCCESS = 230;
	static final int FTP_FILE_ACTION_SUCCESS = 250;
	static final int FTP_PATHNAME_CREATED = 257;
	static final int FTP_USERNAME_OK = 331;
	static final int FTP_AWAIT_NEXT_INPUT = 350;
	static final int FTP_LOGIN_FAILED = 530;

	public static final int FTP_CONNECT_PASSIVE = 0;
	public static final int FTP_CONNECT_ACTIVE = 1;

	public static final int FTP_MODE_BINARY = 0;
	public static final int FTP_MODE_ASCII = 1;

	/**
		Constructor for Creating an FTP Connection
		@param serverAddr IP Address/Web Address of the FTP Server to connect to.
		@param port Port number of the FTP Service listening on the target machine.
		@param username Username Data used for authenticating the FTP Session.
		@param password Password Data used for authenticating the FTP Session.
		@param dataConnectionType Type of Data Transfer mechanism used for the FTP Session. The possible values are shown below<br>
			<code>FTPConnection.FTP_CONNECT_PASSIVE - FTP Data Connection Initiated by the Client.<br>
			FTPConnection.FTP_CONNECT_ACTIVE - FTP Data Connection Initiated by the Server.<code>
	*/
	public FTPConnection(InetAddress serverAddr, int port, String username, String password, int dataConnectionType) {
		this.serverAddress = serverAddr;
		this.serverPort = port;
		this.username = username;
		this.password = password;
		// Becomes true only when login completes the whole handshake.
		connected = false;
		this.dataConnectionType = dataConnectionType;
	}

	/**
		Method for creating an FTP Connection to the specified server specified in the constructor. Login
		data is also procured from the constructor given data.
		@return A boolean value of true is returned if the connection has been successfully created, else false is
		returned.
	*/
	public boolean login() {
		try {
			control = new Socket(serverAddress, serverPort);

			controlReader = new BufferedReader(new InputStreamReader(control.getInputStream()));
			controlWriter = new PrintWriter(control.getOutputStream());

			// Handshake: a 220 greeting triggers USER, 331 triggers PASS, and 230 ends the loop.
			// Any other reply, such as 530, is logged and login returns false.
			FTPReply reply = getReply();
			while (true) {
				if (reply.code == FTP_LOGIN_SUCCESS) {
					break;
				}

				switch (reply.code) {
					case FTP_SERVICE_READY:
						sendCommand("USER " + username);
						break;
					case FTP_USERNAME_OK:
						sendCommand("PASS " + password);
						break;
					default:
						sE1Logger.severe(LogUtils.SYS_BASE, "FTP Connect error: " + reply.text, null, null, null);
						return(false);
				}

				reply = getReply();
			}

			sendCommand("SYST");
			reply = getReply();

			//Determine the type of server that the FTP session is logged onto and set the name format
			//appropriately for iSeries
			String server = reply.text;
			if (server.indexOf("OS/400") != -1) {
				sendCommand("SITE NAMEFMT 1");
				reply = getReply();
			}

			//Set the Current Path
			currentPath = getCurrentDirectory();
			// For example, a PWD result of "/home/user" gives the separator '/'. If PWD does not
			// answer 257, "/" is used.
			separator = currentPath.charAt(0);
		}
		catch (IOException e) {
			// An I/O failure anywhere in the handshake reports false and leaves connected false.
			return(false);
		}

		connected = true;
		return(true);
	}

	/**
		Method for closing an FTP Connection.
	*/
	public void logout() {
		try {
			sendCommand("QUIT");
			getReply();
			control.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		connected = false;
	}

	/**
		Method for checking whether an FTP Session has been enabled or not.
		@return Boolean value indicating the success of the FTP Session. A value of true
		is returned if the session exists. A value of false is returned otherwise.
	*/
	public boolean isConnected() {
		return(connected);
	}

	/**
		Method for downloading a file from a FTP Server to the client machine.
		@param fileName FQP of the file to be copied.
		@param out Output Stream for receiving data read from the server.
		@param mode Mode of data transfer. The possible values are:<br>
			<code>FTP_MODE_BINARY - Transfer Mode for downloading a file in Binary Format.<br>
			FTP_MODE_ASCII - Transfer Mode for downloading a file in ASCII Format.</code>
	*/
	public void retrieveFile(String fileName, OutputStream out, int mode) throws IOException, FTPException {
		//Initiate a FTP Data Connection
		initDataConnection();

		//Set the File Transfer Mode based on the specification
		if (mode == FTP_MODE_ASCII) {
			sendCommand("TYPE A");
		}
		else if (mode == FTP_MODE_BINARY) {
			sendCommand("TYPE I");
		}
		else {
			throw(new FTPException("Unsupported transfer mode: " + mode));
		}
		// The TYPE reply enters the loop below, where a 200 sends RETR, so the transfer starts
		// only once the type is accepted.
		FTPReply reply = getReply();

		//Replace slashes in the File Name with the file separator of the underlying FTP Server
		fileName = replacePathSeparator(fileName);

		// The reply code drives each step until 226 or 250. For example, 200 sends RETR, 150
		// copies the data, and 226 returns; any other code throws.
		while ((reply.code != FTP_FILE_TRANSFER_SUCCESS) && (reply.code != FTP_FILE_ACTION_SUCCESS)) {
			switch (reply.code) {
				case FTP_DATA_CONN_ALREADY_OPEN: //Fall Thru Switch
				case FTP_OPENING_FILE:
					try {
						// handleDataDownload closes out after copying. A failed copy is only
						// logged, and the loop goes on to read the server's final reply.
						dataHandler.handleDataDownload(out);
					}
					catch (IOException e) {
						sE1Logger.severe(LogUtils.SYS_BASE, "FTPConnection: Unexpected closing of FTP Data Connection", null, null, e);
					}
					break;
				case FTP_COMMAND_OK:
					//Send a Retr Command to the FTP Server
					sendCommand("RETR " + fileName);
					break;
				default:
					sE1Logger.severe(LogUtils.SYS_BASE, "FTPConnection: Unexpected reply " + reply.text, null, null, null);
					throw(new FTPException(reply.text, reply.code));
			}

			reply = getReply();
		}
	}

	/**
		Method for transferring a file from the client to the connected FTP Server.
		@param fileName FQP of the file to be copied in the format used by the remote FTP Server.
		@param in Input Stream that is transferred to the remote server.
		@param mode Mode of data transfer. The file is always sent in Binary Format.
	*/
	public void sendFile(String fileName, InputStream in, int mode) throws IOException, FTPException {
		//Start up the FTP Data Connection
		initDataConnection();

		//TODO - Set the File Transfer Mode based on the specification
		sendCommand("TYPE I");
		FTPReply reply = getReply();

		while ((reply.code != FTP_FILE_TRANSFER_SUCCESS) && (reply.code != FTP_FILE_ACTION_SUCCESS)) {
			switch (reply.code) {
				case FTP_DATA_CONN_ALREADY_OPEN: //Fall Thru Switch
				case FTP_OPENING_FILE:
					try {
						// handleDataUpload closes the caller's input stream after sending it.
						dataHandler.handleDataUpload(in);
					}
					catch (IOException e) {
						sE1Logger.severe(LogUtils.SYS_BASE, "FTPConnection: Unexpecting closing of FTP Data Connection", null, null, e);
					}
					break;
				case FTP_COMMAND_OK:
					sendCommand("STOR " + fileName);
					break;
				default:
					sE1Logger.severe(LogUtils.SYS_BASE, "FTPConnection: Unexpected reply " + reply.text, null, null, null);
					throw(new FTPException(reply.text, reply.code));
			}

			reply = getReply();
		}
	}

	/**
		Method for changing directories in the connected FTP Server.
		@param path Full Qualified Path of the new directory in the format used by the remote FTP Server.
	*/
	public void changeDirectory(String path) throws IOException, FTPException {
		//Send a CWD (Change Working Directory) Command to the FTP Server
		sendCommand("CWD " + path);
		FTPReply reply = getReply();

		//Test the returned status for success
		if (reply.code == FTP_FILE_ACTION_SUCCESS) {
			// Re-read from PWD, so getCurrentDir shows the path as the server resolved it, not the
			// argument.
			currentPath = getCurrentDirectory();
		}
		else {
			throw(new FTPException(reply.text, reply.code));
		}
	}

	/**
		Method for creating a directory in the currently connected FTP Server.
		@param path Full Qualified Path of the directory to be created.
	*/
	public void createDirectory(String path) throws IOException, FTPException {
		// Only a 257 reply counts as created.
		sendCommand("MKD " + path);
		FTPReply reply = getReply();

		//Test for a successful status returned from the FTP Server
		if (reply.code != FTP_PATHNAME_CREATED) {
			throw(new FTPException(reply.text, reply.code));
		}
	}

	/**
		Method for removing a directory in the currently connected FTP Server.
		@param path Full Qualified Path of the directory to be removed in the format used by the remote FTP Server.
	*/
	public void removeDirectory(String path) throws IOException, FTPException {
		sendCommand("RMD " + path);
		FTPReply reply = getReply();

		// Only 250 counts as success.
		if (reply.code == FTP_FILE_ACTION_SUCCESS) {
		}
		else {
			throw(new FTPException(reply.text, reply.code));
		}
	}

	/**
		Method for deleting a file in the currently connected FTP Server.
		@param fileName FQP of the file name to be deleted.
	*/
	public void deleteFile(String fileName) throws IOException, FTPException {
		sendCommand("DELE " + fileName);
		FTPReply reply = getReply();

		//Test for a successful status returned from the FTP Server
		if (reply.code == FTP_FILE_ACTION_SUCCESS) {
		}
		else {
			throw(new FTPException(reply.text, reply.code));
		}
	}

	/**
		Method for Renaming a File in the currently connected FTP Server.
		@param oldName Previous name of the file in the format used by the remote FTP Server.
		@param newName New name of the file after renaming.
	*/
	public void renameFile(String oldName, String newName) throws IOException, FTPException {
		// A rename takes two steps: RNFR must get 350 before RNTO is sent.
		sendCommand("RNFR " + oldName);
		FTPReply reply = getReply();

		//Test for a successful status returned from the FTP Server
		if (reply.code != FTP_AWAIT_NEXT_INPUT) {
			throw(new FTPException(reply.text, reply.code));
		}

		sendCommand("RNTO " + newName);
		reply = getReply();

		if (reply.code != FTP_FILE_ACTION_SUCCESS) {
			throw(new FTPException(reply.text, reply.code));
		}
	}

	/**
		Method for retrieving the current directory that from which the current FTP location is
		being accessed.
		@return Current Directory Path on the remote FTP Server in the format used by the server.
	*/
	public String getCurrentDir() {
		return(currentPath);
	}

	/**
		Method for retrieving a list of files in the current directory on the remote FTP Server
		@return Array of Files that have been returned from the active FTP Session.
	*/
	public FTPFile[] getDirList() throws IOException, FTPException {
		return(getDirList(currentPath));
	}

	/**
		Method for retrieving a list of files in the directory specified by the path
		parameter on the remote File Server
		@param path FQP of the Directory for which the list is to be retrieved in the format used by the remote FTP Server.
		@return Array of File Objects representing the files downloaded from the active FTP Session.
	*/
	public FTPFile[] getDirList(String path) throws IOException, FTPException {

		String line;

		Vector fileVector = new Vector();
		// The whole listing is buffered in memory and parsed only after the transfer ends.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		//Initiate a FTP Data Connection
		initDataConnection();

		//Replace slashes in the File Name with the file separator of the underlying FTP Server
		path = replacePathSeparator(path);

		// Listings are always fetched in ASCII type.
		sendCommand("TYPE A");

		FTPReply reply = getReply();

		while ((reply.code != FTP_FILE_TRANSFER_SUCCESS) && (reply.code != FTP_FILE_ACTION_SUCCESS)) {
			switch (reply.code) {
				case FTP_DATA_CONN_ALREADY_OPEN: //Fall Thru Switch
				case FTP_OPENING_FILE:
					try {
						dataHandler.handleDataDownload(out);
					}
					catch (IOException e) {
						sE1Logger.severe(LogUtils.SYS_BASE, "FTPConnection: Unexpected closing of FTP Data Connection", null, null, e);
					}
					break;
				case FTP_COMMAND_OK:
					//Send out an "LIST" command to the FTP Server
					sendCommand("LIST " + path);
					break;
				default:
					sE1Logger.severe(LogUtils.SYS_BASE, "FTPConnection: Unexpected reply " + reply.text, null, null, null);
					throw(new FTPException(reply.text, reply.code));
			}

			reply = getReply();
		}

		//Retrieve the directory contents back from the FTP Server and place in a BufferedReader
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray())));

		// The first character of the first line picks the layout: a digit means iSeries, an
		// upper-case letter means QlineR, anything else means UNIX ls style. An empty listing
		// returns an empty array.
		line = reader.readLine();

		//Begin parsing the output returned from the FTP Server
		if (line != null) {
			int fileType; //Type of File - Directory or File
			String fileName;
			long fileLength = 0;
			StringTokenizer tokens;
			SimpleDateFormat formatter = new SimpleDateFormat();

			//Test if the FTP File List belongs to the iSeries or the UNIX type of FTP Output
			if (Character.isDigit(line.charAt(0))) { //iSeries Standard FTP
				//Set the Date formatter to iSeries Specifications
				formatter.applyPattern("M-d-yy h:m a");

				//Parse the output sent from the iSeries server
				while (line != null) {
					//Create a StringTokenizer from the string received from the server
					tokens = new StringTokenizer(line);
					// iSeries lines carry date, time, size or <DIR>, then the name, so at least 4
					// tokens are required.
					if (tokens.countTokens() < 4) {
						throw(new FTPException("Unsupported Directory List Format"));
					}

					//Parse and retrieve the date listed returned from server
					String token = tokens.nextToken();
					String date = token;
					// Cutting the line past each token read leaves the name as the remaining text,
					// so names with spaces stay whole.
					line = line.substring(line.indexOf(token) + token.length(), line.length());

					//Parse and retrieve the time listed returned from the server
					token = tokens.nextToken();
					date += " " + token;
					line = line.substring(line.indexOf(token) + token.length(), line.length());

					//Parse and retrieve the file length or file type if directory returned from the server
					token = tokens.nextToken();
					if (token.equals("<DIR>")) {
						fileType = FTPFile.TYPE_DIR;
						fileLength = 0;
					}
					else {
						fileType = FTPFile.TYPE_FILE;
						try {
							fileLength = Long.valueOf(token);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					line = line.substring(line.indexOf(token) + token.length(), line.length());

					//Read the entire line until the name of the file to get the name of the file in the
					//contents returned from the server
					fileName = line.trim();

					//Reformat the Date field for the downloaded Directory Contents
					Date time = null;
					try {
						// The time token has AM or PM attached, so the last two characters are
						// split off. For example, "01-02-03 10:15AM" becomes "01-02-03 10:15 AM",
						// matching "M-d-yy h:m a".
						time = formatter.parse(date.substring(0, date.length() - 2) + " " + date.substring(date.length() - 2));
					}
					catch (ParseException e) {
						e.printStackTrace();
					}

					//Create a new File Object from the parameters retrieved from the server
					if (fileType == FTPFile.TYPE_FILE) {
						// Only regular files are returned; directories are parsed but dropped, in
						// every layout.
						fileVector.addElement(new FTPFile(fileName, path, separator, fileType, time, fileLength));
					}

					//Read the next line from the BufferedReader
					line = reader.readLine();
				}
			}
			else if (Character.isUpperCase(line.charAt(0))) { //QlineR FTP
				//Set the Date Formatter for the appropriate template
				formatter.applyPattern("d.M.yy H:m:s");
				String dateStr = null;

				//Parse the output sent from the QlineR server
				while (line != null) {
					//Create a StringTokenizer from the string received from the server
					tokens = new StringTokenizer(line);

					int numTokens = tokens.countTokens();
					if (numTokens >= 6) {
						tokens.nextToken();

						String token = tokens.nextToken();
						try {
							fileLength = Long.valueOf(token);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}

						//Read in the date field returned from the server
						String date = tokens.nextToken();
						String time = tokens.nextToken();
						dateStr = date + " " + time;
					}
					else if (tokens.countTokens() == 3) {
						tokens.nextToken();
					}
					else {
						throw(new FTPException("Unsupported Directory List Format"));
					}

					//Skip the field preceding the file name
					tokens.nextToken();
					if (numTokens > 6) {
						// Switching the delimiter to '?' takes the rest of the line as one token,
						// keeping spaces inside names.
						fileName = tokens.nextToken("?");
						fileName = fileName.trim();
					}
					else {
						fileName = tokens.nextToken();
					}

					// A trailing "/" marks a directory. For a file, the first character and
					// everything up to the next "/" are dropped, so "/LIB/FILE" gives "FILE".
					if (fileName.endsWith("/")) {
						fileType = FTPFile.TYPE_DIR;

						//Remove the Ending trailing slash off the directory name retrieved for directories
						fileName = fileName.substring(0, fileName.length() - 1);
					}
					else {
						fileType = FTPFile.TYPE_FILE;

						//Remove the beginning trailing slash off the file name
						fileName = fileName.substring(1);
						fileName = fileName.substring(fileName.indexOf("/") + 1);
					}

					//Reformat the Date field for the downloaded Directory Contents
					Date time = null;
					try {
						time = formatter.parse(dateStr);
					}
					catch (ParseException e) {
						e.printStackTrace();
					}

					//Create a new File Object from the parameters retrieved from the server
					if (fileType == FTPFile.TYPE_FILE) {
						fileVector.addElement(new FTPFile(fileName, path, separator, fileType, time, fileLength));
					}

					//Read the next line from the BufferedReader
					line = reader.readLine();
				}
			}
			else { //UNIX FTP
				//Set the Date Formatter for the appropriate template
				formatter.applyPattern("MMM d H:m yyyy");
				// Supplies the year for entries that show a time instead of a year.
				Calendar calendar = Calendar.getInstance();

				//Parse the output sent from the FTP Server
				while (line != null) {
					//Create a StringTokenizer from the string received from the server
					tokens = new StringTokenizer(line);

					//Read the "permissions" field from the line returned from the server
					String token = tokens.nextToken();

					// The "total" summary line carries no entry.
					if (token.equals("total")) {
					}
					else {
						// After the permissions, 8 more tokens are needed: links, owner, group,
						// size, month, day, time or year, and name.
						if (tokens.countTokens() < 8) {
							throw(new FTPException("Unsupported Directory List Format"));
						}
						else {
							//Resolve the FTP Token into an appropriate "TYPE" Value
							if (token.charAt(0) == 'd') {
								fileType = FTPFile.TYPE_DIR;
							}
							else if (token.charAt(0) == 'l') {
								fileType = FTPFile.TYPE_SYMLINK;
							}
							else if (token.charAt(0) == '-') {
								fileType = FTPFile.TYPE_FILE;
							}
							else {
								fileType = -1;
							}

							//Create appropriate file type if applicable
							if (fileType != -1) {
								//Skip the link count returned from the server
								token = tokens.nextToken();
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								//Skip the owner returned from the server
								token = tokens.nextToken();
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								//Skip the group returned from the server
								token = tokens.nextToken();
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								//Read the file size returned from the server
								token = tokens.nextToken();
								try {
									fileLength = Long.valueOf(token);
								}
								catch (NumberFormatException e) {
									e.printStackTrace();
								}
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								//Read in the date field returned from the server
								token = tokens.nextToken();
								String date = token + " ";
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								token = tokens.nextToken();
								date += token;
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								//Read in the Time field returned from the server
								token = tokens.nextToken();
								// A token with ":" is a time, so the current year is appended;
								// otherwise it is a year, and 00:00 is inserted before it. Both
								// fit "MMM d H:m yyyy".
								if (token.indexOf(":") != -1) {
									date += " " + token + " " + calendar.get(Calendar.YEAR);
								}
								else {
									date += " 00:00 " + token;
								}
								line = line.substring(line.indexOf(token) + token.length(), line.length());

								//Read the entire line until the name of the file to get the name of the file in the
								//contents returned from the server
								if (fileType == FTPFile.TYPE_SYMLINK) {
									int marker;
									// For a link, the name is the text before " -> target".
									marker = line.indexOf("->");
									if (marker != -1) {
										fileName = line.substring(0, marker);
									}
									else {
										fileName = line;
									}
								}
								else {
									fileName = line;
								}

								//Trim the filename to remove any unnecessary white space
								fileName = fileName.trim();

								//Reformat the Date field for the downloaded Directory Contents
								Date time = null;
								try {
									time = formatter.parse(date);
								}
								catch (ParseException e) {
									e.printStackTrace();
								}

								//Create a new File Object from the parameters retrieved from the server
								if (fileType == FTPFile.TYPE_FILE) {
									fileVector.addElement(new FTPFile(fileName, path, separator, fileType, time, fileLength));
								}
							}
						}
					}

					//Retrieve the next line from the output returned from the FTP Server
					line = reader.readLine();
				}
			}
		}

		FTPFile[] files = new FTPFile[fileVector.size()];

		for (int x=0; x < fileVector.size(); x++) {
			files[x] = (FTPFile)fileVector.elementAt(x);
		}

		return(files);
	}

	private String replacePathSeparator(String path) {
		// Every occurrence of the path's first character becomes the server separator; with
		// separator '/', "\dir\f" becomes "/dir/f". The path must not be empty.
		return(path.replace(path.charAt(0), separator));
	}

	private String getCurrentDirectory() throws IOException {
		sendCommand("PWD");
		FTPReply reply = getReply();

		if (reply.code != FTP_PATHNAME_CREATED) {
			return("/");
		}

		// The text between the first and last double quote; for example, 257 "/home/user" is
		// current gives /home/user.
		return(extractDataFromResponse(reply.text, "\"", "\""));
	}

	private String extractDataFromResponse(String str, String strMarker1, String strMarker2) {
		int startStr = str.indexOf(strMarker1);
		int endStr = str.lastIndexOf(strMarker2);

		// Null when either marker is missing.
		if ((startStr != -1) && (endStr != -1)) {
			str = str.substring(startStr + 1, endStr);
		}
		else {
			str = null;
		}

		return(str);
	}

	private void sendCommand(String cmd) throws IOException {
		// CRLF is written explicitly because println would use the platform line separator.
		controlWriter.print(cmd + "\r\n");
		controlWriter.flush();

		// PrintWriter never throws on write failures; checkError is the only signal, so it is
		// turned into an IOException after the socket is closed.
		if (controlWriter.checkError()) {
			connected = false;
			control.close();

			throw(new IOException("FTP Control Channel Unexpectedly Disconnected"));
		}

		if (sE1Logger.isDebug()) {
			//Keep the password out of the log
			sE1Logger.debug(LogUtils.SYS_BASE, cmd.startsWith("PASS ") ? "PASS ****" : cmd, null, null, null);
		}
	}

	private FTPReply getReply() throws IOException {
		String code;
		int numeric;
		int type;

		boolean complete;

		int statusCode;
		String responseText;

		FTPReply response;

		//Read the response text returned from the FTP Server
		responseText = controlReader.readLine();

		// A null line means the server closed the control connection.
		if (responseText == null) {
			connected = false;
			control.close();
			throw(new IOException("FTP Control Channel Unexpectedly Disconnected"));
		}

		//Parse the text returned from the FTP Server
		code = responseText.substring(0, 3);
		numeric = Integer.parseInt(code);
		type = Integer.parseInt(responseText.substring(0, 1));

		statusCode = numeric;
		complete = true;

		//Check to see whether the FTP reply text spans multiple lines
		if (responseText.length() >= 4) {
			// "230-" starts a multi-line reply that runs until a line beginning with "230 ". The
			// lines are joined without separators.
			if (responseText.charAt(3) == '-') {
				String appendStr = "";
				complete = false;

				//Text spans multiple lines
				while (!(complete)) {
					appendStr = controlReader.readLine();
					responseText += appendStr;

					if (appendStr.startsWith(code + " ")) {
						complete = true;
					}
				}
			}
		}

		//Encapsulate the FTP Reply data into an FTPReply Object
		response = new FTPReply(responseText, statusCode, type);
		return(response);
	}

	private void initDataConnection() throws IOException, FTPException {
		if (dataConnectionType == FTP_CONNECT_ACTIVE) {
			//Create a new FTP Data Connection for an active connection
			FTPDataConnection conn = new ActiveFTPDataConnection();

			//Send a PORT Command to the FTP Server
			sendCommand("PORT " + control.getLocalAddress().getHostAddress().replace('.', ',') +
							"," + (conn.getLocalPort()/256) + "," + (conn.getLocalPort()%256));

			//Retrieve the Reply sent back from the FTP Server
			FTPReply reply = getReply();

			if (reply.code != FTP_COMMAND_OK) {
				throw(new FTPException(reply.text, reply.code));
			}

			// In active mode the server connects back only after RETR, STOR or LIST, so accept
			// waits until the data is handled.
			dataHandler = new FTPDataHandler(conn);
		}
		else if (dataConnectionType == FTP_CONNECT_PASSIVE) {
			sendCommand("PASV");
			FTPReply reply = getReply();

			//Check that the reply code is a success status
			if (reply.code != FTP_PASV_RESPONSE) {
				throw(new FTPException(reply.text, reply.code));
			}
			//Parse out host ip address and port number returned from the FTP Server
			String data = extractDataFromResponse(reply.text, "(", ")");

			if (data != null) {
				int marker = data.lastIndexOf(",");
				int port2 = Integer.parseInt(data.substring(marker + 1, data.length()));

				data = data.substring(0, marker);
				marker = data.lastIndexOf(",");
				int port1 = Integer.parseInt(data.substring(marker + 1, data.length()));

				// The passive socket connects at once, before the transfer command is sent.
				FTPDataConnection conn = new PassiveFTPDataConnection(serverAddress, port1*256 + port2);
				dataHandler = new FTPDataHandler(conn);
			}
			else {
				throw(new FTPException("Unsupported PASV response format"));
			}
		}
	}

	/**
	 * text holds all lines of the reply, code its three-digit number, and type the first digit.
	 */
	class FTPReply {
		String text;
		int code;
		int type;

		public FTPReply(String text, int code, int type) {
			this.text = text;
			this.code = code;
			this.type = type;

			if (sE1Logger.isDebug()) {
				sE1Logger.debug(LogUtils.SYS_BASE, text, null, null, null);
			}
		}
	}

	/**
	 * Hides whether the data socket came from an accept (active) or a connect (passive).
	 */
	abstract class FTPDataConnection {
		public abstract int getLocalPort();
		public abstract void connect() throws IOException;
		public abstract Socket getDataSocket();
		public abstract void close() throws IOException;
	}

	class ActiveFTPDataConnection extends FTPDataConnection {
		ServerSocket server;
		Socket data;

		public ActiveFTPDataConnection() throws IOException {
			//Open up the data channel to listen to the FTP Server
			server = new ServerSocket(0);
		}

		public int getLocalPort() {
			return(server.getLocalPort());
		}

		public Socket getDataSocket() {
			return(data);
		}

		public void connect() throws IOException {
			// Blocks until the server connects back; no timeout is set.
			data = server.accept();
		}

		public void close() throws IOException {
			server.close();

			if (data != null) {
				//Close the connected socket if it is not null
				data.close();
			}
		}
	}

	class PassiveFTPDataConnection extends FTPDataConnection {
		Socket data;
		InetAddress serverAddress;
		int port;

		public PassiveFTPDataConnection(InetAddress addr, int port) throws IOException {
			serverAddress = addr;
			this.port = port;

			//Open a connection to the server using the address and the port number specified
			data = new Socket(serverAddress, port);
		}

		public int getLocalPort() {
			return(data.getLocalPort());
		}

		public Socket getDataSocket() {
			return(data);
		}

		/**
		 * Nothing to do; the constructor has already connected the socket.
		 */
		public void connect() throws IOException {
		}

		public void close() throws IOException {
			if (data != null) {
				//Close the connected socket if it is not null
				data.close();
			}
		}
	}

	/**
	 * Serves exactly one transfer and closes its data connection at the end.
	 */
	class FTPDataHandler {
		FTPDataConnection data;

		public FTPDataHandler(FTPDataConnection data) {
			this.data = data;
		}

		public void handleDataDownload(OutputStream out) throws IOException {
			//Accept the connection from the control Socket
			data.connect();

			//Retrieve data from the socket
			InputStream in = data.getDataSocket().getInputStream();

			//Copy all data from the data socket to the output stream
			copyStream(in, out);

			in.close();
			// The caller's stream is closed too; for getDirList's ByteArrayOutputStream, closing
			// has no effect.
			out.close();
			data.close();
		}

		public void handleDataUpload(InputStream in) throws IOException {
			//Accept the data connection
			data.connect();

			//Stream data from the input to the FTP Server
			OutputStream out = data.getDataSocket().getOutputStream();

			//Copy all data from the input stream to the data socket
			copyStream(in, out);

			//Close off the input and data socket
			out.close();
			in.close();
			data.close();
		}

		public void copyStream(InputStream in, OutputStream out) throws IOException {
			// Copies in 1 KiB chunks until end of stream, that is, until the peer closes the data
			// connection.
			byte[] b = new byte[1024];
			int count = in.read(b);

			while (count != -1) {
				out.write(b, 0, count);
				count = in.read(b);
			}

			out.flush();
		}
	}
}
