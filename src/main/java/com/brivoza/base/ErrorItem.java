package com.brivoza.base;

import com.brivoza.base.util.Statics;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Generic error object
 * <p>
 * Provides the foundation for a data component of the error system.
 * <p>
 */
public class ErrorItem implements Serializable
{
    /**
     * A fixed serial version keeps serialized error items readable as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 901833407686L;

	//
	// Public Class Constants
	// ------------------------------------------------------------------------------------------------------

	/**
	 * Error levels
	 *
	 *<code>int</code> type
	 */
	public static final int ERROR_LEVEL_NONE = 0;
	public static final int ERROR_LEVEL_ERROR = 1;
	public static final int ERROR_LEVEL_WARNING = 2;
	public static final int ERROR_LEVEL_INFORMATIONAL = 3;

	//
	// Private Instance Variables
	// ------------------------------------------------------------------------------------------------------
	private String mError;
	private String mSubText;
	private String mAlphaDescriptionTemplate;
	private String mGlossaryTextTemplate;
    private String mFileName;

	private int mErrorLevel;
	private int mIdItem;
    private int mLineNumber;


	/**
	 * Default error constructor; the values are filled in through the setters.
	 *
	 */
	public ErrorItem()
	{
	}

	/**
	 * This is a fully qualified error constructor.
	 *
	 * @param pErrorLevel -- This is the error level
	 *
	 * @param pIDItem -- the ID code that identifies the item that generated the error
	 *
	 * @param pSZError -- the name of the item generating the error, ie "stApplication"
	 *
	 * @param pSubText -- the input data, pipe "|" delimited
	 *
	 * @param pAlphaDescriptionTemplate -- the message that will displayed to the user
	 *
	 * @param pGlossaryTextTemplate -- the description of this message
	 *
	 */
	public ErrorItem(int pErrorLevel, int pIDItem, String pSZError, String pSubText, String pAlphaDescriptionTemplate, String pGlossaryTextTemplate)
	{
		mErrorLevel = pErrorLevel;
		mIdItem = pIDItem;
		mError = pSZError;
		mSubText = pSubText;
		mAlphaDescriptionTemplate = pAlphaDescriptionTemplate;
		mGlossaryTextTemplate = pGlossaryTextTemplate;
	}

	/**
	 * Method to set the special error code for display on the generic error page
	 *
	 */
	public void setSZError(String newValue)
	{
		mError = newValue;
	}

	/**
	 * Method to get the special error code for display on the generic error page
	 *
	 */
	public String getSZError()
	{
		return mError;
	}

	/**
	 * Method to set the subtext for display on the error page
	 *
	 */
	public void setSubText(String newValue)
	{
		mSubText = newValue;
	}

	/**
	 * Method to get the subtext for display on the error page
	 *
	 */
	public String getSubText()
	{
		return mSubText;
	}

	/**
	 * Method to set the error level
	 *
	 *<ul>
	 * <li><b>ERROR_LEVEL_NONE</b></li>
	 * <li><b>ERROR_LEVEL_ERROR</b></li>
	 * <li><b>ERROR_LEVEL_WARNING</b></li>
	 * <li><b>ERROR_LEVEL_INFORMATIONAL</b></li>
	 *</ul>
	 *
	 *@args newValue int level indicator
	 */
	public void setErrorLevel(int newValue)
	{
		mErrorLevel = newValue;
	}

	/**
	 * Method to get the error level
	 *
	 *<ul>
	 * <li><b>ERROR_LEVEL_NONE</b></li>
	 * <li><b>ERROR_LEVEL_ERROR</b></li>
	 * <li><b>ERROR_LEVEL_WARNING</b></li>
	 * <li><b>ERROR_LEVEL_INFORMATIONAL</b></li>
	 *</ul>
	 *
	 *@return int level indicator
	 */
	public int getErrorLevel()
	{
		return mErrorLevel;
	}

	/**
	 * Method to set the item identification
	 *
	 *@args int
	 */
	public void setIDItem(int newValue)
	{
		mIdItem = newValue;
	}

	/**
	 * Method to get the item identification
	 *
	 *@return int item identification
	 */
	public int getIDItem()
	{
		return mIdItem;
	}

	/**
	 * Method to set the error text template
	 *
	 *@args String
	 */
	public void setAlphaDescriptionTemplate(String newValue)
	{
		mAlphaDescriptionTemplate = newValue;
	}

