package com.brivoza.util.factory;

/**
 * Marks the classes that BusinessObjectFactory may create.
 */
public interface BusinessObject
{
}
