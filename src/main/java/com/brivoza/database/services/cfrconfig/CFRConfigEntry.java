/*
 * Holds one configuration record in one of three shapes, each filled by its own package-private
 * constructor; fields a constructor does not set keep their defaults of 0, false or null. Callers
 * read values through getters and compare entries with equals and hashCode, which treat the fields
 * of all three shapes together.
 */
package com.brivoza.database.services.cfrconfig;

public class CFRConfigEntry {
    
    /**
     * Set only by the toggle constructor; null in the other two shapes.
     */
    private String mConfigCode;
    private int mNumberOfSignature;
    private boolean mPassThroughEnabled;
    private int mExcludeSignature;
    private int mReasonCode1;
    private int mReasonCode2;
    private String mTextMsg;
    private int mPrepopulatedUser;
    private int mToggle;
    private String mDataSource;
    private int mTableAuditingFlag;
    private String mShadowTable;
    /**
     * The approver roles and mRealUser are set only by the signature constructor.
     */
    private String mApproverRole1;
    private String mApproverRole2;
    private String mRealUser;
    
    /**
     * Used by CFRConfigDataFactory for config codes 1, 2, 3, 4 and 7; every signature and audit
     * field keeps its default.
     */
    CFRConfigEntry(String configCode, int toggle, String textMsg) {
        mConfigCode = configCode;
        mToggle     = toggle;
        mTextMsg    = textMsg;
    }
    
    /**
     * Fills the signature fields; mConfigCode, mToggle and the data source fields keep their
     * defaults.
     */
    CFRConfigEntry(int numberOfSignature, boolean passThroughEnabled, int excludeSignature, int reasonCode1, int reasonCode2, String textMsg, int prepopulatedUser, String approverRole1, String approverRole2, String realUser) {
        mNumberOfSignature  = numberOfSignature;
        mPassThroughEnabled = passThroughEnabled;
        mExcludeSignature   = excludeSignature;
        mReasonCode1        = reasonCode1;
        mReasonCode2        = reasonCode2;
        mTextMsg            = textMsg;
        mPrepopulatedUser   = prepopulatedUser;
        mApproverRole1      = approverRole1;
        mApproverRole2      = approverRole2;
        mRealUser           = realUser;
    }
    
    /**
     * Fills only the audit fields, so mTextMsg and mConfigCode stay null and every int other than
     * the auditing flag stays 0.
     */
    CFRConfigEntry(String dataSource, String shadowTable, int tableAuditingFlag) {
        mDataSource         = dataSource;
        mShadowTable        = shadowTable;
        mTableAuditingFlag  = tableAuditingFlag;
    }
    
    public int getNumberOfSignature() {
        return mNumberOfSignature;
    }
    
    /**
     * True only when the signature constructor was given true; entries of the other two shapes
     * return false.
     */
    public boolean getPassThroughStatus() {
        return mPassThroughEnabled;
    }
    
    public int getExcludeSignature() {
        return mExcludeSignature;
    }
    
    public int getReasonCode1() {
        return mReasonCode1;
    }
    
    public int getReasonCode2() {
        return mReasonCode2;
    }
    
    public String getTextMessage() {
        return mTextMsg;
    }
    
    /**
     * Returns the raw int passed in, not a boolean.
     */
    public int getPrepopulatedUserStatus() {
        return mPrepopulatedUser;
    }
    
    public int getToggle() {
        return mToggle;
    }
    
    public String getDataSource() {
        return mDataSource;
    }
    
    public String getShadowTable() {
        return mShadowTable;
    }
    
    public int getTableAuditingFlag() {
        return mTableAuditingFlag;
    }
    
    public String getApproverRole1() {
        return mApproverRole1;
    }
    
    public String getApproverRole2() {
        return mApproverRole2;
    }
    
    public String getRealUser() {
        return mRealUser;
    }
    
