/*
 * Declares yes-or-no capability checks that a database provides; the formatter queries LOB and
 * blank-padded-string support.
 */
package com.brivoza.database.impl.formatter;

public interface JDBFormattingDatabaseSupport {
    public boolean isCandidateForAutoColumns();
    public boolean isCandidateForBlankPaddedString();
    public boolean isCandidateForLob();
    public boolean supportsSpecialColumns();
    public boolean isCandidateForChaining();
}
