package com.brivoza.base.util;

import java.text.ParseException;

/**
 * A simple tokenizing mechanism.
 */
public class Tokenizer
{
    /**
     * Construct a tokenizer actual string.
     *
     * @param text text to parse
     */
    public Tokenizer( String text )
    {
        super();

        if( text == null )
        {
            throw new NullPointerException( "text" );
        }

        // intialize members
        this.text = text;
        textLength = text.length();
    }

    /**
     * Return the text that has not been tokenized yet.
     * @return The text that has not been tokenized yet.
     */
    public String getRemainingText()
    {
        // Includes any leading spaces not yet skipped, and the text of a peeked token is already
        // past the cursor.
        return this.text.substring( this.cursor );
    }

    /**
     * Return the text this object is tokenizing
     */
    public String getText()
    {
        return text;
    }

    /**
     * Return true if there are more tokens to be parsed.
     */
    public boolean hasMoreTokens()
    {
        // check for peek token
        if( peekToken != null )
        {
            return true;
        }

        // check for eof
        synchronized( parseLock )
        {
            // Skips spaces as a side effect, so a later nextToken starts on a non-space character;
            // only Unicode space characters count, so tabs and newlines are not skipped.
            while( cursor < textLength )
            {
                char ch = text.charAt( cursor );
                if( !Character.isSpaceChar( ch ) )
                {
                    return true;
                }

                cursor++;
            }
        }

        // no more tokens
        return false;
    }

    /**
     * Parse the next token.
     * @return The next token.
     * @throws ParseException On parsing error.
     */
    public String nextToken() throws ParseException
    {
        // check for peek token
        synchronized( peekTokenLock )
        {
            if( peekToken != null )
            {
                String token = peekToken;
                peekToken = null;
                return token;
            }
        }

// get the next token
        synchronized( parseLock )
        {

          // skip whitespace
            char ch = ' ';
            boolean active = false;
            while( !active )
            {
                if( cursor >= textLength )
                {
                    // Reached when only spaces remain; callers should check hasMoreTokens first.
                    throw new ParseException( "Parsing error", textLength );
                }
                ch = text.charAt( cursor );
                if( !Character.isSpaceChar( ch ) )
                {
                    active = true;
                }
                else
                {
                    cursor++;
                }
            }

            int begin = cursor;
            int end;
            switch( ch )
            {
                case SINGLE_QUOTE:
                case DOUBLE_QUOTE:
                    // A quoted token keeps both quotes; with no closing quote it runs to the end
                    // of the text, so 'abc gives the token 'abc.
                    end = text.indexOf( ch, cursor + 1 );
                    end = end < 0 ? textLength : end + 1;
                    cursor = end;
                    break;

                default:
                    if( Character.isLetter( ch ) )
                    {
                        // The cursor still points at the first letter, which passes the test, so
                        // the token is that letter plus any following letters or digits: ab12+
                        // gives ab12.
                        for( active = false; !active && cursor < textLength; )
                        {
                            if( Character.isLetterOrDigit( text.charAt( cursor ) ) )
                            {
                                cursor++;
                            }
                            else
                            {
                                active = true;
                            }
                        }

                        end = cursor;
                    }
                    else if( Character.isDigit( ch ) )
                    {
                        for( active = false; !active && cursor < textLength; )
                        {
                            ch = text.charAt( cursor );
                            // Dots are taken freely, so 1.2.3 is one token and no number format is
                            // checked.
                            if( Character.isDigit( ch ) || ch == '.' )
                            {
                                cursor++;
                            }
                            else
                            {
                                active = true;
                            }
                        }

                        end = cursor;
                    }
                    else
                    {
                        // Any other character, such as an operator or punctuation mark, is a token
                        // of length one.
                        end = ++cursor;
                    }
                    break;
            }

            // return token
            return text.substring( begin, end );
        }
    }

    /**
     * Peek but don't parse the next token. The next call to #nextToken()
     * will return the same token.
     * @return The peek token.
     * @throws ParseException On parsing error.
     */
    public String peekToken() throws ParseException
    {
        // remember peek token
        synchronized( peekTokenLock )
        {
            // nextToken is called while peekTokenLock is held; it takes that same lock again,
            // which Java allows because monitors are re-entrant.
            if( peekToken == null )
            {
                peekToken = nextToken();
            }

            // return token
            return peekToken;
        }
    }

    /**
     * Skip one token.
     * @throws ParseException On parsing error.
     */
    public void skipToken() throws ParseException
    {
        // forget about the peek token
        synchronized( peekTokenLock )
        {
            if( peekToken != null )
            {
                peekToken = null;
                return;
            }
        }

        // get the next token
        nextToken();
    }

    //#region Constants

    private static final char SINGLE_QUOTE = '\'';

    private static final char DOUBLE_QUOTE = '\"';

    //#endregion Constants

    //#region Data Members

    /**
     * The text  cursor.
     */
    private int cursor = 0;

    /**
     * The text this object is parsing.
     */
    private String text;

    /**
     * The length of the text being parsed.
     */
    private int textLength;

    /**
     * The lock for parsing.
     */
    private Object parseLock = new Object();

    /**
     * The token to peek next.
     */
    private String peekToken = null;

    /**
     * The lock for the peek token.
     */
    private Object peekTokenLock = new Object();

    //#endregion Data Members

    /**
     * Start the test sequence.
     * @param args Array of input strings to split into tokens.
     */
    public static final void main( String args[] )
    {
        try
        {
            // Loads this class by name only once and caches it in tokenizerClass before printing
            // it.
            System.out.println( tokenizerClass ==
                                null ? ( tokenizerClass = classForName( "com.brivoza.base.util.Tokenizer" ) ) : tokenizerClass );


            System.out.println();
            for( int i = 0; i < args.length; i++ )
            {
                System.out.println( new StringBuffer().append( "    args[" ).append( i ).append( "] = \"" ).append( args[i] ).append( "\"" ).toString() );

                System.out.println();
                Tokenizer tokenizer = new Tokenizer( args[i] );
                while( tokenizer.hasMoreTokens() )
                {
                    System.out.println( new StringBuffer().append( "        token = \"" ).append( tokenizer.nextToken() ).append( "\"" ).toString() );
                }

                System.out.println();
            }

        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }
    }

    static Class tokenizerClass;

    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e )
        {
            // Turns the checked exception into an error and keeps the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
        }
    }

}
