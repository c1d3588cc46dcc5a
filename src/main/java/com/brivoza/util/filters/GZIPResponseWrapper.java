package com.brivoza.util.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Implementation of <b>HttpServletResponseWrapper</b> that works with
 * GzipResponseStream to compress content.
 */

public class GZIPResponseWrapper extends HttpServletResponseWrapper
{
	//This is the original response that we will wrap.	
	protected HttpServletResponse pOrigResponse = null;
	//The servlet output stream that will compress our content
	protected ServletOutputStream pStream = null;
	//The writer will be our PrintWriter that is downstream from the ServletOutputStream
	protected PrintWriter pWriter = null;

	/**
	 * Calls the parent constructor which creates a ServletResponse adaptor
	 * wrapping the given response object.
	 */
	public GZIPResponseWrapper(HttpServletResponse response)
	{
		super(response);
		pOrigResponse = response;
	}


	/**
	 * Creates and returns a GZIPResponseStream on the original response
	 */
	public ServletOutputStream createOutputStream() throws IOException
	{
		return (new GZIPResponseStream (pOrigResponse));
	}


	/**
     * Finish the response by flushing the data to the client 
     * and close any streams that are still open.
	 */
	public void finishResponse()
	{
		try
		{
			// Based on if the PrintWriter or the ServletOutputStream is already used
			// flush and close our data stream to force the data out to the client.
			if (pWriter != null && !isCommitted())
			{
				pWriter.flush();
				pWriter.close();
			}
			else if (pStream != null && !isCommitted())
			{
				pStream.flush();
				pStream.close();
			}
		}
		catch (IOException e)
		{
			System.out.println("Exception in GZIP Filter: " + e.toString());
		}
	}


	/**
	 * Flush buffers and write output
	 */
	public void flushBuffer() throws IOException
	{
		try
		{
			// Flush errors are printed and swallowed, so callers never see an IOException from
			// here.
			if (pStream != null && !isCommitted()) {
				pStream.flush();
			}
		}
		catch (IOException e)
		{
			System.out.println("Exception in GZIP Filter: " + e.toString());
		}
	}


	/**
     * Ignored; the compressed length is set when the stream is closed.
	 * @param length int Number of bytes
	 */
	public void setContentLength(int length)
	{
	}


        /*
	 * returns the ServletOutputStream
	 * @return ServletOutputStream
	 * @exception IOException if an input/output error occurs
	 */
	public ServletOutputStream getOutputStream()
		throws IOException
	{
		
		// If the stream already exists then return it
		if (pStream != null) {
			return (pStream);
		}

		// If already used a Writer then error
		if (pWriter != null)
		{
			throw new IllegalStateException("getWriter() has already been called!");
		}

		// if not started the data stream then create it.
		if (pStream == null) {
			pStream = createOutputStream();
		}
    
		return (pStream);

	}


	/**
	 * returns a PrintWriter 
	 * @exception IOException if an input/output error occurs
	 */
	public PrintWriter getWriter() throws IOException
	{

		//If already written to the writer, return it
		if (pWriter != null) {
			return (pWriter);
		}

		// If the output stream is already in use, wrap it
		if (pStream != null)
		{
			// A writer made over an existing stream, like one created fresh below, uses the
			// response character encoding.
			pWriter = new PrintWriter (new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
			return (pWriter);
		}
		
		// If no data has been written then
		// Create the ZipResponseStream and use it for creating the writer.
		pStream = createOutputStream();
		pWriter = new PrintWriter(new OutputStreamWriter(pStream, getCharacterEncoding()));

		return (pWriter);
	}

}
