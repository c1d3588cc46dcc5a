package com.brivoza.database.base;

import java.io.Serializable;

/**
 * This object represents the name of a database field.  The field is
 * generally initialized from a string representation via the factory method
 * <code>newField</code>.
 * 
 */
public class JDBField implements Serializable {

    /**
     * The '.' character is a database name separator.
     */
    private static final String DOT = ".";
    private static final char DOT_CH = '.';

    /** Represents the 'COUNT(*)' pattern. */
    public static final JDBField COUNT_ALL_FIELD =
        new JDBField(null, JDBFieldFunction.COUNT);

    /**
     * This is the rendered form, such as "TBL.FLD.2" or "COUNT(TBL.FLD)". It drives equals,
     * hashCode and toString, and setAlias can overwrite it.
     */
    private String mAsString = null;
    private JDBDatabaseObject mDatabaseObject = null;
    private String mField;
    private JDBFieldFunction mFieldFunction;
    /**
     * Zero means no instance. The constructors reject negative values, and a nonzero value adds
     * ".n" to the rendered name.
     */
    private int mInstance = 0;
    private boolean mFieldFunctionAllowed = false;


    /**
     * Constructs a JDBField with the specified field name.
     * @param field the field name
     */
    public JDBField(String field) {
        this(field, null);
    }


    /**
     * Constructs a JDBField with the specified field name and associates it
     * with the given database object.
     * @param databaseObject the database object
     * @param field the field name
     */
    public JDBField(JDBDatabaseObject databaseObject, String field) {
        this(databaseObject, field, (JDBFieldFunction) null);
    }


    /**
     * Constructs a JDBField with the specified field name and instance and
     * associates it with the given database object.
     * @param databaseObject the database object
     * @param field the field name
     * @param instance the instance for this field
     */
    public JDBField(JDBDatabaseObject databaseObject, String field, int instance) {
        this(databaseObject, field, instance, null);
    }


    /**
     * Constructs a JDBField with the specified field name for the given field
     * function.
     * @param field the field name
     * @param fieldFunction the field function
     */
    public JDBField(String field, JDBFieldFunction fieldFunction) {
        initializeConstructor(field, fieldFunction);
    }

    
    /**
     * Constructs a JDBField with the specified field name for the given field
     * function.
     * @param field the field name
     * @param fieldFunction the field function
     * @param fieldFunctionAllowed indicates whether functions maybe used on
     * this field.
     */
    public JDBField(String field, JDBFieldFunction fieldFunction,
                                   boolean fieldFunctionAllowed) {
        initializeConstructor(field, fieldFunction, fieldFunctionAllowed);
    }

    /**
     * Constructs a JDBField with the specified field name for the given field
     * function and associates it with the given database object.
     * @param databaseObject the database object
     * @param field the field name
     * @param fieldFunction the field function
     */
    public JDBField(JDBDatabaseObject databaseObject, String field,
                    JDBFieldFunction fieldFunction) {
       initializeConstructor(databaseObject, field, fieldFunction);
    }


    /**
     * Constructs a JDBField with the specified field name for the given field
     * function and associates it with the given database object.
     * @param databaseObject the database object
     * @param field the field name
     * @param fieldFunction the field function
     * @param fieldFunctionAllowed indicates whether functions maybe used on
     * this field.
     */
    public JDBField(JDBDatabaseObject databaseObject, String field,
                    JDBFieldFunction fieldFunction, boolean fieldFunctionAllowed) {
       initializeConstructor(databaseObject, field, fieldFunction, fieldFunctionAllowed);
    }

    

    /**
     * Constructs a JDBField with the specified field name and instance for the
     * given field function and associates it with the given database object.
     * @param databaseObject the database object
     * @param field the field name
     * @param instance the instance for this field
     * @param fieldFunction the field function
     */
    public JDBField(JDBDatabaseObject databaseObject, String field,
                    int instance, JDBFieldFunction fieldFunction) {
       initializeConstructor(databaseObject, field, instance, fieldFunction);
    }


