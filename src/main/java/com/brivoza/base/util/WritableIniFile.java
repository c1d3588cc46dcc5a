package com.brivoza.base.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is simple utility class to read and write INI file format.
 * 
 */
public class WritableIniFile
{
    private static final String OPENBRACE = "[";
    private static final String EQUALSIGN = "=";
    private String iniFileName;
    private List iniFileVector = new ArrayList();
    /**
     * Constructor
     * @param anIniFileName
     * @throws IOException
     */
    public WritableIniFile(final String anIniFileName)
    throws IOException
    {
        if( null != anIniFileName )
        {
            this.iniFileName = anIniFileName;
            this.load();
        }
        else
        {
            throw new IOException("anIniFileName must not null");
        }
    }

    private void load()
    throws IOException
    {
        BufferedReader iniFileReader = new BufferedReader(new FileReader(this.iniFileName));
        try
        {
            String curLine = null;
            while( null != (curLine = iniFileReader.readLine()))
            {
                // Lines are stored trimmed, so the whole file is written back without its original
                // leading and trailing spaces.
                this.iniFileVector.add(curLine.trim());
            }           
        }
        finally
        {
            iniFileReader.close();
        }
    }

    private void flush()
    throws IOException
    {
        // The whole file is rewritten from the in-memory lines on every change.
        PrintStream iniFileStream = new PrintStream(new FileOutputStream(new File(this.iniFileName)));
        try
        {
            Iterator iterator = this.iniFileVector.iterator(); 
            while(iterator.hasNext())
            {
                String keyInfo = (String)iterator.next(); 
                iniFileStream.println(keyInfo);
            }
        }
        finally
        {
            iniFileStream.close();
        }
    }

    /**
     * Set a key in the [SPEC LOCATIONS] section.
     * @param keyName 
     * @param keyValue
     * @throws IOException
     */
    public synchronized void setSpecLocation(final String keyName,final String keyValue)
    throws IOException
    {
        if( null != keyName && null != keyValue && 0!=keyName.length()&& 0!=keyValue.length())
        {
            this.setProperty("[SPEC LOCATIONS]", keyName, keyValue);
        }
        else
        {
            throw new InvalidParameterException("keyName or keyValue can not be null or empty string");
        }
    }

    
    /**
     * Sets general properties in both the in memory and on file copy of the INI
     * @param sectionName
     * @param keyName
     * @param keyValue
     * @throws IOException
     */
    public synchronized void setProperty(final String sectionName, final String keyName, final String keyValue)
    throws IOException
    {
        String keyInfo = this.formatKeyInfo(keyName, keyValue);
        // Needs an exact match of the whole trimmed line, so the section name must include the
        // brackets, as in [SPEC LOCATIONS].
        int sectionIndex = this.iniFileVector.indexOf(sectionName);
        if( sectionIndex > -1 )
        {
            int keyNameIndex = this.getKeyNameIndex(sectionIndex, keyName);
            if( keyNameIndex > -1 )
            {
                //key name does exist, modify its value
                this.iniFileVector.set(keyNameIndex, keyInfo);
            }
            else
            {
                //key name does not exist, add right after the section header
                this.iniFileVector.add(sectionIndex+1, keyInfo);
            }
        }
        else
        {
            //section does not exist, append new section and key info at the end.
            this.iniFileVector.add("");
            this.iniFileVector.add(sectionName);
            this.iniFileVector.add(keyInfo);
        }
        this.flush();
    }
    

    /**
     * Remove space and tab from the text.
     * @param text
     * @return text without space and tab
     */
    private String removeWhiteSpace(final String text)
    {
        if( text.length() < 1 )
        {
            return text;
        }
        char src[] = text.toCharArray();
        char dest[] = new char[text.length()];
        int actualLength = 0;
        for(int i=0;i<text.length();i++)
        {
            if( ' ' != src[i] && '\t' != src[i])
            {
                dest[actualLength++] = src[i];
            }
        }
        // The array is sized to the whole text, so unused slots stay as null characters; trim
        // removes them because they are below a space.
        return new String(dest).trim();
    }
    
    /**
     * Get the key name index in the inifile vector, and remember it is this->iniFileVector, index must be between 0 and 
     * this->iniFileVector.size()
     * @param sectionINDEX index of the section that this key belongs to 
     * @param keyName
     * @return key name index in the inifile vector, -1 if not found. lower boundary is sectionIndex,  upper boundary is
     * either the new section start line or this->iniFileVector.size()
     */
    private int getKeyNameIndex(int sectionINDEX, final String keyName)
    {
        int line = sectionINDEX;
        List subList = this.iniFileVector.subList(sectionINDEX, this.iniFileVector.size());
        Iterator iterator = subList.iterator();
        // skip the section header itself
        iterator.next();
        while( iterator.hasNext() )
        {
            String currentLine = (String)iterator.next();
            // Spaces and tabs are removed before matching, so "key = v" matches key=; a key name
            // that itself holds spaces will never match.
            currentLine = this.removeWhiteSpace(currentLine);
            if( currentLine.startsWith(OPENBRACE) )
            {
                return -1;
            }
            line++;
            // line counts from the header, so it gives the position of this line in the full list.
            if( currentLine.startsWith(keyName + this.EQUALSIGN) )
            {
                return line;
            }
        }
        return -1;

    }
    
    /**
     * Format a key name and key value to a string which can be written to the inifilename directly
     * @param keyName
     * @param keyValue
     * @return String
     */
    private String formatKeyInfo(final String keyName, final String keyValue)
    {
        return keyName+this.EQUALSIGN+keyValue;
    }
    
    public String getFileName()
    {
        return this.iniFileName;
    }

}
