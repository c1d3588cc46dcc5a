package com.brivoza.base.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;

/**
 * Sends one plain-text message to one recipient over a plain SMTP connection on port 25, checking
 * the server's reply code after every command.
 */
public class SMTPMailer
{

	/** Constant, the closing command*/
	private static String ClosingCommand="221";
	/** Constant, the mail system ready */
	private static String MailSystemReady ="220";
	/** Constant, the command completed*/
	private static String CommandCompleted="250";
	/** Constant, the start of the mail message*/
	private static String StartMailMessage="354";

	/** Variable, the name of the host */
	private String HOST="";

	/** Variable, the identifier for the HELO command*/
	private String HELO="";

	/** Variable, the sender*/
	private String FROM="";

	/** Variable, the recepient*/
	private String TO= "";

	/** Variable, the recepient name*/
	private String TONAME="";

	/** Variable, the subject*/
	private String SUBJ="";

	/** Variable, the message*/
	private String MESG="";

	/** Variable, the buffered reader, to read data*/
	private BufferedReader din;

	/** Variable, the print writer, to write data*/
	private PrintWriter pout;

	/**
	 *  Method will confirm if the correct code was returned from the SMTP Server
	 *
	 *  @param code - the correct code that should be returned
	 *  @exception Exception - Will occur if the correct code is not returned
	 */
	private void expect(String code) throws Exception
	{
		System.out.println(code);
		// Commands are only buffered by print; flushing here sends the pending command before its
		// reply is read.
		pout.flush();
		String resp=din.readLine();
		if (!resp.startsWith(code))
			throw new Exception(resp);
		// A multi-line reply repeats the code followed by a dash on every line but the last; those
		// lines are skipped so the next expect reads the next reply.
		while (resp.startsWith(code+"-"))
			resp = din.readLine();
	}

	/**
	 * Removes line breaks so a value cannot inject extra SMTP commands or headers.
	 */
	private static String stripLineBreaks(String value)
	{
		return value == null ? null : value.replace("\r", "").replace("\n", "");
	}

	/**
	 * Method to set the recipient
	 *
	 * @param t
	 */
	public void setTO(String t){
		TO = stripLineBreaks(t);
	}

	/**
	 * Method to set the name of the host
	 *
	 * @param t
	 */
	public void setHOST(String t){
		HOST = t;
	}

	/**
	 * Method to set the name of the recipient
	 *
	 * @param t
	 */
	public void setTONAME(String t){
		TONAME = stripLineBreaks(t);
	}

	/**
	 * Method to set the from identifier for the SMTP hello command
	 *
	 * @param h
	 */
	public void setHELO(String h){
		HELO = stripLineBreaks(h);
	}

	/**
	 * Method to set the subject
	 *
	 * @param s
	 */
	public void setSUBJ(String s){
		SUBJ = stripLineBreaks(s);
	}

	/**
	 * Method to set the address of the sender
	 *
	 * @param f
	 */
	public void setFROM(String f){
		FROM = stripLineBreaks(f);
	}

	/**
	 * Method to send mail to the recipient stored in To variable, using the sender stored
	 * in the FROM variable
	 *
	 * @return mailSent - true/false, if mail was successfully sent or not
	 */
	public boolean send_mail()
	{
		boolean mailSent=true;
		Socket s=null;

		try
		{
			s=new Socket(HOST,25);

			din = new BufferedReader(new InputStreamReader(s.getInputStream()));

			pout=new PrintWriter(new OutputStreamWriter(s.getOutputStream()));

			expect(MailSystemReady);
			pout.print("HELO "+HELO+"\r\n");

			expect(CommandCompleted);
			pout.print("MAIL FROM:<"+FROM+">\r\n");

			expect(CommandCompleted);
			pout.print("RCPT TO:<"+TO+">\r\n");

			expect(CommandCompleted);
			pout.print("DATA\r\n");

			expect(StartMailMessage);
			pout.print("MIME-Version: 1.0\r\n");
			pout.print("To: "+TONAME+"\r\n");
			pout.print("Subject: "+SUBJ+"\r\n");
			pout.print("Content-Type: TEXT/PLAIN; CHARSET=us-ascii");
			pout.print("\r\n\r\n");


			BufferedReader stringin=new BufferedReader(new StringReader(MESG));
			// The body is split into lines here and each is written with a CRLF ending, whatever
			// line breaks MESG used.
			while (stringin.ready())
			{
				String str=stringin.readLine();
				if (str == null)
					break;
				// Dot-stuff lines so they are not read as the end of the message
				if (str.startsWith("."))
					str="."+str;
				pout.print(str+"\r\n");
			}

			// A line holding only a dot ends the message data.
			pout.print("\r\n.\r\n");

			expect(CommandCompleted);
			pout.print("QUIT\r\n");
			expect(ClosingCommand);
		}
		catch(Exception e)
		{
			// Any failure, including an unexpected reply code, gives false; the exception itself
			// is dropped.
			mailSent=false;
		}
		finally
		{
			if (s != null)
			{
				try
				{
					s.close();
				}
				catch(Exception e)
				{
				}
			}
		}

		return mailSent;
	}

	/**
	 * Method to set the message
	 *
	 * @param s
	 */
	public void setMESG(String s)
	{
		// The body is not stripped of line breaks; send_mail splits it into lines and dot-stuffs
		// each one.
		MESG = s;
	}

}