    public boolean equals( Object obj ){
        
        // Any argument that is not a CFRConfigEntry, including null, gives false before the cast.
        if( ! (obj instanceof CFRConfigEntry) ){
            return false;
        }
        
        boolean                 result  = false;
        final CFRConfigEntry    newObj  = (CFRConfigEntry) obj;
        
        final boolean numberOfSignature     = (mNumberOfSignature == newObj.mNumberOfSignature)? true : false;
        final boolean passThroughEnabled    = (mPassThroughEnabled == newObj.mPassThroughEnabled)? true : false;
        final boolean excludeSignature      = (mExcludeSignature == newObj.mExcludeSignature)? true : false;
        final boolean reasonCode1           = (mReasonCode1 == newObj.mReasonCode1)? true : false;
        final boolean reasonCode2           = (mReasonCode2 == newObj.mReasonCode2)? true : false;
        // A String field is compared with equals only when this entry's value is non-null; when it
        // is null the field counts as matching whatever the other entry holds.
        final boolean textMessage           = (mTextMsg == null)? true : mTextMsg.equals(newObj.mTextMsg);
        final boolean prepopulatedUser      = (mPrepopulatedUser == newObj.mPrepopulatedUser)? true : false;
        final boolean toggle                = (mToggle == newObj.mToggle)? true : false;
        final boolean tableAuditingFlag     = (mTableAuditingFlag == newObj.mTableAuditingFlag)? true : false;
        final boolean dataSource            = (mDataSource == null)? true : mDataSource.equals(newObj.mDataSource);
        final boolean configCode            = (mConfigCode == null)? true : mConfigCode.equals( newObj.mConfigCode );
        final boolean shadowTable           = (mShadowTable == null)? true : mShadowTable.equals( newObj.mShadowTable );
        final boolean approverRole1         = (mApproverRole1 == null)? true : mApproverRole1.equals( newObj.mApproverRole1 );
        final boolean approverRole2         = (mApproverRole2 == null)? true : mApproverRole2.equals( newObj.mApproverRole2 );
        
        // mRealUser takes no part in the comparison, so entries that differ only in real user are
        // equal.
        if(     numberOfSignature
                &&      passThroughEnabled
                &&      excludeSignature
                &&      reasonCode1
                &&      reasonCode2
                &&      textMessage
                &&      prepopulatedUser
                &&      toggle
                &&      tableAuditingFlag
                &&      dataSource
                &&      configCode
                &&      shadowTable
                &&      approverRole1
                &&      approverRole2
            )
        {
            result = true;
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    
    /**
     * Starts from 17 and, for each int field in a fixed order, multiplies by 37 and adds the
     * field; with two signatures the first step gives 37 * 17 + 2 = 631. Int arithmetic wraps on
     * overflow without error.
     */
    public int hashCode(){
        int result = 17; 
        
        result = 37 * result + mNumberOfSignature;
        result = 37 * result + mExcludeSignature;
        result = 37 * result + mReasonCode1;
        result = 37 * result + mReasonCode2;
        result = 37 * result + mPrepopulatedUser;
        result = 37 * result + mToggle;
        result = 37 * result + mTableAuditingFlag;
        
        // Null strings are skipped rather than mixed in, and mRealUser is never hashed, matching
        // its absence from equals.
        if( mConfigCode != null ){
            result = 37 * result + mConfigCode.hashCode();
        }
        
        if( mTextMsg != null ){
            result = 37 * result + mTextMsg.hashCode();
        }
        
        if( mDataSource != null ){
            result = 37 * result + mDataSource.hashCode();
        }
        
        if( mShadowTable != null ){
            result = 37 * result + mShadowTable.hashCode();
        }
        
        if( mApproverRole1 != null ){
            result = 37 * result + mApproverRole1.hashCode();
        }
        
        if( mApproverRole2 != null ){
            result = 37 * result + mApproverRole2.hashCode();
        }
        
        // The pass-through flag goes in last as 1 for true or 0 for false.
        result = 37 * result + (mPassThroughEnabled? 1 : 0);   
        
        return result;
    }
    
    
}
