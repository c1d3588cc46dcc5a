package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class GridFileUtils {
    private static E1Logger sE1Logger = JdeLog.getE1Logger(GridFileUtils.class.getName());

    private final static int MAX_RECORDS_ALLOWED = 1000000000; //1 billion max records
    private final static int MAX_FIELDS_ALLOWED = 1000000000; //1 billion max fields/columns per record

    private final static int FILE_TYPE_CSV = 0;
    private final static int FILE_TYPE_TAB = 1;

    //export modes
    public final static int MODE_EXPORTNONE = 0;
    public final static int MODE_EXPORTEXCEL = 1;
    public final static int MODE_EXPORTWORD = 2;
    public final static int MODE_EXPORTCSV = 3;
    public final static int MODE_EXPORTTAB = 4;
    public final static int MODE_EXPORTEXCELXML = 5;
    public final static int MODE_EXPORTCLIPBOARD = 6;

    private GridFileUtils() {
    }

    /**
     * Modes other than CSV, TAB and EXCELXML leave the contents empty, so a zero-length write is
     * made. EXCELXML expects the finished document already in data[0][0]. Any exception, including
     * an unsupported charset or a failed write, is logged as severe and swallowed, so callers
     * never see a failure.
     */
    public final static void outputToFile(String[][] data, FileChannel outChannel, int mode, String charset) {
        String fileContents = "";

        switch (mode) {
            case MODE_EXPORTCSV:
                fileContents = convertArrayToCsv(data);
                break;
            case MODE_EXPORTTAB:
                fileContents = convertArrayToTabDelimited(data);
                break;
            case MODE_EXPORTEXCELXML:
                fileContents = data[0][0];
                break;
        }

        final byte[] buf;
        try {
            buf = fileContents.getBytes(charset);
            ByteBuffer bb = ByteBuffer.allocate(buf.length);

            //Put the content of the current buffer into the byteBuffer
            for (int i = 0; i < buf.length; ++i) {
                bb.put(buf[i]);
            }
            bb.flip();
            // A single write call is made and its return value is ignored, so whatever the channel
            // does not accept in that call is not retried.
            outChannel.write(bb);
            bb.clear();

        } catch (Exception e) {
            sE1Logger.severe(LogUtils.SYS_RUNTIME, new StringBuffer().append("GridFileUtils.outputToFile -  ").
                    append(e.getStackTrace()).toString(), null, null, null);
        }
    }


    public final static String convertArrayToCsv(String[][] data) {
        return convertArrayToGridFile(data, FILE_TYPE_CSV);
    }

    public final static String convertArrayToTabDelimited(String[][] data) {
        return convertArrayToGridFile(data, FILE_TYPE_TAB);
    }

    /**
     * Null or zero-row input gives "". The column count comes from row 0 only: shorter later rows
     * throw ArrayIndexOutOfBoundsException, and extra cells in longer rows are dropped. Every row,
     * including the last, ends with CRLF.
     */
    private final static String convertArrayToGridFile(String[][] data, int fileType) {
        //test for arrays with no data, return immediately
        if ((null == data) || (0 == data.length))
            return "";

        StringBuffer sb = new StringBuffer();

        int rows = data.length;
        int cols = data[0].length;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                String curvalue = data[row][col];
                boolean bReplaceDoubleQuotes = false;
                //check for null values
                if (null == curvalue)
                    curvalue = "";
                // A value is quoted when it holds a quote, CR, LF, leading or trailing whitespace,
                // or the active delimiter. For example, a"b becomes "a""b" and " x" becomes " x"
                // wrapped in quotes.
                if (curvalue.indexOf("\"") > -1)
                //if a value contains double quotes, newlines, leading/trailing spaces or the delimiter, it has to be surrounded by quotes
                    bReplaceDoubleQuotes = true;
                else if (curvalue.indexOf("\n") > -1)
                    bReplaceDoubleQuotes = true;
                else if (curvalue.indexOf("\r") > -1)
                    bReplaceDoubleQuotes = true;
                else if (!curvalue.trim().equals(curvalue))
                    bReplaceDoubleQuotes = true;
                else if ((fileType == FILE_TYPE_CSV) && (curvalue.indexOf(",") > -1)) //default delimiter for comma-separated value is comma
                    bReplaceDoubleQuotes = true;
                else if ((fileType == FILE_TYPE_TAB) && (curvalue.indexOf("\t") > -1)) //default delimiter for tab-separated value is tab
                    bReplaceDoubleQuotes = true;

                //Now that the bool has been set for the conditions above that require double quotes, make the actual replacement
                //if a value contains double quotes, all of them have to be doubled and the entire value placed in quotes
                String newvalue = replaceSubstring(curvalue, "\"", "\"\""); //check for double quotes contained in value

                if (bReplaceDoubleQuotes) //all leading and trailing spaces need to be encoded as well
                    sb.append("\"");

                sb.append(newvalue);

                if (bReplaceDoubleQuotes)
                    sb.append("\"");

                //append delimiter if there is more data
                if (col < (cols - 1)) {
                    if (fileType == FILE_TYPE_CSV)
                        sb.append(",");
                    else if (fileType == FILE_TYPE_TAB)
                        sb.append("\t");
                }
            } //end for col (columns)
            sb.append("\r\n"); //newline at end of every row
        } //end for row (rows)
        return sb.toString();
    }

    //convert csv to array
    public final static String[][] convertCsvToArray(String data) {
        return convertGridFileToArray(data, FILE_TYPE_CSV);
    }

    //convert tab delimited text to array
    public final static String[][] convertTabDelimitedToArray(String data) {
        return convertGridFileToArray(data, FILE_TYPE_TAB);
    }

    /**
     * Input is trimmed first (tab mode keeps outer tabs), so leading and trailing blank lines and
     * spaces never produce records. Rows come back padded with "" to the widest record. Blank or
     * whitespace-only input yields a 0x0 array.
     */
    private final static String[][] convertGridFileToArray(String data, int fileType) {
        //test for arrays with no data
        if ((data == null) || (0 == data.trim().length()))
            return new String[0][0];

        //start a record/field list
        String filetext = data.trim();
        if (fileType == FILE_TYPE_TAB) {
            //keep leading and trailing tabs, they delimit empty fields
            int start = 0, end = data.length();
            while ((data.charAt(start) <= ' ') && (data.charAt(start) != '\t'))
                start++;
            while ((data.charAt(end - 1) <= ' ') && (data.charAt(end - 1) != '\t'))
                end--;
            filetext = data.substring(start, end);
        }
        Record currec;
        int largestfields = 0;
        ArrayList records = new ArrayList();
        String tempfield;

        //start with a record
        currec = new Record();

        while ((filetext != null) && (filetext.length() > 0)) {

            //loop through white space until text is found
            while (filetext.length() > 0) {
                char thischar = filetext.charAt(0);

                // A lone CR is skipped and never ends a record, so CRLF and LF both count as one
                // line break. A file using bare CR separators is read as a single record.
                if (thischar == '\r') {
                    //this could be for newline chars or any kind of \r => remove space and see what comes next
                    filetext = removeLeadingSpaces(filetext.substring(1), fileType);
                    continue;
                }
                // Only LF closes a record, so blank lines between rows add records that hold no
                // fields.
                if (thischar == '\n') {
                    //hit real newline => start a new record
                    records.add(currec);
                    currec = new Record();

                    //check max number of records
                    if (records.size() > MAX_RECORDS_ALLOWED) {
                        // The message reports the field count of the new, empty record, so it
                        // reads 0 rather than the record count.
                        throw new RuntimeException(new StringBuffer().append("GridFileUtils encountered too many records (").
                                append(currec.getFieldCount()).append(" > ").append(MAX_RECORDS_ALLOWED).
                                append(")").toString());
                    }

                    largestfields = getTheLargerOf(largestfields, currec.getFieldCount());
                    filetext = removeLeadingSpaces(filetext.substring(1), fileType);
                    continue;
                }
                break;

            } //end while (filetext.length() > 0)

            // Without a delimiter or line break after it, the rest of the text is the last field.
            // An IndexOutOfBoundsException from the substring calls is taken to mean end of text.
            tempfield = filetext;
            try {
                int lastindex = getLastIndexOfFirstField(filetext, fileType);
                tempfield = filetext.substring(0, lastindex + 1);
                filetext = removeLeadingSpaces(filetext.substring(lastindex + 1), fileType);
            } catch (IndexOutOfBoundsException obe) {
                //just means there is no more text = end of file
                filetext = "";
            } //end catch IndexOutOfBoundsException

            // Surrounding whitespace is trimmed before unquoting, so unquoted fields lose leading
            // and trailing spaces, while quoted ones keep the spaces inside the quotes.
            currec.addField(getUnencodedField(tempfield.trim())); //add field with unencoded value to record

            largestfields = getTheLargerOf(largestfields, currec.getFieldCount());

            //check max number of fields
            if (currec.getFieldCount() > MAX_FIELDS_ALLOWED) {
                throw new RuntimeException(new StringBuffer().append("GridFileUtils encountered a record with too many fields (").
                        append(currec.getFieldCount()).append(" > ").append(MAX_FIELDS_ALLOWED).
                        append(")").toString());
            }
            int THE_FIELD_DELIMITER = ',';
            if (fileType == FILE_TYPE_TAB)
                THE_FIELD_DELIMITER = '\t';

            //determine how to proceed based on what is found
            if (0 == filetext.length()) {
                //end of text => close last record and break
                records.add(currec);
                largestfields = getTheLargerOf(largestfields, currec.getFieldCount());
                break;

            } else if (filetext.charAt(0) == THE_FIELD_DELIMITER) {
                //delimiter for next field
                if (filetext.length() > 1)
                    filetext = removeLeadingSpaces(filetext.substring(1), fileType);
                else if (filetext.length() == 1) {
                    filetext = "";
                }
                if ((0 == filetext.length()) || (filetext.charAt(0) == '\n') || (filetext.charAt(0) == '\r')) {
                    //delimiter ends the line => the last field is empty
                    currec.addField("");
                    largestfields = getTheLargerOf(largestfields, currec.getFieldCount());
                }
                if (0 == filetext.length()) {
                    //end of text => close last record and break
                    records.add(currec);
                    largestfields = getTheLargerOf(largestfields, currec.getFieldCount());
                    break;
                }
            }
        } //end-while - loop through all records
        int mygridmaxrecs = records.size();
        int mygridcols = largestfields;

        //no rows or columns => return 0 x 0 array
        if ((0 == mygridmaxrecs) || (0 == mygridcols))
            return new String[0][0];

        return getArrayDataFromRecords(mygridmaxrecs, mygridcols, records);
    }

    /**
     * The list must hold at least maxRecords Record instances. Short records are padded with "" so
     * the array is always rectangular.
     */
    private final static String[][] getArrayDataFromRecords(int maxRecords, int maxCols, ArrayList records) {
        Record curRecord = null;
        String[][] myData = new String[maxRecords][maxCols];
        for (int rcount = 0; rcount < maxRecords; rcount++) {
            curRecord = (Record) records.get(rcount);
            String[] fields = curRecord.getFields();
            for (int colcount = 0; colcount < maxCols; colcount++) {
                if (colcount >= fields.length)
                    //this field is not available on this record
                    myData[rcount][colcount] = "";
                else
                    //this field is available
                    myData[rcount][colcount] = fields[colcount];
            } //end for colcount (col cell in this row)
        } //end-for rcount (rows)
        return myData;
    }


    //returns the larger of 2 numbers
    private final static int getTheLargerOf(int i, int j) {
        return (i > j) ? i : j;
    }

    /**
     * Strips leading spaces and CRs, plus tabs in CSV mode only. Tabs are kept in tab mode, where
     * they are the delimiter and stripping them would drop empty fields.
     */
    private final static String removeLeadingSpaces(String buf, int fileType) {
        if (buf.length() == 0)
            return "";

        //loop through white space until text is found
        char[] buff = buf.toCharArray();
        int count = 0;
        while ((count < buff.length)
                && ((buff[count] == ' ') || (buff[count] == '\r')
                || ((fileType == FILE_TYPE_CSV) && (buff[count] == '\t')))
                )
            count++;

        if (count > -1)
            return buf.substring(count);
        return buf;
    }

    private final static String getUnencodedField(String field) {
        String originalField = field.trim();
        // The field "" (just two quote characters) is returned as an empty string.
        if ((originalField.length() >= 2)
                && (originalField.charAt(0) == '"')
                && (originalField.charAt(originalField.length() - 1) == '"')
                )
            originalField = replaceSubstring(originalField.substring(1, originalField.length() - 1), "\"\"", "\"");

        return originalField;

    }

    //this routine returns the index of the last character of a field. If a field is encoded with double quotes, the first pair of quotes is being escaped: if two quotes are found next to each other, skip them as they are prescribed to be an encoded quote within a value that is also enclosed in quotes
    private final static int getLastIndexOfFirstField(String tempfield, int fileType) {
        int quoteindex = 0;
        if ((tempfield.length() > 0) && (tempfield.charAt(0) == '"')) {
            boolean bIndexFound = false;
            //find the closing quote, skipping pairs of quotes, until the end of the string
            int searchindex = 1;
            while ((bIndexFound == false)) {
                quoteindex = tempfield.indexOf("\"", searchindex);
                int nextindex = tempfield.indexOf("\"", quoteindex + 1);

                if (quoteindex == -1) //we'll leave apparently we couldn't find it 
                    bIndexFound = true;
                else if (quoteindex + 1 == nextindex) //two quotes next to each other - means, the first quote is escaping the second
                    searchindex = nextindex + 1;
                else {
                    bIndexFound = true;
                }
            }

        } //end encoded field with quotes

        int THE_FIELD_DELIMITER = ',';
        if (fileType == FILE_TYPE_TAB)
            THE_FIELD_DELIMITER = '\t';

        int nextchar = tempfield.indexOf(THE_FIELD_DELIMITER, quoteindex);
        int newline = tempfield.indexOf("\n", quoteindex);
        // A CR is only chosen when an LF also exists after it. A CR with no LF later is ignored
        // here, so the field then runs through it.
        int returnnewline = tempfield.indexOf("\r", quoteindex); //if \r comes before \n it needs to be our index
        if ((returnnewline != -1) && (returnnewline < newline)) {
            newline = returnnewline;
        }
        int lastindex;
        if ((nextchar != -1) && (newline != -1)) { //if both next field and next record are found
            if (nextchar < newline) //pick the next best
                lastindex = nextchar - 1;
            else
                lastindex = newline - 1;
        } else if ((nextchar == -1) && (newline == -1)) { //apparently, we're on the last field of last row of file and there are no more delimiters
            lastindex = tempfield.length() - 1;
        } else if (nextchar != -1) //only found field delimiter
            lastindex = nextchar - 1;
        else
            lastindex = newline - 1;
        //only found delimiter for next record
        return lastindex;
    } //end getLastIndexOfFirstField(String tempField)


    /**
     * Null input gives null, and an empty search string returns the input unchanged. Each later
     * search starts past the inserted replacement, so the replacement is never rescanned. For
     * example, a"b with a quote replaced by a doubled quote gives a""b.
     */
    private final static String replaceSubstring(String originalString, String searchString, String replacement) {
        String result = originalString;
        String replaceWith = replacement;
        int searchlen = 0;
        int index;

        if (result == null)
            return null;
        if (replaceWith == null) {
            replaceWith = "";
            searchlen = 0;
        } else
            searchlen = replaceWith.length();
        if ((null == searchString) || (0 == searchString.length())) //if nothing to be searched was passed
            return result;
        index = result.indexOf(searchString);
        // A match at position 0 is handled by its own loop because the general loop below only
        // runs while index > 0.
        while (index == 0) {
            result = new StringBuffer().append(replaceWith).append(result.substring(index + searchString.length())).toString();
            index = result.indexOf(searchString, searchlen);
        }
        while (index > 0) {

            result = new StringBuffer().append(result.substring(0, index)).append(replaceWith).
                    append(result.substring(index + searchString.length())).toString();

            index = result.indexOf(searchString, index + searchlen);
        }
        return result;
    }

    /**
     * A parsed row of field strings in insertion order. Null fields are stored as "" so the array
     * built later never holds null.
     */
    private static final class Record {
        private ArrayList fields = new ArrayList();

        Record() {
        }

        void addField(String value) {
            if (null == value)
                fields.add("");
            else
                fields.add(value);
        }

        int getFieldCount() {
            return fields.size();
        }

        String[] getFields() {
            String[] temp = new String[fields.size()];
            return (String[]) fields.toArray(temp);
        }
    }
}
