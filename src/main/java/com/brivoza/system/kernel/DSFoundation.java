package com.brivoza.system.kernel;

import com.brivoza.base.datatypes.JDECalendar;
import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.DataConverter;
import com.brivoza.system.lib.JdeError;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

/**
 * A structure is laid out by its format string. flatten, inflate and sizeOfStruct all walk it
 * through processFormatString, so the field order and sizes follow from that string alone.
 */
public abstract class DSFoundation implements DSInterface, Serializable
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(DSFoundation.class.getName());
    
    /**
     * The separator used to format user-specific dates.  For example,
     * it might be "/" or ".".
     * @return The date separator
     */
    public abstract String getDateSeparator();

    /**
     * The date format string.
     * The result of <code>getDateFormatString()</code>
     * should be something along the lines of "mdy" or "dmy" or "ymd".
     *
     * @return The date format string
     */
    public abstract String getDateFormatString();

    /**
     * The member of the structure with the given item ID, as named in the format string.
     */
    public abstract Object getItem(int itemID);

    public abstract void setItem(int itemID, Object obj);
    
    //flatten writes every item of the structure to the stream
    //in the order given by the format string
	public void flatten(JdeOutputStream os)
		throws IOException
	{
        processFormatString(
            new Action()
            {
                public void process(int itemID, char dataType, int length)
                    	throws IOException
                {
                    //Retrieve the data item
                    Object objItem = getItem(itemID);

                    //Write the data to the output stream
                    writeObject(dataType, length, objItem, os);
                }
            }
        );
	}
	//inflate reads every item of the structure from the stream
	//and sets it on the structure
	public void inflate(JdeInputStream is)
		throws IOException
	{
        processFormatString(
            new Action()
            {
                public void process(int itemID, char dataType, int length)
                    	throws IOException
                {
                    //Read the data from the stream
                    Object objItem = readObject(dataType, length, is);

                    //Set the data to the appropriate item.
                    setItem(itemID, objItem);
                }
            }
        );        
	}

    /**
     * Processes the format string, executing a process function at each item found.
     *
     * @param action the action executed for each item
     * @throws IOException
     */
    void processFormatString(Action action)
        throws IOException
    {
        int index = 0;
        int formatLen = 0;
        char dataType = 0;
        int length = 0;
        int digitValue = 0;
        int structPos = 0; //Data structure field counter.

        String formatString = getFormatString();
        // An empty format string makes charAt throw at the first read, because the do loop runs
        // before any length check.
        formatLen = formatString.length();

        // Each entry is one type letter followed by an optional decimal count. For example,
        // "i3c10s" gives three int fields, one 10-character string field and one short, at
        // positions 0 to 4.
        do
        {
            /*Get the data type of the current item.*/
            dataType = formatString.charAt(index++);

            /*Reset length.*/
            length = 0;

            while ((index != formatLen) &&
                    Character.isDigit(formatString.charAt(index)))
            {
                /*Extract data length. Note that string lengths measured in
                  characters are multiplied by 2 later*/
                digitValue = (formatString.charAt(index++) - '0');
                // The digits are read as base 10. Very long digit runs can overflow int.
                length = (length*10) + (digitValue);
            }

            if( length == 0 )
                length = 1; //Valid should be >= 1.

            for( int itemCount = 0; itemCount < length; itemCount++)
            {
                // For 'c' the count is the string length in characters, not a repeat count. One
                // field is passed with that length, and the break below stops after it.
                action.process(structPos, dataType, ((dataType == 'c') ? length : 1));

                // Field positions run through the whole string, so inserting an entry shifts the
                // position of every later field.
                structPos++; //Increment the data structure field counter.

                // Don't read in string data of more than one char/row.
                if( dataType == 'c' )
                    break;
            }
        } while( index != formatLen );
    }

    private void writeObject(char dataType, int length, Object objItem, JdeOutputStream os)
        throws IOException
    {
        switch( dataType )
        {
            // short
            case 's':
                short sValue = DataConverter.toShort(objItem);
                os.writeShort(sValue);
                break;

            // integer
            case 'i':
                int iValue = DataConverter.toInteger(objItem);
                os.writeInt(iValue);
                break;

            // unicode string of n (length) unicode characters
            case 'c':

                // write a unicode string of the specified length
                String str = DataConverter.toString(objItem);
                os.writeUnicodeStringPad(str, length);
                break;

            // long
            case 'l':
                // longs are written as 4-byte integers
                int lValue = DataConverter.toInteger(objItem);
                os.writeInt(lValue);
                break;

            // MathNumeric
            case 'm':
                os.writeMathNumeric(DataConverter.toMathNumeric(objItem));
                break;

            // U Time
            case 'u':
                try
                {
                    if (objItem instanceof JDECalendar)
                    {
                    	os.writeUTime((JDECalendar)objItem);
                    }
                    else
                    {
                    	if (sE1Logger.isDebug())
                    	{
                    		sE1Logger.debug(LogUtils.SYS_KERNEL, "null UTime value received", null, null, null);
                    	}
                    	// Anything that is not a JDECalendar, including null, is written as a null
                    	// UTime, not rejected.
                    	os.writeUTime((JDECalendar)null);
                    }
                }
                catch( ClassCastException ex )
                {
                	sE1Logger.severe(LogUtils.SYS_KERNEL, "trying os.writeUtime", null, null, ex);
                    throw new JdeError(ex.getMessage());
                }
                break;

            case 'd':
                try
                {
                	SqlDate cal =
                		DataConverter.toDate(objItem, getDateSeparator(), getDateFormatString());
                	
                	os.writeDate(cal);
                }
                catch( ParseException ex )
                {
                	sE1Logger.severe(LogUtils.SYS_KERNEL, "trying os.writeDate", null, null, ex);
                    throw new JdeError(ex.getMessage());
                }
                break;

            default:
                // An unknown type letter stops the whole flatten at this field, after the fields
                // before it have already been written.
                throw new JdeError("unknown OneWorld data type: [" + dataType + "]");
        }
    }

    /*This is the internal function that reads the actual data item from the
      input stream.*/
    private Object readObject(char dataType, int length, JdeInputStream is)
        throws IOException
    {
        switch( dataType )
        {
            case 's':
                return new Short(is.readShort());
        
            case 'i':
                return new Integer(is.readInt());
        
            case 'c':
                // length is the character count from the format string, the same value the write
                // pads to.
                return is.readUnicodeString(length);
        
            case 'u':
            	return is.readUTime();
                
            case 'm':
                return is.readMathNumeric();
        
            case 'd':
                return is.readDate();
        
            case 'l':
                return new Integer(is.readInt());
        
            default:
                throw new JdeError("unknown OneWorld data type: [" + dataType + "]");
        }
    }
    
    /**
     * Computes the size (in bytes) of a data structure from its
     * format string.
     * 
     * @param formatString the structure's format string.
     *
     * @return the size (in bytes)
     */
    public static int sizeOfStruct(String formatString)
    {
        final String forStr = formatString;
        
        // A stub structure that only gives the format string. Size counting never reads or writes
        // data, so its getters can return null.
        DSFoundation struct = new DSFoundation()
        {
            public void setItem(int itemID, Object data)
            {
            }

            public Object getItem(int itemID)
            {
                return null;
            }            
            
            public void setItemWithID(int fieldID, Object data)
            {
            }

            public Object getItemWithID(int fieldID)
            {
                return null;
            }
            
            public String getDateSeparator()
            {
                return null;
            }
            
            public String getDateFormatString()
            {
                return null;
            }
            
            public String getFormatString()
            {
                return forStr;
            }
        };
        
        /**
         * Determines the size of this structure.  
         */
        class SizeOfAction implements Action
        {
            int structSize = 0;
            
            public void process(int dataIndex, char dataType, int length) throws IOException
            {
                int dataSize = 0;

                // Byte sizes per item: s=2, i/l=4, c=2 per character, u=16, d=6, m=49. For
                // example, "i2c10m" is 2*4 + 10*2 + 49 = 77 bytes.
                switch( dataType )
                {
                    case 's':
                        dataSize = (length * 2);  // 2 bytes/item
                        break;

                    case 'i':
                    case 'l':
                        dataSize = (length * 4);  // 4 bytes/item
                        break;

                    case 'c':
                        dataSize = (length * 2);  // 2 bytes/character
                        break;

                    case 'u':
                        dataSize = (length * 16); // 16 bytes/item
                        break;

                    case 'd':
                        dataSize = (length * 6); // 6 bytes/item
                        break;

                    case 'm':
                        dataSize = (length * 49); // 49 bytes/item
                        // An unknown type letter adds 0 bytes here, while flatten and inflate
                        // would throw for it.
                        break;
                }

                // Add the size of this data item.
                structSize += dataSize;
            }
            
        }
        
        SizeOfAction action = new SizeOfAction();
        
        try
        {
            struct.processFormatString(action);
        }
        catch( IOException ex )
        {
        	sE1Logger.severe( LogUtils.SYS_KERNEL, "trying struct.processFormatString", null, null, ex );
        }
        
        // The size counting itself never throws IOException. The value returned is the total added
        // up so far.
        return action.structSize;
    }

    private interface Action
    {
        public void process(int itemID, char dataType, int length)
            throws IOException;
    }
}
