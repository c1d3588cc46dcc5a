package com.brivoza.base.util;

import java.util.Hashtable;

/**
 * Utility class to check for invalid HTML.
 */
public class HTMLFilter {

    private final static String[] sUnsafeTagNames =
        {
            "script", "form", "applet", "object",
            "embed", "base", "style", "body",
            "meta", "iframe", "frame", "xml"
        };

    private final static String[] sUnsafeAttrNames =
        {
            "background", "src", "url", "style",
            "href", "dynsrc", "onclick", "ondblclick",
            "onmousedown", "onmouseup", "onmouseover", "onmousemove",
            "onmouseout", "onkeypress", "onkeydown", "onkeyup",
            "onload", "onunload", "onfocus", "onblur",
            "onsubmit", "onreset", "onselect", "onchange",
            "onabort", "ondragdrop", "onerror", "onmove",
            "onresize"
        };

    private final static String[] sUnsafeAttrValues =
        {
            "javascript", "livescript", "vbscript"
        };

    private final static char[] sUnsafeChars =
        {
            '<', '&', '=', ':'
        };

    private final static String[] sSafeStyleValues =
        {
            "font-weight", "font-style", "text-decoration", "text-align",
            "color", "margin-left", "margin-right"
        };

    private final static boolean[] sUnsafeCharMap = new boolean[128];

    private final static Hashtable sUnsafeTagNamesTable = new Hashtable();
    private final static Hashtable sUnsafeAttrNamesTable = new Hashtable();
    private final static Hashtable sUnsafeAttrValuesTable = new Hashtable();
    private final static Hashtable sSafeStyleValuesTable = new Hashtable();

    static {
        int idx;

        for (idx = 0; idx < sUnsafeTagNames.length; idx++)
            sUnsafeTagNamesTable.put(sUnsafeTagNames[idx].toLowerCase(),
                sUnsafeTagNames[idx]);

        for (idx = 0; idx < sUnsafeAttrNames.length; idx++)
            sUnsafeAttrNamesTable.put(sUnsafeAttrNames[idx].toLowerCase(),
                sUnsafeAttrNames[idx]);

        for (idx = 0; idx < sUnsafeAttrValues.length; idx++)
            sUnsafeAttrValuesTable.put(sUnsafeAttrValues[idx].toLowerCase(),
                sUnsafeAttrValues[idx]);

        for (idx = 0; idx < sUnsafeChars.length; idx++)
            sUnsafeCharMap[sUnsafeChars[idx]] = true;

        for (idx = 0; idx < sSafeStyleValues.length; idx++)
            sSafeStyleValuesTable.put(sSafeStyleValues[idx].toLowerCase(),
                sSafeStyleValues[idx]);
    }

    private HTMLFilter() {
    }

    /**
     * Removes all null characters from the given string.
     *
     * @param input the input string.
     * @return a new string stripped of all null characters.
     */
    private static String trimnull(String input) {
        int start = 0, idx, length = input.length();
        StringBuffer stringBuffer = null;
        char[] inputArr = new char[length];

        input.getChars(0, length, inputArr, 0);

        for (idx = 0; idx < length; ++idx) {
            if ('\u0000' == inputArr[idx]) {
                if (null == stringBuffer)
                    stringBuffer = new StringBuffer(length - 1);

                stringBuffer.append(inputArr, start, idx - start);
                start = idx + 1;
            }
        }

        /*
           If stringBuffer is still null, then no null characters
           were found in the input, so return the input as is.
           Otherwise append the remaining characters to stringBuffer
           and convert stringBuffer to a string object before
           returning.
        */
        if (null == stringBuffer)
            return input;
        else {
            stringBuffer.append(inputArr, start, length - start);
            return stringBuffer.toString();
        }
    }

    /**
     * Returns true if the input string contains an unsafe character as
     * specified by the sUnsafeChars array.  This is a pre-condition for
     * the full check, so that the common case of clean strings stays cheap.
     *
     * @param input the input string to check.
     * @return true if this string requires cleaning, false otherwise.
     */
    private static boolean isCandidate(String input) {
        char current;
        int idx;

        for (idx = 0; (idx < input.length()); ++idx) {
            current = input.charAt(idx);

            if ((current < 128) && (sUnsafeCharMap[current]))
                return (true);
        }

        return (false);
    }

    /**
     * Returns true if the character is an HTML whitespace character, false
     * otherwise.
     *
     * @param input character to examine.
     * @return true if the character is in [ \r\t\n], false otherwise.
     */
    private static boolean isWhiteSpace(char input) {
        if ((' ' == input) || ('\r' == input) || ('\n' == input) || ('\t' == input))
            return (true);
        else
            return (false);
    }

