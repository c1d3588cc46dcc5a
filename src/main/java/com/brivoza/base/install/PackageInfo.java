package com.brivoza.base.install;

/**
 * Identifies a deployed package: its name and the data source of its specs.
 *
 * @see JDEPackageInfo
 */
public interface PackageInfo {

    /**
     * @return the name of the package
     */
    public String getPackageName();

    /**
     * @return the name of the data source that holds the package's specs
     */
    public String getDataSourceName();
}
