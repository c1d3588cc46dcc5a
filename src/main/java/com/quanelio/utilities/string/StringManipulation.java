package com.quanelio.utilities.string;

/**
 * StringManipulation class
 * 
 * This is a single class that contains some basic methods for formatting and manipulating Strings
 * 
 * Methods included in this class are:
 *  pad() - This pads a String on the left or the right side up to a given length.
 *  center() - This pads a String on both sides to center the original String.  The extra padding goes on the right if an uneven amount is needed.
 *  lineBreakMessage(x) - This will convert a string into multiple lines of an arbitrary length.
 *  isStringNumeric() - This tell if a String only contains numeric data
 *  isStringBlank() - This tell if a String contains only spaces
 *  strip() - Strips a character of choice from a String
 *  compressString() - Removes a fixed set of characters from a String
 *
 */
public class StringManipulation {
    /**
     * LEFT, RIGHT and ALL are the only values pad() and strip() take for their side argument;
     * pad() rejects ALL.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int ALL = 2;
    /**
     * Each entry is removed as a literal substring by compressString(), not as a regex, so "[" and
     * "\\" need no escaping here.
     */
    public static final String[] CHARS = {"[", "-", "/", "]", "+", "\\", "\"", " ", ".", ",", "\n", "\r", "\t"};

    private StringManipulation() {
        
    }
    /**
     * This method pads a string to a specific length
     * The padding is added on the side given by pad
     * @param strToPad  to be padded
     * @param padWith   character to pad with
     * @param length    final length of padded string
     * @param pad       side to pad, either LEFT or RIGHT
     * @return          String returned
     * @throws java.lang.Exception  if any inputs are invalid
     */
    public static String pad(String strToPad, String padWith, int length, int pad) throws Exception {
        // Stays empty when the input is already at or over the target length, so pad() never
        // shortens a string.
        String padded = new String();
        String error = new String();
        boolean errorFlag = false;
        
        // start with some validations
        if (strToPad == null) {
            // error because toPad cannot be null
            error = "toPad String cannot be null";
            errorFlag = true;
        }
        // An empty padWith is rejected too, because the pad count below divides by its length.
        if (padWith == null || padWith.length() == 0) {
            // error because padWith cannot be null
            if (error.length() > 0) {
                error += " and ";
            }
            error += "padWith String cannot be null";
            errorFlag = true;
        }
        if ((pad != LEFT) && (pad != RIGHT)) {
            // error because pad has to be one of the provided values
            if (error.length() > 0) {
                error += " and ";
            }
            error += "padPosition must be LEFT or RIGHT";
            errorFlag = true;
        }
        
        // All failed checks are collected first so one exception reports every bad argument,
        // joined with " and ".
        if (errorFlag) {
            throw new Exception(error);
        }
        
        // only build padding if the string is shorter than the target length
        if (strToPad.length() < length) {
            double totalPad = length - strToPad.length();
            double padStringLength = padWith.length();
            // Rounds up so a multi-character pad string fully covers the gap, e.g. a gap of 5 with
            // "ab" needs 3 copies, giving 6 characters before the trim.
            int padCount = (int) Math.ceil(totalPad / padStringLength);
                
            for (int x=0; x < padCount; x++) {
                padded += padWith;
            }
            // if I have over-padded, remove extra from padded
            if (padded.length() > (length - strToPad.length())) {
                // Trims the excess from the end of the padding, so a multi-character pad keeps its
                // leading characters: "ab" over a gap of 5 gives "ababa".
                padded = padded.substring(0, length - strToPad.length());
            }
        }
        
        // RIGHT places the original first with padding after it; anything else reaching here is
        // LEFT.
        if (pad == RIGHT) {
            // pad the right side
            padded = strToPad + padded;
        } else {
            // pad the left side
            padded += strToPad;
        }
        
        return padded;
    }
    
