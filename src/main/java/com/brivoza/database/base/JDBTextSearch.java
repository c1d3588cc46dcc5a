/*
 * Holds one immutable text-search request: the input text, how that text is read (keywords or
 * VQL), and two flags for case sensitivity and similar words. Equality, hashing and the readable
 * form all cover the same four values, so equal searches hash alike.
 */
package com.brivoza.database.base;

public class JDBTextSearch implements JDBSelection
{
    private String mInputText;
    private JDBTextSearchInputType mInputType;
    private boolean mCaseSensitive;
    private boolean mSimilarWords;

    /**
     * Defaults to VQL input, not case sensitive, with similar words included.
     */
    public JDBTextSearch( String inputText )
    {
        this( inputText, JDBTextSearchInputType.VQL, false, true );

    }

    public JDBTextSearch( String inputText, JDBTextSearchInputType inputType,
                        boolean caseSensitive, boolean similarWords )
    {
        if ( null == inputText )
        {
            throw new NullPointerException( "inputText" );
        }
        if ( null == inputType )
        {
            throw new NullPointerException( "inputType" );
        }
        mInputText = inputText;
        mInputType = inputType;
        mCaseSensitive = caseSensitive;
        mSimilarWords = similarWords;

    }

    public boolean equals( Object obj )
    {
        if ( obj == this )
        {
            return true;
        }

        if ( !(obj instanceof JDBTextSearch) )
        {
            return false;
        }
        JDBTextSearch textSearchObj = (JDBTextSearch) obj;

        // Input types can be compared with == because each deserialized type resolves back to its
        // shared instance.
        return textSearchObj.mInputText.equals( mInputText ) &&
               textSearchObj.mInputType == mInputType &&
               textSearchObj.mCaseSensitive == mCaseSensitive &&
               textSearchObj.mSimilarWords == mSimilarWords;
    }

    public String getInputText()
    {
        return mInputText;
    }

    public JDBTextSearchInputType getInputType()
    {
        return mInputType;
    }

    public boolean isCaseSensitive()
    {
        return mCaseSensitive;
    }

    public boolean includesSimilarWords()
    {
        return mSimilarWords;
    }

    public int hashCode()
    {
        int hash = 17;
        hash = 37 * hash + mInputText.hashCode();
        hash = 37 * hash + mInputType.hashCode();
        // Each flag adds 0 when true and 1 when false; text and type are never null here because
        // the constructor rejects null.
        hash = 37 * hash + ( mCaseSensitive ? 0 : 1 );
        hash = 37 * hash + ( mSimilarWords ? 0 : 1 );
        return hash;
    }

    /**
     * For input "cat" with the defaults this yields "cat [VQL, not case sensitive, includes
     * similar words]".
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer( 100 );
        buf.append( mInputText );
        buf.append( " [" );
        buf.append( mInputType );
        buf.append( ", " );
        if ( mCaseSensitive )
        {
            buf.append( "case sensitive" );
        }
        else
        {
            buf.append( "not case sensitive" );
        }
        buf.append( ", " );
        if ( mSimilarWords )
        {
            buf.append( "includes similar words" );
        }
        else
        {
            buf.append( "does not include similar words" );
        }
        buf.append( "]" );
        return buf.toString();
    }
}
