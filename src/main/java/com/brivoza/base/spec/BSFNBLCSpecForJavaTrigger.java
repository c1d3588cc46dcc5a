package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * The part of a business function spec that a call from event rules needs, kept per user session.
 */
public class BSFNBLCSpecForJavaTrigger implements Serializable
{
    /**
     * The fields are public and mutable, so a change is seen by every holder of this object.
     */
    public String sourceFile;
    public String author;

    public BSFNBLCSpecForJavaTrigger(String sourceFile, String author)
    {
        this.sourceFile = sourceFile;
        this.author = author;
    }
}
