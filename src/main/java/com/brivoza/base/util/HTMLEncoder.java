package com.brivoza.base.util;

/**
 * Provides HTML encoding of arbitrary strings. If a string contains reserved HTML
 * characters, these characters are replaced by a numeric safe representation such as
 * &#nn where nn is the numeric character code.
 */
public class HTMLEncoder {

	// All of the chars that will be encoded by this class
	  private static final char[] sDefaultChars= {'<','>','"','\'','%',';',')','(','&','+','-'};
	// Characters with a value less than 256
	private static volatile boolean[] sBSet= null;

	// Numeric representation for each character to be transformed
	private static char[][] sNumericChars= null;

      private HTMLEncoder()
      {
      }

     /**
      * Populate the character transform structures based on the default
      * characters.
      */
      private static synchronized void initializeCharSet() 
      {
          if (sBSet != null)
              return;
          int i= 0;
          int charsLen= sDefaultChars.length; // 11 chars
          boolean[] bSet= new boolean[256];
          sNumericChars= new char[256][];

          // Populate the character set and numeric replacement string
          // for each character
          for ( i= 0; i < charsLen; i++)
          {
              int temp = 0;
              bSet[sDefaultChars[i]]= true;
              String tect = String.valueOf((int) sDefaultChars[i]) ;
              int len2 = tect.length();
              // The 3 extra slots hold '&', '#' and ';' around the decimal digits.
              sNumericChars[sDefaultChars[i]] = new char[len2+3];
              sNumericChars[sDefaultChars[i]][0] = '&';
              sNumericChars[sDefaultChars[i]][1] = '#';
              for (temp = 0; temp < len2; temp++) 
              { 
		  sNumericChars[sDefaultChars[i]][temp+2] = tect.charAt(temp) ; 
	      }
              sNumericChars[sDefaultChars[i]][temp+2] = ';' ;  
          }
          sBSet= bSet;
      }
      
      /**
       * Debug method to check the performance of the HTMLEncoder.
       *
       * @param args not used
       */
      public static void main(String[] args)
      {
          String test1 = "<script>alert(\"test1\")</script> test1" ;
          String test2 = "<script>alert(\"test2\")</script> test2";
          String test3 = "<script>alert(\"test3\")</script> test3";
          String test4 = "<script>alert(\"test4\")</script> test4";
          String test5 = "<script>alert(\"test5\")</script> test5";
          String test6 = "<title>alert(\"test1\")</title><title>alert(\"2\")</title>";
          String test7 = "<title>alert(\"test1\")</title><title>alert(\"2\")</TITLE>xxx</Title>";
          String test8 = "<title>alert(\"test1\")</title><title>alert(\"2\")</TITLE>xxx</Title>";

          String newtest1 = escapeEndTag(test1, "</title>");
           System.out.println("test1= " + newtest1);


          String newtest2 = escapeEndTag(test6, "</title>");
            System.out.println("test2= " + newtest2);

          String newtest3 = escapeEndTag(test7, "</title>");
            System.out.println("test3= " + newtest3);

          String newtest4 = escapeEndTag(test8, "</script>");
            System.out.println("test4= " + newtest4);



          long startTime = System.currentTimeMillis();
          for (int i= 0; i <= 50; i++)
          {
              HTMLEncoder.encode(test1);
              HTMLEncoder.encode(test2);
              HTMLEncoder.encode(test3);
              HTMLEncoder.encode(test4);
              HTMLEncoder.encode(test5);
          }
          long endTime = System.currentTimeMillis();
          // The loops run 51 and 101 times, not the counts printed.
          System.out.println("loop 500 for 5 strings time=" + (endTime - startTime) );

          startTime = System.currentTimeMillis();
          for (int i= 0; i <= 100; i++)
          {
          	HTMLEncoder.encode(test1);
          	HTMLEncoder.encode(test2);
          	HTMLEncoder.encode(test3);
          	HTMLEncoder.encode(test4);
          	HTMLEncoder.encode(test5);
          }
          endTime = System.currentTimeMillis();
          System.out.println("loop 1000 for 5 strings time=" + (endTime - startTime) );
      }
      