    /**
     * This method centers a string to a specific length
     * The method will pad on both sides with equal amounts, padding string on right if odd number
     * @param strToCenter to be centered
     * @param padWith     character to pad with
     * @param length      final length of padded string
     * @return            String returned
     * @throws java.lang.Exception  if any inputs are invalid
     */
    public static String center(String strToCenter, String padWith, int length) throws Exception {

        String padded = new String();
        String error = new String();
        
        // start with some validations
        if (strToCenter == null) {
            // error because toCenter cannot be null
            error = "toCenter String cannot be null";
        }
        if (padWith == null || padWith.length() == 0) {
            // error because padWith cannot be null
            if (error.length() > 0) {
                error += " and ";
            }
            error += "padWith String cannot be null";
        }
        if (error.length() > 0) {
            throw new Exception(error);
        }
        
        // only pad if the string is shorter than the target length, otherwise cut it
        if (strToCenter.length() < length) {
            double totalPad = length - strToCenter.length();
            double padStringLength = padWith.length();
            // The odd extra column goes to the right: a gap of 5 gives 2 on the left and 3 on the
            // right.
            int leftPad = (int) Math.floor(totalPad / 2);
            int rightPad = (int) Math.ceil(totalPad / 2);
            int leftPadCount = (int) Math.ceil(leftPad / padStringLength);
                
            for (int x=0; x < leftPadCount; x++) {
                padded += padWith;
            }
            // if I have over-padded, remove extra from padded
            if (padded.length() > leftPad) {
                padded = padded.substring(0, leftPad);
            }
            
            padded += strToCenter;
            
            int rightPadCount = (int) Math.ceil(rightPad / padStringLength);
            
            for (int x=0; x < rightPadCount; x++) {
                padded += padWith;
            }
            // The right padding is trimmed against the whole result length, since the left part
            // and the original are already in place.
            if (padded.length() > length) {
                padded = padded.substring(0, length);
            }
        } else {
            // When the string is at least the target length it is cut to exactly length characters
            // rather than returned as is.
            padded = strToCenter.substring(0, length);
        }

        return padded;
    }
    
    /**
     * This will convert a string into one continuous message,
     * while breaking the message into multiple lines of an arbitrary length
     * 
     * @param msg   String to process
     * @param breakOn   regular expression to break up line on
     * @param maxLineSize maximum size of each line
     * @return    message returned
     */
    public static String lineBreakMessage(String msg, String breakOn, int maxLineSize) {
        // breakOn is a regular expression, so a single "." or "|" splits on every character or
        // every empty match rather than the literal.
        String[] segments = msg.split(breakOn);
        String linedMessage = new String();
        int lineCount = 0;
        // segments that still fit on the current line are appended to it
        for (String segment: segments) {
            // lineCount counts characters already on the current line, including one for each
            // delimiter written after a segment.
            if ((lineCount + segment.length()) < maxLineSize) {
                linedMessage += segment;
                // Only a one-character pattern can be written back as a delimiter; longer patterns
                // are dropped from the output, except the escaped backslash handled next.
                if (breakOn.length() < 2) {
                    // all assuming that a break on is a single character
                    linedMessage += breakOn;
                    lineCount++;
                } else if (breakOn.equals("\\\\")) {
                    linedMessage += "\\";
                    lineCount++;
                }
                // Together with the increment above, each short segment advances the count by its
                // length plus two.
                lineCount += segment.length() + 1;
            } else {
                // if the segment is greater than our max line size, break it up into pieces
                String parsedSegment = segment;
                // Splits an over-long segment into chunks of exactly maxLineSize, each on its own
                // line once the message has content.
                while (parsedSegment.length() > maxLineSize) {
                    if (lineCount > 0) {
                        linedMessage += "\n";
                    }
                    linedMessage += parsedSegment.substring(0, maxLineSize);
                    lineCount = maxLineSize;
                    parsedSegment = parsedSegment.substring(maxLineSize);
                }
                // The remainder always starts a new line and sets the count afresh, with the
                // delimiter written after it as for a short segment.
                linedMessage += "\n" + parsedSegment
                        + (breakOn.length() < 2 ? breakOn : (breakOn.equals("\\\\") ? "\\" : ""));
                lineCount = parsedSegment.length() + 1;
            }
        }
        return linedMessage;
    }
    
    /**
     * Wraps the char as a one-character pattern, so regex metacharacters such as '.' still act as
     * patterns.
     */
    public static String lineBreakMessage(String msg, char breakOn, int maxLineSize) {
        return lineBreakMessage(msg, Character.toString(breakOn), maxLineSize);
    }
    
