package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * Spec of a business function (BLC spec): the source member and library it is built from.
 */
public class BSFNBLCSpec implements Serializable
{
    public String name;
    /** Source member of the function, passed to CallObject as its object name. */
    public String sourceFile;
    /** Library of the function, passed to CallObject as its module name. */
    public String author;

    /**
     * Keeps the three values as given. Nothing is checked, so null or empty names are stored too.
     */
    public BSFNBLCSpec(String name, String sourceFile, String author)
    {
        this.name = name;
        this.sourceFile = sourceFile;
        this.author = author;
    }
}
