package com.brivoza.base.install;

/**
 * Reads the information of installed packages; PackageInfoManager loads the implementation.
 *
 * @see PackageInfoManager
 */
public interface PackageInfoAccess {
}
