package com.brivoza.system.xml;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetConnectionClosedException;
import com.brivoza.system.net.JdeNetTimeoutException;
import com.brivoza.system.net.JdeSocket;
import com.brivoza.system.xml.beans.JdeRequest;
import com.brivoza.system.xml.beans.JdeResponse;
import com.brivoza.system.xml.beans.XMLBeans;
import com.brivoza.system.xml.beans.XMLBeansException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class Executes XML application requests.
 */
public class XMLRequest {
    private static E1Logger sE1Logger = JdeLog.getE1Logger(XMLRequest.class);

    private String mHost;
    private int mPort;
    /**
     * Zero until set, either by setTimeout or by an execute call with a timeout other than -1.
     */
    private long mTimeout;
    private byte[] mRequestAsXmlBytes;
    private String mReplyAsXml;

    private long mStartExecuteTime;
    private long mEndExecuteTime;



    /**
     * A constructor taking a host and port number and the XML request.
     *
     * @param host - The host to send the XML request to.
     * @param port - The port number to send the XML request to.
     * @param xmlBytes - The XML bytes to send.
     */
    public XMLRequest(String host, int port, byte[] xmlBytes) {
        this.mHost = host;
        this.mPort = port;
        this.mRequestAsXmlBytes = xmlBytes;
    }



    /**
     * A constructor taking a host and port number and the XML request.
     *
     * @param host - The host to send the XML request to.
     * @param port - The port number to send the XML request to.
     * @param xml - The XML String to send.
     */
    public XMLRequest(String host, int port, String xml) throws UnsupportedEncodingException {
        // Always encoded as UTF-8, matching the UTF-8 decode of the reply.
        this(host, port, xml.getBytes("UTF8"));
    }



    /**
     * A constructor taking a host and port number and the XML request.
     *
     * @param host - The host to send the XML request to.
     * @param port - The port number to send the XML request to.
     * @param jdeRequest - The XML Java Beans JdeRequest.
     */
    public XMLRequest(String host, int port, JdeRequest jdeRequest) throws UnsupportedEncodingException, XMLBeansException {
        this(host, port, XMLBeans.marshal(jdeRequest));
    }



    public long getTimeout() {
        return this.mTimeout;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }



    /**
     * Executing the XML request using the current timeout.
     */
    public String execute() throws IOException {
        return this.execute(-1);
    }



    /**
     * Executing the XML request with a maximum wait timeout.
     */
    public String execute(long timeout) throws IOException {
        JdeSocket js = null;
        boolean goodConnection = true;

        // override the stored timeout when one is given
        if (timeout != -1) {
            this.mTimeout = timeout;
        }

        if (this.sE1Logger.isDebug()) {
            StringBuffer sb = new StringBuffer(286);
            sb.append("execute on host:");
            sb.append(this.mHost);
            sb.append(":");
            sb.append(this.mPort);
            this.sE1Logger.debug(LogUtils.SYS_JDBJ, sb.toString(), null, null, null);
        }
        // The reply is read back from this same message object after execute fills it.
        JdeMsg reqJdeMsg = new JdeMsg(0x34c9, 2, 0);

        reqJdeMsg.addData(this.mRequestAsXmlBytes);

        // Set before checkout so the measured time includes waiting for a connection.
        this.mStartExecuteTime = System.currentTimeMillis();

        try {
            // get a connection
            js = JdeConnectionManager.getManager().checkout(this.mHost, this.mPort, this.mTimeout);

            js.setTimeout(this.mTimeout);

            // send the request
            reqJdeMsg.execute(js);
            
         }
        catch (JdeNetConnectionClosedException jncce) {
            goodConnection = false;
            this.sE1Logger.severe(LogUtils.SYS_JDBJ, "XMLRequest.execute(): " + jncce.getMessage(), null, null, jncce);
            throw jncce;
        }
        catch (JdeNetTimeoutException jnte) {
            // A timeout keeps goodConnection true, so the socket is returned to the pool as usable
            // rather than discarded.
            throw jnte;
        }
        catch (IOException ioe) {
            goodConnection = false;
            this.sE1Logger.severe(LogUtils.SYS_JDBJ, "XMLRequest.execute(): " + ioe.getMessage(), null, null, ioe);
            throw ioe;
        } finally {
            // Closed or failed connections go back through checkinBad so the pool does not hand
            // them out again.
            if (js != null) {
                if (goodConnection) {
                    JdeConnectionManager.getManager().checkin(js);
                } else {
                    JdeConnectionManager.getManager().checkinBad(js);
                }
            }

            // set end time in finally to ensure its done for both success and failure.
            this.mEndExecuteTime = System.currentTimeMillis();
        }

        JdeDataPacket reply = (JdeDataPacket) reqJdeMsg.getPacket(0);

        // Any exception here, not only an encoding one, is logged and turns into a null return.
        try {
            this.mReplyAsXml = new String(reply.getData(), "UTF8");
        }
        catch (Exception ex) {
            this.sE1Logger.severe(LogUtils.SYS_JDBJ, "UTF8 Encodeing not supported:" + ex.toString(), null, null, ex);
            return null;
        }

        if (this.sE1Logger.isDebug()) {
            this.sE1Logger.debug(LogUtils.SYS_JDBJ, "complete", null, null, null);
        }

        // return copy without the trailing terminator character
        return this.mReplyAsXml.substring(0, this.mReplyAsXml.length() - 1);
    }


    /**
     * Execute and convert the reply to a JdeResponse bean.
     *
     * @throws XMLBeansException Thrown when there are problems converting the reply.
     */
    public JdeResponse executeAsBean() throws IOException, XMLBeansException {
        return executeAsBean(-1);
    }



    /**
     * Execute and convert the reply to a JdeResponse bean, with a timeout wait time.
     *
     * @throws XMLBeansException Thrown when there are problems converting the reply.
     */
    public JdeResponse executeAsBean(long timeout) throws IOException, XMLBeansException {
        return XMLBeans.unmarshal(this.execute(timeout));
    }


    /**
     * Return the time when this request was started.
     *
     * @return The request's start time in milliseconds since the beginning of the epoch.
     */
    public long getStartExecuteTime() {
        return this.mStartExecuteTime;
    }



    /**
     * Return the time when this request finished.
     *
     * @return The request's end time in milliseconds since the beginning of the epoch.
     */
    public long getEndExecuteTime() {
        return this.mEndExecuteTime;
    }



    /**
     * Return the total time this request took to execute.
     *
     * @return The amount of time it took to execute this request in milliseconds.
     */
    public long getExecuteTime() {
        // -1 means the request has not finished; an end time is recorded even when execute throws.
        if (this.mEndExecuteTime == 0) {
            return -1;
        } else {
            return this.mEndExecuteTime - this.mStartExecuteTime;
        }
    }
}
