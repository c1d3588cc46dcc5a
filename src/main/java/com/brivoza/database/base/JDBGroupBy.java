/*
 * Marks objects usable as GROUP BY entries; they must be serializable.
 */
package com.brivoza.database.base;

import java.io.Serializable;

public interface JDBGroupBy extends Serializable
{
}