      /**
       * Encodes a string into a suitably HTML encoded string.
       * 
       * The following characters are encoded: < > " ' % ; ) ( & + -
       * 
       * These characters are encoded using the numeric encoding:
       * &#nnnn<code>;</code>
       * 
       * @param originalString The string to encode
       * 
       * @return The encoded string
       */
      public static String encode(String originalString)
      {   
          // Null and empty strings come back as-is.
          if (originalString == null || originalString.length() == 0 )
              return originalString;

          // Ensure our data structures have been initialized
          if (null == sBSet)
              initializeCharSet();

          StringBuffer buf= null;
        
          // number of characters in string 
          int len= originalString.length(); 
          // Grab an array of characters.  
          char[] characters= new char[len];
          // Pull all of the characters out of the incoming string. 
          originalString.getChars(0, len, characters, 0);
          // Save the last position of the string we need to move characters
          // into the string buffer.
          int last= 0;
          // Unchanged runs are copied in bulk between replaced chars. The buffer is only created
          // on the first match, so an input needing no change returns the same String object.
          for (int i= 0; i < len; i++) {
              char c = characters[i];
              if (c < 256 && sBSet[c]) {
                  if (buf == null)
                      buf = new StringBuffer((int) (len * 1.1));
                  buf.append(characters, last, i - last);
                  buf.append(sNumericChars[c]);
                  last = i + 1; // advance the last position to the next character.
              }
          }

          // If the buffer is null, there was no encoding
          if (buf == null)
              return originalString;   // Saved extra object creation.

          // Copies the tail after the last replaced char.
          buf.append(characters, last, len - last);
          return buf.toString();
      }
      
      /**
       * Escapes every occurrence of an end tag (case-insensitive) by inserting
       * a backslash after its first character.
       * 
       * in: 'hello </script> world' and '</script>'
       * out: 'hello <\/script> world'
       *
       * @param oldText the text to escape
       * @param oldTag the end tag to look for
       * @return the escaped text
       */
      public static String escapeEndTag(String oldText, String oldTag) {
          if (oldText == null || oldText.length() == 0 )
              return oldText;
          if (oldTag == null || oldTag.length() == 0 )
              return oldText;

          String newTag = oldTag.toLowerCase();
          String newText = oldText;

          int i = newText.toLowerCase().indexOf(newTag);
          if (i >= 0) {
              StringBuffer newBuf = new StringBuffer(newText.length()+10);
              int posStart= 0;
              while (i >= 0) {
                  newBuf.append(newText.substring(posStart, i+1)).append("\\");
                  posStart = i+1 ;
                  // find again.
                  i=  newText.toLowerCase().indexOf(newTag, posStart);
              }
              newBuf.append(newText.substring(posStart));
              newText = newBuf.toString();

          }

          return newText;

      }

    /**
     * Debug method to check the performance of the HTMLEncoder.
     *
     */

    public static void test()
    {
        String test1 = "<script>alert(\"test1\")</script> test1" ;
        String test2 = "<script>alert(\"test2\")</script> test2";
        String test3 = "<script>alert(\"test3\")</script> test3";
        String test4 = "<script>alert(\"test4\")</script> test4";
        String test5 = "<script>alert(\"test5\")</script> test5";
        String test6 = "<title>alert(\"test1\")</title><title>alert(\"2\")</title>";
        String test7 = "<title>alert(\"test1\")</title><title>alert(\"2\")</TITLE>xxx</Title>";
        String test8 = "<title>alert(\"test1\")</title><title>alert(\"2\")</TITLE>xxx</Title>";

        String newtest1 = escapeEndTag(test1, "</title>");
         System.out.println("test1= " + newtest1);


        String newtest2 = escapeEndTag(test6, "</title>");
          System.out.println("test2= " + newtest2);

        String newtest3 = escapeEndTag(test7, "</title>");
          System.out.println("test3= " + newtest3);

        String newtest4 = escapeEndTag(test8, "</script>");
          System.out.println("test4= " + newtest4);



        int finalIteration= 500;
        long startTime = System.currentTimeMillis();
        // Uses <=, so each loop runs finalIteration + 1 times.
        for (int i= 0; i <= finalIteration; i++)
        {
            HTMLEncoder.encode(test1);
            HTMLEncoder.encode(test2);
            HTMLEncoder.encode(test3);
            HTMLEncoder.encode(test4);
            HTMLEncoder.encode(test5);
        }




        long endTime = System.currentTimeMillis();
        System.out.println("loop "  +  finalIteration + " for 5 strings time=" + (endTime - startTime) );

        finalIteration= 1000;
        startTime = System.currentTimeMillis();
        for (int i= 0; i <= finalIteration; i++)
        {
            HTMLEncoder.encode(test1);
            HTMLEncoder.encode(test2);
            HTMLEncoder.encode(test3);
            HTMLEncoder.encode(test4);
            HTMLEncoder.encode(test5);
        }
        endTime = System.currentTimeMillis();
        System.out.println("loop "  +  finalIteration + " for 5 strings time=" + (endTime - startTime) );
    }

      
      
  }
