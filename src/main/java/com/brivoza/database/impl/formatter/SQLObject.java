package com.brivoza.database.impl.formatter;

import java.sql.Types;

/**
 * Pairs a value with a java.sql.Types code. Both fields can be changed after construction, so the
 * value and the type code are not guaranteed to agree.
 */
public class SQLObject
{
   private int mType;
   private Object mValue;
   
   /**
    * The second argument is the java.sql.Types code. It is stored as given and not checked.
    */
   public SQLObject(Object value, int anObject)
   {
      mValue = value;
      mType = anObject;
   }
   
   
   public int getJDBCType()
   {
      return mType;
   }
   
   public Object getValue()
   {
      return mValue;
   }
   
   public void setType(int param)
   {
      mType = param;
   }
   
   public void setValue(Object value)
   {
      mValue = value;
   }
   
   /**
    * Debug form "value_Types.NAME", for example "42_Types.INTEGER". A null value prints as "null".
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer(40);
      buf.append(mValue);
      buf.append("_");
      switch(mType)
      {
         case Types.ARRAY:
            buf.append("Types.ARRAY");
            break;
         case Types.BIGINT:
            buf.append("Types.BIGINT");
            break;
         case Types.BINARY:
            buf.append("Types.BINARY");
            break;
         case Types.BIT:
            buf.append("Types.BIT");
            break;
         case Types.BLOB:
            buf.append("Types.BLOB");
            break;
         case Types.CHAR:
            buf.append("Types.CHAR");
            break;
         case Types.CLOB:
            buf.append("Types.CLOB");
            break;
         case Types.DATE:
            buf.append("Types.DATE");
            break;
         case Types.DOUBLE:
            buf.append("Types.DOUBLE");
            break;
         case Types.INTEGER:
            buf.append("Types.INTEGER");
            break;
         case Types.LONGVARBINARY:
            buf.append("Types.LONGVARBINARY");
            break;
         case Types.LONGVARCHAR:
            buf.append("Types.LONGVARCHAR");
            break;
         case Types.NUMERIC:
            buf.append("Types.NUMERIC");
            break;
         case Types.REAL:
            buf.append("Types.REAL");
            break;
         case Types.REF:
            buf.append("Types.REF");
            break;
         case Types.SMALLINT:
            buf.append("Types.SMALLINT");
            break;
         case Types.TIME:
            buf.append("Types.TIME");
            break;
         case Types.TIMESTAMP:
            buf.append("Types.TIMESTAMP");
            break;
         case Types.TINYINT:
            buf.append("Types.TINYINT");
            break;
         case Types.VARBINARY:
            buf.append("Types.VARBINARY");
            break;
         case Types.VARCHAR:
            buf.append("Types.VARCHAR");
            break;
         // Any code not listed above, such as DECIMAL or FLOAT, is labelled OBJECT, so this label
         // does not identify the actual type.
         default:
            buf.append("Types.OBJECT");
            
      }
      return buf.toString();
   }
   
   /**
    * Returns the value, wrapped in the given string if it is a character type
    * and its text is not "null".
    * @param anString which is the string to wrap the value in, usually a quote
    * 
    * @return String representation of the value
    */ 
   public String toString(String anString)
   {
      StringBuffer buf = new StringBuffer(40);
      // Only VARCHAR, CHAR and LONGVARCHAR are wrapped. Every other type is appended bare. The
      // wrapper string is added as is, and quotes inside the value are not escaped.
      switch(mType)
      {
         case Types.VARCHAR:
            // A text value of "null", in any case and with surrounding blanks, is left unwrapped
            // so it reads as SQL NULL rather than a string literal. For example " NULL " with "'"
            // stays " NULL ", while "abc" becomes "'abc'". A null mValue is
            // appended unwrapped as null.
            if(mValue != null && mValue.toString().trim().compareToIgnoreCase("null") != 0)
            {
               buf.append(anString).append(mValue).append(anString);
            }
            else
            {
               buf.append(mValue);
            }
            break;
         case Types.CHAR:
            if(mValue != null && mValue.toString().trim().compareToIgnoreCase("null") != 0)
            {
               buf.append(anString).append(mValue).append(anString);
            }
            else
            {
               buf.append(mValue);
            }
            break;
         case Types.LONGVARCHAR:
            if(mValue != null && mValue.toString().trim().compareToIgnoreCase("null") != 0)
            {
               buf.append(anString).append(mValue).append(anString);
            }
            else
            {
               buf.append(mValue);
            }
            break;
         default:
            buf.append(mValue);
      }
      return buf.toString();
   }
}