    /**
     * Constructs a JDBField with the specified field name and instance for the
     * given field function and associates it with the given database object.
     * @param databaseObject the database object
     * @param field the field name
     * @param instance the instance for this field
     * @param fieldFunction the field function
     * @param fieldFunctionAllowed indicates whether functions maybe used on
     * this field.
     */
    public JDBField(JDBDatabaseObject databaseObject, String field,
                    int instance, JDBFieldFunction fieldFunction,
                    boolean fieldFunctionAllowed) {
       initializeConstructor(databaseObject, field, instance, fieldFunction, fieldFunctionAllowed);
    }
    

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object that) {
        // Equality and hashCode rest only on mAsString, so two fields with the same rendered text
        // are equal even if their parts differ. After setAlias, the alias is what is compared.
        return (that instanceof JDBField) ?
            mAsString.equals(((JDBField) that).mAsString) : false;
    }


    /**
     * Returns the database object this field is associated with or
     * <code>null</code> if none.
     * @return the database object this field is associated with or
     * <code>null</code> if none
     */
    public JDBDatabaseObject getDatabaseObject() {
        return mDatabaseObject;
    }


    /**
     * Sets the database object this field is associated with.
     * @param dbObject the database object
     */
    public void setDatabaseObject(JDBDatabaseObject dbObject) {
       mDatabaseObject = dbObject;
    }



    /**
     * Returns the field name.
     * @return the field name
     */
    public String getField() {
        return mField;
    }


    /**
     * Returns the field function for this field, or <code>null</code> if
     * no function is associated with this field.
     * @return the field function or null
     */
    public JDBFieldFunction getFieldFunction() {
        return mFieldFunction;
    }


    /**
     * Returns true if functions may be used on this field.
     * @return true or false
     */
    public boolean isFunctionAllowed() {
        return mFieldFunctionAllowed;
    }

    
    /**
     * Returns the instance for this field for a given database object.  A
     * zero indicates that no instance is associated with this field.
     * @return the instance for this database object or zero
     */
    public int getInstance() {
        return mInstance;
    }


    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Kept consistent with equals by hashing only mAsString. This matters because
        // JDBFieldAssignment uses fields as HashMap keys.
        return 629 + mAsString.hashCode();
    }


    /**
     * Determines whether or not two fields match based on whether they
     * both are associated with the same database object, they have the
     * same field name, they have the same field function, they have the
     * same instances and they have the same functions allowed values.
     * If either field does not supply a database object or instance then
     * that part is treated as matching.
     * @param field the field to match
     * @return true if the fields match, false otherwise
     */
    public boolean matches(JDBField field) {
        JDBDatabaseObject dbObject1 = field.getDatabaseObject();
        String field1 = field.getField();
        JDBFieldFunction function = field.getFieldFunction();
        int instance1 = field.getInstance();
        boolean fieldFunctionAllowed = field.isFunctionAllowed();

        // A database object missing on either side counts as a match. So a bare "FLD" matches
        // "TBL.FLD", but this only holds inside matches, not equals.
        boolean doMatch1 = (dbObject1 != null) && (mDatabaseObject != null)
                           ? dbObject1.equals(mDatabaseObject) : true;
        // Functions are compared by identity, so they must be shared constants for two fields to
        // match.
        boolean doMatch2 = (function == null) ? (mFieldFunction == null)
                                              : function == mFieldFunction;
        boolean doMatch3 = (field1 == null) ? (mField == null)
                                            : field1.equals(mField);
        // As with the database object, an instance of zero on either side acts as a wildcard.
        boolean doMatch4 = ((instance1 == 0) || (mInstance == 0)) ? true
                                               : instance1 == mInstance;
        boolean doMatch5 = fieldFunctionAllowed == mFieldFunctionAllowed;

        return doMatch1 && doMatch2 && doMatch3 && doMatch4 && doMatch5;
    }


    /**
     * Converts an array of string names into an array of fields.
     * @param fields the array of names to be parsed
     */
    static JDBField[] newArray(String[] fields) throws JDBException {
        JDBField[] newFields = new JDBField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            newFields[i] = newField(fields[i]);
        }

        return newFields;
    }


    /**
     * Creates a new field object for building queries.
     * @param fieldName the name of the field in the form
     * '&lt;database_object&gt;.&lt;field&gt;[.&lt;instance&gt;]'
     * @param fieldFunction The field function
     * @param fieldFunctionAllowed Indicates if functions maybe used on this field.
     * @return a field object
     * @exception JDBException if there is an error parsing the field name
     */
    public static JDBField newField(String fieldName, JDBFieldFunction fieldFunction, boolean fieldFunctionAllowed)
          throws JDBException {

        // A COUNT on no field or on '*' becomes COUNT(*).
        if ( (fieldFunction != null) && (fieldFunction == JDBFieldFunction.COUNT) &&
             ( (fieldName == null) || "*".equals(fieldName) ) ) {
            return new JDBField(null, JDBFieldFunction.COUNT, fieldFunctionAllowed);
        } else {
            // The name is parsed first and the function is applied afterwards. The parsed field
            // starts with no function, so changeAsString wraps the plain name exactly once. For
            // example, "t.f" with COUNT gives "COUNT(T.F)".
            JDBField newField = newField(fieldName);

            newField.mFieldFunction = fieldFunction;
            newField.mFieldFunctionAllowed = fieldFunctionAllowed;
            newField.changeAsString();

            return newField;
        }
    }

    /**
     * Creates a new field object for building queries.
     * @param field the name of the field in the form
     * '&lt;database_object&gt;.&lt;field&gt;[.&lt;instance&gt;]'
     * @return a field object
     * @exception JDBException if there is an error parsing the field name
     */
    public static JDBField newField(String field) throws JDBException {
        // The form is object.field.instance, with at most two dots and each part trimmed. For
        // example, " t . f . 3 " gives table T, field F and instance 3.
        if (field == null) {
            throw new NullPointerException("field");
        }

        // With no dot, the text is a bare field name that has no database object.
        int firstDotIndex = field.indexOf(DOT_CH);
        if (firstDotIndex < 0) {
            String simpleName = field.trim();
            if (simpleName.length() == 0) {
                throw new JDBException(JDBErrorCode.PARSE_ERROR_UNEXPECTED_END);
            } else {
                return new JDBField(simpleName);
            }
        }

        // This looks for a second dot only after the first one. If there is none, the text is
        // object.field.
        int lastDotIndex = field.indexOf(DOT_CH, firstDotIndex+1);
        if (lastDotIndex < 0) {
            String databaseObject = field.substring(0, firstDotIndex).trim();
            String dbField = field.substring(firstDotIndex+1).trim();

            if (databaseObject.length() == 0) {
                throw new JDBException(
                        JDBErrorCode.PARSE_ERROR_UNEXPECTED_TOKEN,
                        DOT, "<databaseObject>");
            } else if (dbField.length() == 0) {
                throw new JDBException(JDBErrorCode.PARSE_ERROR_UNEXPECTED_END);
            } else {
                return new JDBField(new JDBTable(databaseObject), dbField);
            }
        } else {
            // A third dot is rejected, so names are limited to three parts.
            if (field.indexOf(DOT_CH, lastDotIndex + 1) >= 0) {
                throw new JDBException(
                  JDBErrorCode.PARSE_ERROR_UNEXPECTED_TOKEN,
                  DOT, "<end of string>");
            }

            String databaseObject = field.substring(0, firstDotIndex).trim();
            String dbField = field.substring(firstDotIndex+1, lastDotIndex).trim();
            String instance = field.substring(lastDotIndex+1).trim();

            if (databaseObject.length() == 0) {
                throw new JDBException(
                        JDBErrorCode.PARSE_ERROR_UNEXPECTED_TOKEN,
                        DOT, "<databaseObject>");
            } else if (dbField.length() == 0) {
                throw new JDBException(
                        JDBErrorCode.PARSE_ERROR_UNEXPECTED_TOKEN,
                        DOT, "<field>");
            } else if (instance.length() == 0) {
                throw new JDBException(JDBErrorCode.PARSE_ERROR_UNEXPECTED_END);
            } else {
                int inst = 0;
                try {
                    // A leading sign is accepted here, but a negative result is then rejected by
                    // the constructor with IllegalArgumentException, not JDBException.
                    inst = Integer.parseInt(instance);
                } catch (NumberFormatException e) {
                    throw new JDBException(
                            JDBErrorCode.PARSE_ERROR_UNEXPECTED_TOKEN,
                            "<instance>", instance);
                }

                return new JDBField(new JDBTable(databaseObject), dbField, inst);
            }
        }
    }


    /**
     * Returns the name of this field.
     * @return the name of this field
     */
    public String toString() {
        return mAsString;
    }

    
    /**
     * Adds a function to the string.
     */
    private void changeAsString() {
         // The function wraps whatever is in mAsString at the time of the call. Calling it twice
         // would nest the function, as in COUNT(COUNT(F)).
         if (mFieldFunction != null) {
             StringBuffer newAsString = new StringBuffer(mFieldFunction.toString());
             newAsString.append("(");
             if (mFieldFunction.isDistinct())
                 newAsString.append("DISTINCT ");
             newAsString.append(mAsString);
             newAsString.append(")");

             mAsString = newAsString.toString();
        }

    }


    /**
     * This method implements the logic for the constructor.
     * @param field the field name
     * @param fieldFunction the field function
     */
    private void initializeConstructor(String field, JDBFieldFunction fieldFunction) {
        initializeConstructor(field, fieldFunction, false);
    }


    /**
     * This method implements the logic for the constructor.
     * @param field the field name
     * @param fieldFunction the field function
     * @param fieldFunctionAllowed Indicates whether function may be used on this
     * field or not.
     */
    private void initializeConstructor(String field, JDBFieldFunction fieldFunction,
                                      boolean fieldFunctionAllowed) {
        mFieldFunction = fieldFunction;
        mFieldFunctionAllowed = fieldFunctionAllowed;

        if (field == null) {
            // Only COUNT may have a null field, and it renders as the fixed text "COUNT(*)"
            // instead of being wrapped by changeAsString.
            if (fieldFunction == JDBFieldFunction.COUNT) {
                mField = null;
                mAsString = "COUNT(*)";
            } else {
                throw new NullPointerException("field");
            }
	    } else {
            // The name is upper-cased so that "f" and "F" give equal fields and the same map key.
            mField = field.toUpperCase();
            mAsString = mField;

            changeAsString();
        }
    }


    /**
     * This method implements the logic for the constructor.
     * @param databaseObject the database object
     * @param field the field name
     * @param fieldFunction the field function
     */
    private void initializeConstructor(JDBDatabaseObject databaseObject, String field,
                                       JDBFieldFunction fieldFunction) {
        initializeConstructor(databaseObject, field, fieldFunction, false);
    }


    /**
     * This method implements the logic for the constructor.
     * @param databaseObject the database object
     * @param field the field name
     * @param fieldFunction the field function
     * @param fieldFunctionAllowed Indicates whether function may be used on this
     * field or not.
     */
    private void initializeConstructor(JDBDatabaseObject databaseObject, String field,
                                       JDBFieldFunction fieldFunction, boolean fieldFunctionAllowed) {
        if (databaseObject == null) {
            throw new NullPointerException("databaseObject");
        }

        mFieldFunction = fieldFunction;
        mDatabaseObject = databaseObject;
        mFieldFunctionAllowed = fieldFunctionAllowed;

        if (field == null) {
            if (fieldFunction == JDBFieldFunction.COUNT) {
                mField = null;
                mAsString = "COUNT(*)";
            } else {
                throw new NullPointerException("field");
            }
        } else {  
           // The field must be a single name part, because a dot in it would make the rendered
           // name ambiguous with the object.field.instance form.
           if (field.indexOf(DOT) >= 0) {
              throw new IllegalArgumentException("field");
           }
           
           mField = field.toUpperCase();
           StringBuffer oldAsString = new StringBuffer();
           // This builds "OBJECTNAME.FIELD". The database object's name is used as given and is
           // not upper-cased.
           oldAsString.append(databaseObject.getName());
           oldAsString.append(DOT_CH);
           oldAsString.append(mField);

           mAsString = oldAsString.toString();

           changeAsString();
        }
     }


    /**
     * This method implements the logic for the constructor.
     * @param databaseObject the database object
     * @param field the field name
     * @param instance the instance for this field
     * @param fieldFunction the field function
     */
    private void initializeConstructor(JDBDatabaseObject databaseObject, String field,
                                       int instance, JDBFieldFunction fieldFunction) {
        initializeConstructor(databaseObject, field, instance, fieldFunction, false);
    }

    
    /**
     * This method implements the logic for the constructor.
     * @param databaseObject the database object
     * @param field the field name
     * @param instance the instance for this field
     * @param fieldFunction the field function
     * @param fieldFunctionAllowed Indicates whether function may be used on this
     * field or not.
     */
    private void initializeConstructor(JDBDatabaseObject databaseObject, String field,
                                       int instance, JDBFieldFunction fieldFunction, boolean fieldFunctionAllowed) {

        // Zero is allowed here and means no instance, so no suffix is added to the name.
        if (databaseObject == null) {
            throw new NullPointerException("databaseObject");
        } else if (instance < 0) {
            throw new IllegalArgumentException("instance");
        }

        mFieldFunction = fieldFunction;
        mDatabaseObject = databaseObject;
        mInstance = instance;
        mFieldFunctionAllowed = fieldFunctionAllowed;

        if (field == null) {
            if (fieldFunction == JDBFieldFunction.COUNT) {
                mField = null;
                mAsString = "COUNT(*)";
            } else {
                throw new NullPointerException("field");
            }
	    } else {  
           if (field.indexOf(DOT) >= 0) {
              throw new IllegalArgumentException("field");
           }
           
           mField = field.toUpperCase();
           StringBuffer oldAsString = new StringBuffer();
           oldAsString.append(databaseObject.getName());
           oldAsString.append(DOT_CH);
           oldAsString.append(mField);
           // A zero instance is left out, so the field then renders and compares equal to a
           // two-part field with the same object and name.
           if (instance != 0) {
               oldAsString.append(DOT_CH);
               oldAsString.append(instance);
           }

           mAsString = oldAsString.toString();

           changeAsString();
        }
    }


    /**
     * Sets the alias of this field.
     * @param alias the alias
     */
     public void setAlias(String alias) {
         // You can't modify the string if it has this value.
         if (!mAsString.equalsIgnoreCase("COUNT(*)") )
             mAsString = alias;
     }

     public String getAlias() {
         return mAsString;
     }

     /**
      * Returns true if a function is being used and its use is not allowed.
      * @return true or false
      */
     public boolean isBadFunctionUsage() {
         // This is true when a function is set while functions are not allowed. Field assignments
         // reject such fields.
         if ((mFieldFunction != null) && !mFieldFunctionAllowed) {
             return true;
         }

         return false;
     }

}
