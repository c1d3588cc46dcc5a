package com.brivoza.base.install;

import com.brivoza.services.objectlookup.DatabaseDataSource;

/**
 * Default implementation of {@link PackageInfo PackageInfo} interface.
 *
 * The package name is used as the spec table name suffix.
 *
 * @see PackageInfo
 */
public class JDEPackageInfo
    implements PackageInfo {

    //************************************************************************
    // Private Member Variables
    //************************************************************************

    /** the data source name */
    private final String mDataSourceName;

    /** the package name */
    private final String mPackageName;

    //************************************************************************
    // Public Constructors
    //************************************************************************
    
    /**
     * Creates a new package info instance with the given package name and data source name.
     *
     * @param packageName the name of the package, must not be <code>null</code>
     * @param dsName the datasource where the spec table is located, must not be
     *               <code>null</code>
     * @throws IllegalArgumentException if either argument is <code>null</code>
     */
    public JDEPackageInfo(String packageName, String dsName) {
        // Both values are checked here, so equals and hashCode can dereference them without null
        // checks.
        super();
        if (packageName == null)
            throw new IllegalArgumentException("Package name should not be null.");
        if (dsName == null)
            throw new IllegalArgumentException("data source name should not be null.");
        mPackageName = packageName;
        mDataSourceName = dsName;
    }
    
    /**
     * Creates a new package info instance with the given package name and database.
     *
     * @param packageName the name of the package
     * @param ds the datasource where the spec table is located; its name is used
     *           as the data source name
     */
    public JDEPackageInfo(String packageName, DatabaseDataSource ds) {
        // ds must be non-null, and its name must be non-null too, or the constructor it delegates
        // to throws.
        this(packageName, ds.getName());
    }    
    
    //************************************************************************
    // Public Methods
    //************************************************************************
    
    /**
     * @see PackageInfo#getPackageName()
     */
    public String getPackageName() {
        return mPackageName;
    }
    
    /**
     * @see PackageInfo#getDataSourceName()
     */
    public String getDataSourceName() {
        return mDataSourceName;
    }

    /**
     * @see PackageInfo#getSpecTableNameSuffix()
     */
    public String getSpecTableNameSuffix() {
        // The package name doubles as the suffix, so two instances that differ only in data source
        // print the same text.
        return mPackageName;
    }

    /**
     * Dumps out a textual representation of the instance, as represented by the
     * spec table name suffix.
     *
     * @return the spec suffix of the instance
     */
    public String toString() {
        return getSpecTableNameSuffix();
    }

    /**
     * Overrides Object.equals from the superclass and compares two instances to
     * see if they are equivalent.
     *
     * Returns true if both have the same package name and data source name.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // We already know that they are not the same instance, so if the other
        // object is a JDEPackageInfo and the members, considered individually,
        // are the same, then the objects are the same.
        if (!(obj instanceof JDEPackageInfo)) {
            return false;
        }

        JDEPackageInfo other = (JDEPackageInfo) obj;
        // Both fields are non-null by construction, so neither comparison can throw.
        return  other.mPackageName.equals(mPackageName) &&
                other.mDataSourceName.equals(mDataSourceName);
    }

    /**
     * Overrides Object.hashCode from the superclass to produce a hash code
     * value based upon the package name and data source name.
     */
    public int hashCode() {
        // Standard 17/37 combination over the same two fields that equals uses, so equal instances
        // hash alike.
        int result = 17;
        result = 37 * result + mPackageName.hashCode();
        result = 37 * result + mDataSourceName.hashCode();
        return result;
    }
}
