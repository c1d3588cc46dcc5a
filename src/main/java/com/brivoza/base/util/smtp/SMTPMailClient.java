package com.brivoza.base.util.smtp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SMTPMailClient class.
 * 
 * A class to send mail via SMTP.
 */
public class SMTPMailClient {

    /**
     * Constructor
     * 
     * @param hostName
     *            the name of the SMTP server
     * @throws NullPointerException
     * @throws IOException
     * @throws UnknownHostException
     */
    public SMTPMailClient(String hostName) throws NullPointerException,
            IOException, UnknownHostException
    {
        if (hostName != null)
        {
            /* Try opening a connection to the SMTP server */
            address = InetAddress.getByName(hostName);
            socket = new Socket(address, SMTP_PORT);
            in = new BufferedReader(new InputStreamReader(socket
                    .getInputStream()));
            out = new DataOutputStream(socket.getOutputStream());

            /* Set the closed flag to false */
            closed = false;
        }
        else
        {
            throw new NullPointerException(
                    "Host name is null in SMTPMailClient");
        }
    }

    /**
     * Sends a single email
     * 
     * @param msg
     *            the message to send
     * @throws IOException
     */
    public void send(MailMessage msg) throws IOException
    {
        if (closed)
        {
            throw new IOException(
                    "SMTPMailClient was closed, can not be used again");
        }

        EmailAddress sender = msg.getSender();
        EmailAddress[] recipients = msg.getRecipients();

        /* Read the initial response from the server */
        readReply();

        /* Say who we are */
        out.writeBytes(msg.format("HELO ", sender.getDomainAddressName()));

        /* Read in the response */
        readReply();

        /* Say who the message is from */
        out.writeBytes(msg.format("mail from:", sender.getEmailAddress()));

        /* Once again read the response */
        readReply();

        /* Add the recipients */
        for (int i = 0; i < recipients.length; i++)
        {
            out.writeBytes(msg.format("rcpt to:", recipients[i]
                    .getEmailAddress()));

            /* Read in the response */
            readReply();
        }

        /* Start the data section */
        out.writeBytes("data\r\n");

        /* Get the response */
        readReply();

        /* Add the subject */
        out.writeBytes(msg.format("Subject:", msg.getSubject()));

        /*
         * A blank line is required between the subject and the start of the
         * message
         */
        out.writeBytes("\r\n\r\n");

        /* Add the data */
        out.writeBytes(dotStuff(msg.getData()));

        /* Leave a blank line and post the message */
        out.writeBytes("\r\n.\r\n");

        /* Get the response */
        readReply();

        /* Tell the server to quit */
        out.writeBytes("quit\r\n");

        /* Read the final response */
        in.readLine();
    }

    /**
     * Reads one reply line and throws if the server reported an error.
     */
    private String readReply() throws IOException
    {
        String reply = in.readLine();
        if (reply == null || reply.startsWith("4") || reply.startsWith("5"))
        {
            throw new IOException("SMTP server replied: " + reply);
        }
        return reply;
    }

    /**
     * Doubles a leading '.' on every line of the message data, as SMTP
     * requires, so that the data cannot end the DATA section early.
     * 
     * @param data
     *            the message data
     * @return the data as it is sent to the server
     */
    private static String dotStuff(String data)
    {
        StringBuffer buf = new StringBuffer(data.length() + 16);
        boolean lineStart = true;
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            if (lineStart && c == '.')
            {
                buf.append('.');
            }
            buf.append(c);
            // Only LF marks a new line, so a dot after a bare CR is not doubled; "a\n.b" becomes
            // "a\n..b".
            lineStart = (c == '\n');
        }
        return buf.toString();
    }

    /**
     * Close the connection if not already closed.
     */
    public void finalize()
    {
        close();
    }

    /**
     * Closes the connection to the SMTP server.
     */
    public void close()
    {
        try
        {
            // The flag makes close idempotent, so finalize after an explicit close does nothing.
            if (!closed)
            {
                socket.close();
                closed = true;
            }
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
    }

    private Socket socket;

    private DataOutputStream out;

    private BufferedReader in;

    private InetAddress address;

    private boolean closed;

    /* Port SMTP uses */
    private static final int SMTP_PORT = 25;
}