    /**
     * Returns true if the character is an HTML digit character, false
     * otherwise.
     *
     * @param input character to examine.
     * @return true if the character is in [0-9], false otherwise.
     */
    private static boolean isDigit(char input) {
        if (47 < (int) input && 58 > (int) input)
            return (true);
        else
            return (false);
    }

    /**
     * Returns true if the character is a lower-case hexadecimal character,
     * false otherwise.
     *
     * @param input character to examine.
     * @return true if the character is in [0-9][a-f], false otherwise.
     */
    private static boolean isHex(char input) {
        if ((47 < (int) input && 58 > (int) input) ||
            (('a' - 1) < (int) input && ('g' > (int) input)))
            return (true);
        else
            return (false);
    }

    /**
     * Decodes all numeric entities for ASCII characters. NOTE: a string
     * in which something was decoded is returned in lower-case.
     *
     * @param input the input string to decode.
     * @return the decoded string.
     */
    private static String decode(String input) {
        int idx, off, start = 0, length;
        StringBuffer decoded = null;
        char[] inputArr = null;
        int valueOfInt = 0;

        length = input.length();
        inputArr = new char[length];
        input.getChars(0, length, inputArr, 0);

        /*
            Only entities terminated by ';' whose value is in the ASCII
            range (0-127) are decoded; any other sequence is left as it is
            and scanning continues after it.
         */

        for (idx = 0; (idx < length); ++idx) {
            if ((length - idx > 3) && ('&' == inputArr[idx]) && ('#' == inputArr[idx + 1])) {

                /*
                    If the character after &# is x and the next character
                    is a hexadecimal digit, then this is a hexadecimal
                    entity, such as &#x20;
                */
                if (('x' == inputArr[idx + 2]) && isHex(inputArr[idx + 3])) {

                    // Step through the array until we reach a non-hex char.
                    for (off = idx + 4; (off < length) && isHex(inputArr[off]); ++off) ;

                    try {
                        valueOfInt = Integer.parseInt(input.substring(idx + 3, off), 16);
                    } catch (NumberFormatException e) {
                        valueOfInt = -1;
                    }

                    // A value greater than 127 occurs when we're decoding unicode.
                    if ((off < length) && (';' == inputArr[off]) && (-1 < valueOfInt) && (128 > valueOfInt)) {
                        if (null == decoded)
                            decoded = new StringBuffer(length);

                        decoded.append(inputArr, start, idx - start);
                        decoded.append((char) valueOfInt);
                        start = off + 1;
                        idx = off;
                    } else {
                        off--;
                        idx = off;
                    }
                }

                // Here we're handling a decimal entity, such as &#32;
                else if (isDigit(inputArr[idx + 2])) {
                    for (off = idx + 3; (off < length) && isDigit(inputArr[off]); ++off) ;

                    try {
                        valueOfInt = Integer.parseInt(input.substring(idx + 2, off), 10);
                    } catch (NumberFormatException e) {
                        valueOfInt = -1;
                    }

                    // A value greater than 127 occurs when we're decoding unicode.
                    if ((off < length) && (';' == inputArr[off]) && (-1 < valueOfInt) && (128 > valueOfInt)) {
                        if (null == decoded)
                            decoded = new StringBuffer(length);

                        decoded.append(inputArr, start, idx - start);
                        decoded.append((char) valueOfInt);
                        start = off + 1;
                        idx = off;
                    } else {
                        off--;  // Step back to the last digit.
                        idx = off;  // Continue the scan after the digits.
                    }
                }
            }
        }

        // Nothing was decoded, so just return the input string.
        if (null == decoded)
            return input;
        else {
            decoded.append(inputArr, start, length - start);

            // Return the decoded string in all lower case to ensure accurate
            // sanitizing.
            return decoded.toString().toLowerCase();
        }
    }

    /**
     * Returns true if the character is a lower-case alphabet character, false
     * otherwise.
     *
     * @param input character to examine.
     * @return true if the character is in [a-z], false otherwise.
     */
    private static boolean isAlphabetChar(char input) {
        int c = (int) input;
        if ((('`' < c) && ('{' > c)))
            return (true);
        else
            return (false);
    }

