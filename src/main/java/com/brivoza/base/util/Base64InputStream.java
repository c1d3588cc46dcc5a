/*
 * Decodes Base64 from the wrapped stream while reading; the MIME decoder skips line breaks and
 * other non-alphabet characters.
 */
package com.brivoza.base.util;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads the bytes encoded by Base64OutputStream.
 */
public class Base64InputStream extends FilterInputStream
{
    public Base64InputStream(InputStream in)
    {
        super(Base64.getMimeDecoder().wrap(in));
    }
}