	/**
	 * Method to get the error text template
	 *
	 *@return String
	 */
	public String getAlphaDescriptionTemplate()
	{
		return mAlphaDescriptionTemplate;
	}

	/**
	 * Method to set the heading template
	 *
	 *@args String
	 */
	public void setGlossaryTextTemplate(String newValue)
	{
		mGlossaryTextTemplate = newValue;
	}

	/**
	 * Method to get the heading template
	 *
	 *@return String
	 */
	public String getGlossaryTextTemplate()
	{
		return mGlossaryTextTemplate;
	}

	/**
	 * Method to get the resultant error text
	 *
	 */
	public String getAlphaDescription()
	{
		return substituteText(getAlphaDescriptionTemplate());
	}

	/**
	 * Method to get the resultant heading text
	 *
	 */
	public String getGlossaryText()
	{
		return substituteText(getGlossaryTextTemplate());
	}

	/**
	 * Method to get the resultant text with values substituted in for
	 * the &x tokens
	 *
	 */
	public String substituteText(String pTemplate)
	{
		return substituteText(pTemplate, getSubText());
	}


	/**
	 * Method to get the resultant text with values substituted in for
	 * the &x tokens
	 *
	 */
	public static String substituteText(String pTemplate, String pSubText)
	{
		// If either the sub text or the template is null, the template comes back unchanged.
		if ((pSubText != null) && (pTemplate != null))
		{
			// Pipe-separated values fill the placeholders in order. For example, sub text "A|B"
			// turns "&1 is &2" into "A is B". Empty fields between two pipes are skipped by the
			// tokenizer, which shifts the later values down.
			StringTokenizer st = new StringTokenizer(pSubText, "|");
			int numTokens = st.countTokens();

			for (int i=0; i<numTokens; i++)
			{
				// The placeholders are replaced from &1 upward, so with ten or more values, "&1"
				// is substituted inside "&10" before "&10" itself is reached.
				pTemplate = Statics.replace(pTemplate, "&" + (i+1), st.nextToken());
			}
		}
		return pTemplate;
	}

    /**
     * Sets the name of the file which generated this error
     *
     */
    public void setFileName(String newValue)
    {
        mFileName = newValue;
    }

    /**
     * Returns the mFileName
     *
     */
    public String getFileName()
    {
        return mFileName;
    }

    /**
     * Sets the file line number where this error occurred
     *
     */
    public void setLineNumber(int newValue)
    {
        mLineNumber = newValue;
    }

    /**
     * Returns the line number of where this error occurred
     *
     */
    public int getLineNumber()
    {
        return mLineNumber;
    }


	/**
	 * Method to dump out errors for debugging
	 *
	 */
	public void debug()
	{
		// The file name and line number are not printed here, although toString includes them.
		Statics.print("mError: " + mError);
		Statics.print("mSubText: " + mSubText);
		Statics.print("mAlphaDescriptionTemplate: " + mAlphaDescriptionTemplate);
		Statics.print("mGlossaryTextTemplate: " + mGlossaryTextTemplate);
		Statics.print("mErrorLevel: " + mErrorLevel);
		Statics.print("mIdItem: " + mIdItem);
	}

    public String toString()
    {
		final int INITIAL_BUFFER = 256;
        StringBuffer buffer = new StringBuffer(INITIAL_BUFFER);

        buffer.append("mError: ");
        buffer.append(mError);
        buffer.append('\n');
        buffer.append("mSubText: ");
        buffer.append(mSubText);
        buffer.append('\n');
        buffer.append("mAlphaDescriptionTemplate: ");
        buffer.append(mAlphaDescriptionTemplate);
        buffer.append('\n');
        buffer.append("mGlossaryTextTemplate: ");
        buffer.append(mGlossaryTextTemplate);
        buffer.append('\n');
        buffer.append("mErrorLevel: ");
        buffer.append(mErrorLevel);
        buffer.append('\n');
        buffer.append("mIdItem: ");
        buffer.append(mIdItem);
        buffer.append('\n');

        buffer.append("mFileName: ");
        buffer.append(mFileName);
        buffer.append('\n');
        buffer.append("mLineNumber: ");
        buffer.append(mLineNumber);
        buffer.append('\n');

        return buffer.toString();
    }
}
