package com.brivoza.database.base;

import java.io.Serializable;

/**
 * Represents a database table or a text search index.  A
 * DatabaseObject contains the name of a database or text index object.
 */
public interface JDBDatabaseObject
    extends Serializable
{
    /**
     * Returns the name of this database object.
     */
    String getName();

}
