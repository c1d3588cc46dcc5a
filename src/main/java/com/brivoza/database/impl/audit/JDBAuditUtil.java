package com.brivoza.database.impl.audit;

/**
 * Knows the columns that 21 CFR 11 auditing adds to an audited table's rows.
 */
public final class JDBAuditUtil
{
    /**
     * The columns JDBAuditRecordAccess writes besides the application's own.
     */
    private static final String[] AUDIT_COLUMNS =
        { "CFRPID", "CFRMKEY", "CFRGUID", "CFRUSER", "ISDELETE", "CFRSEQN" };

    /**
     * Only static helpers; no instances are made.
     */
    private JDBAuditUtil()
    {
    }

    /**
     * Tells whether the logical column is one of the audit columns.
     */
    public static boolean is21CFRAuditColumn(String columnName)
    {
        // Matching is exact and case-sensitive; a null name matches nothing and returns false.
        for (int i = 0; i < AUDIT_COLUMNS.length; i++)
        {
            if (AUDIT_COLUMNS[i].equals(columnName))
            {
                return true;
            }
        }
        return false;
    }
}
