package com.brivoza.database.base;

import java.io.Serializable;

/**
 * This interface represents a selection criteria for a query.
 */

public interface JDBSelection
    extends Serializable {

}
