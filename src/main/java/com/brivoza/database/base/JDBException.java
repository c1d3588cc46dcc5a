package com.brivoza.database.base;

import com.brivoza.util.exception.FoundationException;

/**
 * The generic exception thrown by database resources.
 *
 * @see JDBErrorCode
 */
public class JDBException
   extends FoundationException
{

   /**
    * Constructs a JDBException for the specified bundle error code.
    */
   public JDBException(JDBErrorCode code)
   {
      super(code);
   }



   /**
    * Constructs a JDBException for the specified bundle error
    * code and value parameter.
    */
   public JDBException(JDBErrorCode code, Object value)
   {
      super(code, value);
   }



   /**
    * Constructs a JDBException for the specified bundle error
    * code and values.
    */
   public JDBException(JDBErrorCode code, Object value1, Object value2)
   {
      super(code, value1, value2);
   }



   /**
    * Constructs a JDBException for the specified bundle error
    * code and values.
    */
   public JDBException(JDBErrorCode code, Object value1, Object value2, Object value3)
   {
      // Three values are packed into an array to use the array form of the parent constructor.
      super(code, new Object[] { value1, value2, value3 });
   }



   /**
    * Constructs a JDBException for the specified bundle error
    * code and array of values.
    */
   public JDBException(JDBErrorCode code, Object[] values)
   {
      super(code, values);
   }



   /**
    * Constructs a JDBException for the INTERNAL_ERROR bundle
    * error code using the specified cause exception.
    */
   public JDBException(Throwable cause)
   {
      // A cause without a code is always reported as INTERNAL_ERROR.
      super(JDBErrorCode.INTERNAL_ERROR, cause);
   }



   /**
    * Constructs a JDBException for the specified bundle error
    * code and cause exception.
    */
   public JDBException(JDBErrorCode code, Throwable cause)
   {
      super(code, cause);
   }


   /**
    * Constructs a JDBException for the specified bundle error
    * code, cause exception, and additional information.
    */
   public JDBException(JDBErrorCode code, Throwable cause, Object value)
   {
      super(code, cause, value);
   }
   
   
   
   /**
    * Constructs a JDBException for the specified bundle error
    * code, cause exception, and additional information.
    */
   public JDBException(JDBErrorCode code, Throwable cause, Object value1, Object value2)
   {
      // Two values are wrapped in an array so they reach the parent as one argument list with the
      // cause.
      super(code, cause, new Object[] { value1, value2 });
   }
   
   
   
   /**
    * Constructs a JDBException for the specified bundle error
    * code, cause exception, and additional information.
    */
   public JDBException(JDBErrorCode code, Throwable cause, Object[] values)
   {
      super(code, cause, values);
   }

}