    /**
     * This will convert a string into one continuous message,
     * while breaking the message into multiple lines of an arbitrary length
     * 
     * @param msg   String to process
     * @param maxLineSize maximum size of each line
     * @return    message returned
     */
    public static String lineBreakMessage(String msg, int maxLineSize) {
        // Breaks on single spaces.
        return lineBreakMessage(msg, ' ', maxLineSize);
    }
    
    /**
     * This method strips a character from a String
     * 
     * @param line      String to process
     * @param stripChar character to strip
     * @param position  either LEFT or RIGHT or ALL
     * @return          a string trimmed on the appropriate side
     * @throws Exception declared for callers, the input checks do not throw it
     */
    public static String strip(String line, char stripChar, int position) throws Exception {
        String stripped = new String();
        String error = new String();
        
        // start with some validations
        if (line == null) {
            // error because toStrip cannot be null
            error = "toStrip String cannot be null";
        }
        if ((position != LEFT) && (position != ALL) && (position != RIGHT)) {
            // error because position has to be one of the provided values
            if (error.length() > 0) {
                error += " and ";
            }
            error = "stripPosition must be LEFT, RIGHT or ALL";
        }
        
        // strip from the right
        if (position == RIGHT) {
            // Scans from the end for the last character that is not stripChar; setting x to -1
            // ends the loop.
            for (int x = line.length() - 1; x >= 0; x--) {
                char checked = line.charAt(x);
                if (checked != stripChar) {
                    // If every character equals stripChar, this is never reached and the result
                    // stays empty.
                    stripped = line.substring(0, x + 1);
                    x = -1;
                }
            }
        } else if (position == LEFT) {
            // strip from the left
            for (int x = 0; x < line.length(); x++) {
                char checked = line.charAt(x);
                if (checked != stripChar) {
                    // Setting x to the length afterwards ends the scan at the first kept
                    // character.
                    stripped = line.substring(x);
                    x = line.length();
                }
            }
        } else {
            // strip every occurrence
            char[] segments = line.toCharArray();
            for (int x = 0; x < segments.length; x++) {
                char checked = segments[x];
                
                if (checked != stripChar) {
                    stripped += Character.toString(checked);
                }
            }
        }
        
        return stripped;
    }
    
    /**
     * This method returns a boolean indicating whether or not a passed
     * String only contains numeric data.
     * 
     * @param numberString String to be checked
     * @return boolean returned whether it is numeric or not
     */
    public static boolean isStringNumeric(String numberString) {
        boolean numString = true;
        // An empty string passes as numeric because the loop never runs.
        char[] characters = numberString.toCharArray();
        
        for (int x=0; x < characters.length; x++) { // will loop to end or error
            // A minus sign is accepted only as the first character; dots are accepted anywhere and
            // any number of times, so "-", "." and "1.2.3" all pass.
            if (((x != 0) || (characters[x] != '-')) 
                    && ((characters[x] < '0') || (characters[x] > '9')) && (characters[x] != '.')) {
                // a non-numeric character was found, so stop checking
                numString = false;
                x = characters.length;
            }
        }
        
        return numString;
    }
    
    /**
     * This method simply returns a boolean as to whether this string is
     * nothing but spaces
     * @param inString
     * @return true if string only contains spaces
     */
    public static boolean isStringBlank(String inString) {
        boolean blank = true;
        // Null and empty strings both count as blank; only the space character is checked, not
        // tabs or newlines.
        if (inString != null) {
            int loop = 0;
            while (blank && (loop < inString.length())) {
                if (inString.charAt(loop++) != ' ') {
                    blank = false;
                }
            }
        }
        return blank;
    }
    
    
    /**
     * Method that returns a compressed and usually all lower case version of a String
     * @param uncompressed string to compress
     * @param toLowerCase boolean indicating if string returned should be lowercase
     * @return returned String
     */
    public static String compressString(String uncompressed, boolean toLowerCase) {
        String compress = uncompressed;
        // Removals run in array order over the whole string, so every listed character is gone
        // whatever its position.
        for (String CHAR : CHARS) {
            compress = compress.replace(CHAR, "");
        }
        if (toLowerCase) {
            compress = compress.toLowerCase();
        }
        return compress;
    }
}
