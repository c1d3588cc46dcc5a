package com.brivoza.database.base;

import java.io.Serializable;

/**
 * This interface is the type definition for all sort specifications.
 */
public interface JDBSort extends Serializable {

}
