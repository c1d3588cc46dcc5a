/*
 * Loads the jdbj.ini settings into a shared singleton and answers typed lookups by section and
 * key. The first load happens in the constructor. A failure is kept as a JDBException that every
 * lookup rethrows until a later load succeeds. Contents come from the default file unless a Reader
 * has been supplied through overrideIniContents, after which refreshConfigCache stops reloading.
 */
package com.brivoza.database.impl.config;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IniFile;
import com.brivoza.base.util.IniFileLoader;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

public final class JDBConfig
{
    public static final String DEFAULT_JDBJ_INI = "jdbj.ini";

    private static E1Logger sE1Logger = JdeLog.getE1Logger( JDBConfig.class );

    /**
     * Replaced as a whole on each successful load and left unchanged when a load fails, but
     * lookups then throw before reaching it.
     */
    private IniFile mIniFile = null;

    /**
     * Null after a successful load; set when the last load failed, so lookups fail with the
     * bootstrap error instead of reading stale or missing contents.
     */
    private JDBException mInitException = null;

    /**
     * Serializes the loads started by the constructor, overrideIniContents and refreshConfigCache.
     */
    private Object mLock = new Object();

    private Reader mOverridingIniContents = null;

    /**
     * Built during class initialization, so the first getInstance call triggers the initial file
     * load.
     */
    private static final JDBConfig SINGLETON = new JDBConfig();

    public static JDBConfig getInstance()
    {
        return SINGLETON;
    }

    private JDBConfig()
    {
        load();
    }

    /**
     * Each lookup first rethrows a stored load failure, and it throws the same exception object
     * every time.
     */
    public boolean getBooleanConfigValue( String section, String key ) throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getBooleanValue( section, key );
    }

    public boolean getBooleanConfigValue( String section, String key, boolean defaultValue ) throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getBooleanValue( section, key, defaultValue );
    }

    public int getIntConfigValue( String section, String key ) throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getIntValue( section, key );
    }

    public int getIntConfigValue( String section, String key, int defaultValue ) throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getIntValue( section, key, defaultValue );
    }

    public String getConfigValue( String section, String key ) throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getValue( section, key );
    }

    public String getConfigValue( String section, String key, String defaultValue )
        throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getValue( section, key, defaultValue );
    }

    public Map getSection( String section )
        throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.getSection( section );
    }

    public boolean ifSectionExists(String sectionName) throws JDBException
    {
        if(mInitException != null)
            throw mInitException;
        return mIniFile.sectionExists(sectionName);
    }

    private void load()
    {
        synchronized( mLock )
        {
            try
            {
                // An overriding reader, once set, replaces the file; later refreshes keep the
                // contents loaded from it.
                if(mOverridingIniContents == null)
                    mIniFile = IniFileLoader.load(DEFAULT_JDBJ_INI);
                else
                    mIniFile = new IniFile( mOverridingIniContents );
                // Clearing the error only after a load succeeds lets a later refresh recover from
                // an earlier failure.
                mInitException = null;
            }
            catch(Exception e)
            {
                // Any exception from locating or parsing the file is caught and wrapped, so
                // building the singleton does not fail because of one.
                mInitException = new JDBException(JDBErrorCode.BOOTSTRAP_ERROR, e, e.toString());
            }
        }
    }

    /**
     * The reader is read once here; refreshConfigCache keeps the contents loaded from it, since a
     * consumed reader may not yield the same contents twice.
     */
    public void overrideIniContents(Reader overridingIniContents)
    {
        if(overridingIniContents == null)
            throw new NullPointerException( "overridingIniContents" );
        mOverridingIniContents = overridingIniContents;

        if(sE1Logger.isDebug())
            sE1Logger.debug(LogUtils.SYS_JDBJ,
                            "Overriding ini contents with an input stream.", null, null, null);
        load();
    }

    /**
     * Rereads the default file only; once an override is set this does nothing.
     */
    public void refreshConfigCache()
    {
        if(mOverridingIniContents == null)
            load();
    }

    /**
     * Resolves the default file name even when an override supplies the contents.
     */
    public String getConfigFile() throws IOException
    {
        return IniFileLoader.getAbsoluteFileName(DEFAULT_JDBJ_INI);
    }
}
