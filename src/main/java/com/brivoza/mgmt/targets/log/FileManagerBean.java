/*
 * Exposes listings, sizes, modification times and contents of files under absolute directories,
 * and posts a file's lines to a URL. Each operation is gated by the abstract canView and
 * canViewContent checks a subclass supplies. Every public method first runs the same steps on the
 * directory: null check, absolute path, existence, is-a-directory, then canView. The file-level
 * methods then resolve the name against that directory and check the file itself. Directory
 * failures are logged at WARNING and raised as SCFException code 108, file authorization failures
 * as 109 and read failures as 110, while getCanViewFileContent folds every failure into false and
 * send reports HTTP problems as a status code.
 */
package com.brivoza.mgmt.targets.log;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public abstract class FileManagerBean {
	
	/**
	 * Static and public, so all instances and any subclass log through the one logger named after
	 * this class.
	 */
	public static final Logger logger = Logger.getLogger(FileManagerBean.class.getName());

    /**
     * Default constructor 
     */
    public FileManagerBean() {
    }
    
    /**
     * Returns the bare names of readable non-directory entries directly inside the directory, in
     * whatever order File.listFiles yields them. An existing but empty directory gives an empty
     * array rather than an error.
     */
    public java.lang.String[] listFiles(java.lang.String directory) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to listFiles");    		
    	}
    	File base = new File(directory);
    	// A relative path such as logs would be resolved against the JVM's working directory, so
    	// only absolute paths pass; the failure is logged before it is thrown so the refusal
    	// appears in the agent log as well as reaching the caller.
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	

    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	// canView runs only after existence and type are confirmed, so the subclass check sees
    	// only real directories here.
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	// load the list of files in this directory       	
    	final List fileNames = new ArrayList();
    	// The filter drops subdirectories and files the process cannot read; canView is not
    	// applied to each file here, only to the directory, unlike listDirectories.
    	File[] matchingFiles = base.listFiles(new FilenameFilter() {
			// only add readable files
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				return !file.isDirectory() && file.canRead();    			
			}
    	});
    	for(int i = 0; i != matchingFiles.length; i++){
    		fileNames.add(matchingFiles[i].getName());
    	}            
    	// The raw List holds only Strings, so copying into a presized String array and casting
    	// gives the typed result.
    	return (String[])fileNames.toArray(new String[fileNames.size()]);
    }

    /**
     * Runs the same checks and readable-file filter as listFiles, but each entry carries size and
     * modification time as well as the name.
     */
    public java.lang.String[] listFilesWithDetail(java.lang.String directory) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to listFiles");    		
    	}
    	File base = new File(directory);
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	

    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listFiles;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	// load the list of files in this directory, each as name, size and modification time separated by tabs
    	final List fileNames = new ArrayList();
    	File[] matchingFiles = base.listFiles(new FilenameFilter() {
			// only add readable files
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				return !file.isDirectory() && file.canRead();    			
			}
    	});
    	for(int i = 0; i != matchingFiles.length; i++){
    		// Each entry is name, tab, length in bytes, tab, File.lastModified in milliseconds
    		// since the epoch; a 2048-byte file app.log gives app.log, a tab, 2048, a tab, then
    		// its milliseconds value. Callers split on the tab character to recover the three
    		// fields.
    		fileNames.add(new StringBuffer().append(matchingFiles[i].getName()).append("\t").append(matchingFiles[i].length()).append("\t").append(matchingFiles[i].lastModified()).toString());
    	}            
    	return (String[])fileNames.toArray(new String[fileNames.size()]);
    }
    
    /**
     * Returns names of subdirectories, so the result can be narrower than the directory's real
     * contents because each candidate must also pass canView.
     */
    public java.lang.String[] listDirectories(java.lang.String directory) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to listDirectories");    		
    	}
    	File base = new File(directory);
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listDirectories;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	

    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listDirectories;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listDirectories;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to listDirectories;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	// load the list of sub directories in this directory
    	final List fileNames = new ArrayList();
    	File[] matchingFiles = base.listFiles(new FilenameFilter() {
			// only add viewable sub directories
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				// canView is evaluated per subdirectory inside the filter, so unauthorized
				// subdirectories are silently omitted rather than causing an exception.
				return file.isDirectory() && !".".equals(name) && !"..".equals(name) && canView(file);    			
			}
    	});
    	for(int i = 0; i != matchingFiles.length; i++){
    		fileNames.add(matchingFiles[i].getName());
    	}            
    	return (String[])fileNames.toArray(new String[fileNames.size()]);
    }

    /**
     * Only canView is checked on the file, not canViewContent, because only its length is exposed.
     * File.length yields 0 for a name that does not exist, so a missing file that canView accepts
     * returns 0 rather than an error.
     */
    public long getFileSize(java.lang.String directory, java.lang.String fileName) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to getFileSize");    		
    	}
    	if(fileName == null){
            throw new NullPointerException("Invalid null directory specified to getFileSize");    		
    	}
    	File base = new File(directory);
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	
    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	// The name is resolved relative to the already validated directory, so file-level checks
    	// below apply to base joined with fileName.
    	File file = new File(base, fileName);
    	if(!this.canView(file)){
    		String message = new StringBuffer().append("Invalid file '").append(file.getAbsolutePath()).append("' passed to getFileSize;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		// Code 109 separates a refused file from the 108 codes used for every directory
    		// problem.
    		throw new SCFException(109L, message);    		
    	}
    	// return the file's size
    	return file.length();    	
    }

    /**
     * Follows the same checks as getFileSize. File.lastModified returns 0 when the file is missing
     * or cannot be read, so 0 can stand for either case.
     */
    public long getLastModified(java.lang.String directory, java.lang.String fileName) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to getFileSize");    		
    	}
    	if(fileName == null){
            throw new NullPointerException("Invalid null directory specified to getFileSize");    		
    	}
    	File base = new File(directory);
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	
    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to getFileSize;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	File file = new File(base, fileName);
    	if(!this.canView(file)){
    		String message = new StringBuffer().append("Invalid file '").append(file.getAbsolutePath()).append("' passed to getFileSize;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(109L, message);    		
    	}
    	// return the file's last modification time
    	return file.lastModified();    	
    }

	/**
	 * Answers whether the user can access this file
	 * @param file the file
	 * @return <code>true</code> if the user can access the file.
	 */
	protected abstract boolean canView(File file);

	/**
	 * Answers whether the user can access this content in this file
	 * @param file the file
	 * @return <code>true</code> if the user can access the content.
	 */
	protected abstract boolean canViewContent(File file);

    /**
     * Answers whether the user can view the content of this file
     * @param directory the directory
     * @param fileName the file
     * @return <code>true</code> if the user can view the content of the file, false otherwise (for example, if the user can't view the directory, or the file)
     */
    public boolean getCanViewFileContent(java.lang.String directory, java.lang.String fileName){
    	// The try covers the null checks too, so the NullPointerException and SCFException thrown
    	// inside are caught below; callers get only a boolean with no reason attached.
    	try {
	    	if(directory == null){
	            throw new NullPointerException("Invalid null directory specified to send");    		
	    	}
	    	if(fileName == null){
	            throw new NullPointerException("Invalid null directory specified to send");    		
	    	}
	    	File base = new File(directory);
	    	if(!base.isAbsolute()){ // the directory must be absolute
	    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location is not absolute.").toString();
	    		logger.log(Level.WARNING, message);
	    		throw new SCFException(108L, message);
	    	}    	
	    	// check authorization
	    	if(!base.exists()){
	    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location does not exist.").toString();
	    		logger.log(Level.WARNING, message);
	    		throw new SCFException(108L, message);
	    	}
	    	if(!base.isDirectory()){
	    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location is not a directory").toString();
	    		logger.log(Level.WARNING, message);
	    		throw new SCFException(108L, message);    		
	    	}
	    	if(!this.canView(base)){
	    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified directory is not authorized for retrieval").toString();
	    		logger.log(Level.WARNING, message);
	    		throw new SCFException(108L, message);    		
	    	}
	    	File file = new File(base, fileName);
	    	// Both checks must pass; because of short-circuit evaluation canViewContent is
	    	// consulted only when canView already accepted the file.
	    	return this.canView(file) && this.canViewContent(file);
    	} catch (Throwable t){
    		// Catching Throwable also turns exceptions from the subclass checks into false.
    		return false;
    	}
    }

    /**
     * Returns the contents of a file as a string, decoded with the given character set.
     * When no character set is given, IBM1047 is used on os400 and ISO-8859-15 elsewhere.
     * @param directory the absolute directory
     * @param fileName the file within the directory
     * @param characterSetName the character set of the file, may be null or empty
     * @return String containing the contents of a file
     * @throws SCFException if the directory or file is invalid, not authorized, or cannot be read
     */
    public java.lang.String getFileContent(java.lang.String directory, java.lang.String fileName, java.lang.String characterSetName) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to send");    		
    	}
    	if(fileName == null){
            throw new NullPointerException("Invalid null directory specified to send");    		
    	}
    	// Logged at FINE before validation, so the attempt is recorded even when a later check
    	// rejects it.
    	logger.log(Level.FINE, "Attempting to read the contents of {0} in directory {1}", new Object[]{fileName, directory});
    	File base = new File(directory);
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	
    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	File file = new File(base, fileName);
    	// Reading content needs both the file-level view right and the content right, stricter
    	// than getFileSize, which needs only canView.
    	if(!this.canView(file) || !this.canViewContent(file)){
    		String message = new StringBuffer().append("Invalid file '").append(file.getAbsolutePath()).append("' passed to send;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(109L, message);    		
    	}
    	// A name that is null or only whitespace counts as missing; E1Agent is consulted only in
    	// that case because of short-circuit evaluation. For example a charset of a single space
    	// trims to empty and, on any platform other than os400, becomes ISO-8859-15.
    	if((characterSetName == null || "".equals(characterSetName.trim())) && "os400".equals(E1Agent.getAgent().getPlatform())){
    		characterSetName = "IBM1047";
    	} else if(characterSetName == null || "".equals(characterSetName.trim())){
    		characterSetName = "ISO-8859-15";
    	}
    	logger.log(Level.FINE, "Reading the contents of {0} using character set {1}", new Object[] {file.getAbsolutePath(), characterSetName});
    	Reader reader = null;
    	try {
    		// The buffer holds one char per byte of the file, which matches the decoded length for
    		// single-byte character sets such as both defaults.
    		CharBuffer buffer = CharBuffer.allocate((int)file.length());
    		reader = new InputStreamReader(new FileInputStream(file), characterSetName);
    		// The read fills the buffer's backing array directly, which leaves the buffer position
    		// untouched; resetting it to 0 makes toString return everything from the start up to
    		// the limit, which is the full capacity.
    		reader.read(buffer.array());
    		buffer.position(0);
	    	logger.log(Level.FINE, "Successfully read the contents of {0} using character set {1}", new Object[] {file.getAbsolutePath(), characterSetName});
    		return buffer.toString();
    	} catch (Throwable t){
    		String message = new StringBuffer().append("Unable to retrieve the content of the file '").append(file.getAbsolutePath()).append("' passed to send.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(110L, message, t);    		    		
    	} finally { 
    		// The reader is still null when opening the stream or building the reader failed; a
    		// failure on close is only logged so it does not replace the returned string or the
    		// 110 exception.
    		if(reader != null){
    			try {
    				reader.close();
    			} catch (Throwable t){
    	    		logger.log(Level.WARNING, new StringBuffer().append("Unable to close the reader opened to read the contents of the file '").append(file.getAbsolutePath()).append("'.").toString(), t);
    			}
    		}
    	}
    }
    
    /**
     * Returns the HTTP status of a POST that streams the file to the given URL. 404 is also
     * returned without contacting any server when the URL is empty, and after any protocol or I/O
     * failure, so a 404 can come from either side.
     */
    public int send(java.lang.String directory, java.lang.String fileName, java.lang.String servlet, java.lang.String charset) throws SCFException{
    	if(directory == null){
            throw new NullPointerException("Invalid null directory specified to send");    		
    	}
    	if(fileName == null){
            throw new NullPointerException("Invalid null directory specified to send");    		
    	}
    	File base = new File(directory);
    	if(!base.isAbsolute()){ // the directory must be absolute
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location is not absolute.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}    	
    	// check authorization
    	if(!base.exists()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location does not exist.").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);
    	}
    	if(!base.isDirectory()){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified location is not a directory").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	if(!this.canView(base)){
    		String message = new StringBuffer().append("Invalid directory '").append(directory).append("' passed to send;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(108L, message);    		
    	}
    	File file = new File(base, fileName);
    	if(!this.canView(file) || !this.canViewContent(file)){
    		String message = new StringBuffer().append("Invalid file '").append(file.getAbsolutePath()).append("' passed to send;  the specified directory is not authorized for retrieval").toString();
    		logger.log(Level.WARNING, message);
    		throw new SCFException(109L, message);    		
    	}
    	// This check comes after authorization, so a refused file raises 109 even when the URL is
    	// empty.
    	if(servlet == null || servlet.length() == 0){
    		logger.warning("Unable to download component:  invalid URL specified");
    		return 404;
    	}
    	
		// A new client per call means no connection state is shared between sends.
		HttpClient client = new HttpClient();
		PostMethod postmethod = new PostMethod(servlet);
    	// A null charset falls back to ISO-8859-15 inside the entity; the os400 default used by
    	// getFileContent does not apply here.
    	RequestEntity requestEntity = new FileRequestEntity(file, charset);
    	postmethod.setRequestEntity(requestEntity);
    	try {
    		// executeMethod returns the server's status, such as 200; non-success statuses are
    		// passed back unchanged rather than raised.
    		return client.executeMethod(postmethod);
    	} catch (HttpException e) {
    		logger.log(Level.WARNING, new StringBuffer().append("Unable to open specified component ").append(servlet).toString(), e);
	  		return 404;
    	} catch (IOException e) {
    		logger.log(Level.WARNING, new StringBuffer().append("Unable to open specified component ").append(servlet).toString(), e);
	  		return 404;
    	} finally {
    		// Releasing in finally frees the connection on the success path and on both failure
    		// paths alike.
    		postmethod.releaseConnection();
    	}
    }
    
    /**
     * Inner class handed to the HTTP client, which calls writeRequest to stream the body while the
     * request is being sent.
     */
    public class FileRequestEntity implements RequestEntity {

    	private File file = null;
    	private String charset = null;
    	
    	/**
    	 * @param file the file whose lines are posted
    	 * @param charset the character set of the file, ISO-8859-15 when null
    	 */
    	public FileRequestEntity(File file, String charset) {
    		super();
    		this.file = file;
    		// Stores the character set used to decode the file; the outgoing body is always
    		// re-encoded as UTF-8 by writeRequest.
    		this.charset = charset!=null?charset:"ISO-8859-15";
    	}    
    	
    	/**
    	 * Reporting true is consistent with writeRequest opening a fresh stream on the file each
    	 * time, so the client may write the body again if it resends the request.
    	 */
    	public boolean isRepeatable() {
    		return true;
    	}

    	/**
    	 * Declares UTF-8 whatever the file's own character set, matching the writer created in
    	 * writeRequest.
    	 */
    	public String getContentType() {
    		return "text/plain; charset=UTF-8";
    	}

    	/**
    	 * Decodes the file with the stored charset and writes each line followed by
    	 * BufferedWriter.newLine, which uses the platform line separator. A file holding a, CRLF,
    	 * b is therefore sent on a Unix host as a, LF, b, LF, and a final line break is always
    	 * added.
    	 */
    	public void writeRequest(OutputStream out) {
    		try {
    			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), charset));
    			BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
    			try {
    				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
    					writer.write(line);
    					writer.newLine();
    				}
    			} finally {
    				// The writer is flushed but not closed, which pushes its buffered bytes into
    				// out while leaving the client's output stream open for the client to finish.
    				reader.close();
    				writer.flush();
    			}
    		} catch (Throwable t){    		
    		}
    	}

    	/**
    	 * -1 tells the client the body length is unknown, so it does not send a fixed
    	 * Content-Length; the byte count cannot be known ahead because decoding, UTF-8 re-encoding
    	 * and line-separator changes alter it.
    	 */
    	public long getContentLength() {
    		return -1;
    	}
    }
}
