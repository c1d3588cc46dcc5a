package com.brivoza.services;

/**
 * A service found through ServiceLoader and made by a ServiceFactory.
 */
public interface Service
{
}
