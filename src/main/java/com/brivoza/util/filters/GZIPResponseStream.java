package com.brivoza.util.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation of <b>ServletOutputStream</b> that works with
 * the GZIPFilter class to wrap the clients output stream
 * and send it through a GZIPOutputStream.
 */

public class GZIPResponseStream extends ServletOutputStream
{

	//Use a byte stream as a buffer
	protected ByteArrayOutputStream pBaos = null;
    //Use a GZIp filter to compress the content in the byte output stream
	protected GZIPOutputStream pGzipStream = null;
    //The original HTTP servlet response that will be wrapped.
	protected HttpServletResponse pRes = null;
    //An output stream on the response object so when the response is
  	//closed we can stream out the buffered data.
	protected ServletOutputStream pOutput = null;
    //Used to record the status of this data buffer.
	protected boolean pClosed = false;


	/**
	 * Creates a new GzipResponseStream
	 * 
	 * @param pRes httpResponse object
	 * 
	 * @exception IOException if an input/output error occurs
	 */
	public GZIPResponseStream (HttpServletResponse pRes) throws IOException
	{
		super();
		pClosed = false;
		this.pRes = pRes;
		this.pOutput = pRes.getOutputStream();
		pBaos = new ByteArrayOutputStream();
        // Wrap a byte array output stream with a gzip filter
		pGzipStream = new GZIPOutputStream(pBaos);
	}


	/**
	 * Closes the output stream.
	 * 
	 * @exception IOException if an input/output error occurs
	 */
	public void close () throws IOException
	{
		// close() may run only once. A second call throws, so callers check closed() or rely on
		// the wrapper's commit check.
		if (pClosed)
		{
			throw new IOException("The output stream has already been closed");
		}
        //complete the zip data
		pGzipStream.finish();
        //complete the writing of gzip data to byte buffer
		pGzipStream.flush();
		pGzipStream.close();
        //Convert the byte output stream to a byte array
		byte[] bytes = pBaos.toByteArray();
        // update the response headers only if not committed yet
		if (!pRes.isCommitted())
		{
            // tell the client how much to expect
			pRes.setContentLength(bytes.length);
		}
        //Write the compressed data to the client
		pOutput.write(bytes);
		pOutput.flush();
		pOutput.close();
		// The flag is set only after a successful write. If the write fails part way, the stream
		// still reports open.
		pClosed = true;
	}


	/**
	 * flushes the stream
     * @exception IOException if an input/output error occurs
	 */
	public void flush () throws IOException
	{
		if (pClosed)
		{
			throw new IOException ("Cannot flush a closed output stream");
		}
		// This only pushes data into the in-memory buffer. The client sees nothing until close().
		pGzipStream.flush();
	}

	/**
	 * This operation is not supported.
	 */
	public void reset ()
	{
	}
		
	/**
	 * Writes an integer value to the response
	 * 
	 * @param b integer value will be written to the byte array
	 * @exception IOException if an input/output error occurs
	 */
	public void write (int b) throws IOException
	{
		if (pClosed)
		{
			throw new IOException ("Cannot write to a closed output stream");
		}
		// Only the low 8 bits of b are written, as OutputStream requires.
		pGzipStream.write((byte) b);
	}


	/**
	 * Writes a byte[]
	 * 
	 * @param b byte[] to be written to the stream.
	 * @exception IOException if an input/output error occurs
	 */
	public void write (byte b[]) throws IOException
	{
		write(b, 0, b.length);
	}


	/**
	 * Writes a portion of the byte[]
	 * 
	 * @param b byte array to be compressed to the stream
	 * @param off specify the offset point to start copying from byte array
	 * @param len The number of bytes to copy
	 * @exception IOException if an input/output error occurs
	 */
	public void write (byte b[], int off, int len) throws IOException
	{
		if (pClosed)
		{
			throw new IOException ("Cannot write to a closed output stream");
		}
		pGzipStream.write(b, off, len);
	}


	/**
	 * Determines if the stream is closed
	 * @return boolean true if the stream is closed
	 */
	public boolean closed()
	{
		return (this.pClosed);
	}
}