    /**
     * Use indexOf to determine if a candidate is harmful, before going any further.
     *
     * @param input the input string.
     * @return a non-negative integer if a match is made.
     */
    private static int matched(String input) {
        int hit, temp = 0, off;
        int length = input.length();

        // Decoded String for checking it for encoded script:* - always lower-case.
        String decodedString;

        if (((hit = input.indexOf('&')) != -1) && ((length)>(hit + 4)) && ('{' == input.charAt(hit+1))) {
            temp = input.indexOf('}', hit + 2);
            if ((temp != -1) && ((length)>(temp + 1)) &&
                (';' == input.charAt(temp + 1)))
                return (hit);
        } 

        // Nothing here that could form a tag, an attribute, an entity or a scheme.
        if ((((hit = input.indexOf('<')) == -1) || (!((length) > (hit + 1)))
                | input.indexOf('>', hit + 1) == -1)
            && ((hit = input.indexOf('=')) == -1)
            && ((hit = input.indexOf('&')) == -1)
            && ((hit = input.indexOf(':')) == -1))
            return (-1);

        input = input.toLowerCase();

        // Look for a style tag declared as text/javascript first.
        if (((hit = input.indexOf("<style")) != -1) &&
            ((temp = input.indexOf("type",hit+5))       != -1) &&
                ((temp = input.indexOf("=",temp + 4))       != -1) &&
            ((temp = input.indexOf("text/javascript",temp+1)) != -1) &&
            ((temp = input.indexOf(">",temp+15))         != -1))
            return (hit);


        StringBuffer stringBuffer = new StringBuffer(input.length());

        // Unsafe tag names; the scan starts at the beginning of the input.
        for (off = 0;
             (hit = input.indexOf('<', off)) != -1;
             off = hit) {
            for (temp = ++hit; (temp < input.length()) && isAlphabetChar(input.charAt(temp)); ++temp) {
                stringBuffer.append(input.charAt(temp));
            }

            if ((temp < input.length()) && (('>' == input.charAt(temp)) ||
                ((isWhiteSpace(input.charAt(temp))) && (input.indexOf('>', temp) != -1))))
                if (sUnsafeTagNamesTable.get(stringBuffer.toString()) != null)
                    return (--hit);

            if (0 != stringBuffer.length())
                stringBuffer.setLength(0);
        }

        for (off = 0; (off != -1) && ((hit = input.indexOf('=', off)) != -1);) {
            for (temp = hit - 1; (temp > -1) && isWhiteSpace(input.charAt(temp)); --temp) ;

            for (off = hit + 1; (temp > -1) && isAlphabetChar(input.charAt(temp)); --temp) {
                stringBuffer.append(input.charAt(temp));
            }

            if (((temp < 0) || isWhiteSpace(input.charAt(temp)) || ('"' == input.charAt(temp)) || ('\'' == input.charAt(temp))) &&
                sUnsafeAttrNamesTable.get(stringBuffer.reverse().toString()) != null) {
                if (!("style".equals(stringBuffer.toString())))
                    return (++temp);

                else if ((-1)!=whiteListStyles(input.substring(Math.min(off+1,input.length()),Math.min(off+20,input.length()))))
                    return (++temp);
            }

            if (0 != stringBuffer.length())
                stringBuffer.setLength(0);
        }

        decodedString = decode(input);

        for (off = 0; (off != -1) && ((hit = decodedString.indexOf(':', off)) != -1);) {
            // Found a colon, collect the preceding letters that might be an
            // unsafe value, such as javascript or vbscript.
            for (temp = hit - 1; (temp > -1) && isAlphabetChar(decodedString.charAt(temp)); --temp) {
                stringBuffer.append(decodedString.charAt(temp));
            }

            if (((temp < 0) || isWhiteSpace(decodedString.charAt(temp)) || ('=' == decodedString.charAt(temp)) || ('(' == decodedString.charAt(temp)) ||
                ('"' == decodedString.charAt(temp)) || ('\'' == decodedString.charAt(temp))) &&
                sUnsafeAttrValuesTable.get(stringBuffer.reverse().toString()) != null) {
                return (++temp);
            }

            if (0 != stringBuffer.length()) {
                stringBuffer.setLength(0);
            }
            off = hit + 1;
        }

        return (-1);
    }

    /**
     * Processes the input to determine if an offending match is made.
     * Null characters are stripped from the input before it is examined.
     *
     * @param input the input string.
     * @return the offset of the unsafe content, or -1 if none is found.
     */
    public static int processInput(String input) {
        int offset = -1;

        if ((null != input) && (isCandidate(input)))
            offset = matched(trimnull(input));

        return (offset);
    }

    /**
     * Examines the style declarations terminated by ';' against the
     * known safe style properties.
     *
     * @param styles the introductory styles syntax.
     * @return -1 if no unsafe style is found, otherwise the number of unsafe styles minus one.
     */

    public static int whiteListStyles(String styles) {
        int off = 0, hit, result = -1;
        String unsafeName="";
        String unsafeValue="";

        for (hit = 0; (off != -1) && ((hit = styles.indexOf(';', off)) != -1);) {
         unsafeName = styles.substring(off,hit);
         off = ++hit;
         if (unsafeName.indexOf(":") == -1)
            continue; // no property is set, e.g. the empty segment of "color:red;;"
         unsafeValue = unsafeName.substring(0,unsafeName.indexOf(":"));
         if (sSafeStyleValuesTable.get(unsafeValue.trim())==null)
            result++;
        }
      return(result);
    }
}
