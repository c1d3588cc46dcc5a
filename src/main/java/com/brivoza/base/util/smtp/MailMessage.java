package com.brivoza.base.util.smtp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * MailMessage class.
 * 
 * Represents a single mail message to be sent. A message consists of a
 * recipient list, who it is from, the subject and the message content.
 */
public class MailMessage {

    /**
     * Constructor
     * 
     * Constructs a new MailMessage. An exception will be thrown if any of the
     * parameters are null.
     * 
     * @param from
     *            sender
     * @param to
     *            recipient
     */
    public MailMessage(EmailAddress from, EmailAddress to)
        throws NullPointerException
    {
        if (from != null && to != null)
        {
            sender = from;
            recipients = new Vector(5);
            // The first recipient is always present, so getRecipients never returns an empty
            // array.
            recipients.addElement(to);
        }
        else
        {
            throw new NullPointerException("MailMessage");
        }
    }

    /**
     * Adds a recipient
     * 
     * @param rcpt
     *            the recipient to add
     */
    public void addRecipient(EmailAddress rcpt)
    {
        // contains uses EmailAddress.equals, so a recipient differing only in user case is treated
        // as a duplicate and dropped.
        if (rcpt != null && !recipients.contains((Object) rcpt))
        {
            recipients.addElement(rcpt);
        }
    }

    /**
     * Gets the data.
     * 
     * @return the message data
     */
    public String getData()
    {
        StringBuffer retVal = new StringBuffer();
        // A null data set through setData is appended as the text "null".
        retVal.append(data);

        /* For formatting make sure we have empty lines after the data */
        retVal.append("\r\n");

        return retVal.toString();
    }

    /**
     * Gets the list of recipients
     * 
     * @return array of recipients
     */
    public EmailAddress[] getRecipients()
    {
        EmailAddress[] retVal = new EmailAddress[recipients.size()];

        int i = 0;
        for (Enumeration e = recipients.elements(); e.hasMoreElements();)
        {
            retVal[i++] = (EmailAddress) e.nextElement();
        }

        return retVal;
    }

    /**
     * Gets the sender
     * 
     * @return who the message is from
     */
    public EmailAddress getSender()
    {
        return sender;
    }

    /**
     * Gets the subject
     * 
     * @return the subject
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Sets the data
     * 
     * @param d
     *            the data to set
     */
    public void setData(String d)
    {
        data = d;
    }

    /**
     * Sets the message sender
     * 
     * @param from
     *            who the mail is from
     */
    public void setSender(EmailAddress from)
    {
        if (from != null)
        {
            sender = from;
        }
    }

    /**
     * Sets the subject
     * 
     * @param subj
     *            the subject
     */
    public void setSubject(String subj)
    {
        if (subj != null)
        {
            subject = subj;
        }
    }

    /**
     * Formats a SMTP header line
     * 
     * @param cmd
     *            the command to be issued
     * @param arg
     *            parameters for the command
     * @return the complete SMTP line
     */
    public String format(String cmd, String arg)
    {
        // Collapsing CR and LF keeps a value from injecting a second SMTP command, e.g.
        // "a\r\nRSET" becomes "a  RSET".
        String value = arg;
        if (value != null)
        {
            /* A command line must not span more than one line */
            value = value.replace('\r', ' ').replace('\n', ' ');
        }

        StringBuffer buf = new StringBuffer(30);
        buf.append(cmd);
        buf.append(' ');
        // A null arg is written as the text "null"; only non-null values are sanitised.
        buf.append(value);
        buf.append("\r\n");

        return buf.toString();
    }

    private EmailAddress sender;

    private String subject = "";

    private String data = "";

    private Vector recipients;
}
