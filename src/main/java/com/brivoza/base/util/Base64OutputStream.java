/*
 * Encodes each byte written into Base64 text and passes the characters to the wrapped stream as
 * soon as they are fully determined. Bytes are grouped in threes in bar, and cycle tracks the
 * position in the current group. flush closes any partial group and starts a new one, so it must
 * follow the last write; FilterOutputStream.close calls flush before closing the underlying
 * stream.
 */
package com.brivoza.base.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream
{
    /**
     * Output alphabet indexed by a 6-bit value, with 64 entries from 0 to 63.
     */
    static int[] BaseTable = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
        75, 76, 77, 78, 79, 80, 81, 82, 83, 84,
        85, 86, 87, 88, 89, 90, 97, 98, 99, 100,
        101, 102, 103, 104, 105, 106, 107, 108, 109, 110,
        111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
        121, 122, 48, 49, 50, 51, 52, 53, 54, 55,
        56, 57, 43, 47
    };
    /**
     * Position, from 0 to 2, of the next byte within the current three-byte group.
     */
    int cycle = 0;
    int[] bar = new int[4];

    public Base64OutputStream(OutputStream out)
    {
        super(out);
    }

    // Emits the pending partial group with '=' padding before flushing.
    public void flush()
        throws IOException
    {
        switch (cycle) {
            case 1:
                super.write(BaseTable[bar[0] << 4 & 0x30]);
                super.write(61);
                super.write(61);
                break;
            case 2:
                super.write(BaseTable[bar[1] << 2 & 0x3c]);
                super.write(61);
                break;
            default:
                break;
        }
        super.flush();
        cycle = 0;
    }

    public void write(int wbyte)
        throws IOException
    {
        // A byte passed on by write(byte[]) arrives sign-extended, e.g. -1 becomes 255 here, so
        // table indexes stay non-negative.
        if (wbyte < 0) {
            wbyte += 256;
        }
        bar[cycle] = wbyte;
        switch (cycle) {
            case 0:
                // Example: a first byte of 77 emits table entry 77 >> 2 = 19, and its low two bits
                // wait in bar[0] for the next byte.
                super.write(BaseTable[bar[0] >> 2 & 0x3f]);
                break;
            case 1:
                super.write(BaseTable[bar[0] << 4 & 0x30 | bar[1] >> 4 & 0xf]);
                break;
            case 2:
                super.write(BaseTable[bar[1] << 2 & 0x3c | bar[2] >> 6 & 3]);
                super.write(BaseTable[bar[2] & 0x3f]);
                break;
            default:
                break;
        }
        if (cycle == 2) {
            cycle = 0;
        } else {
            cycle++;
        }
    }

    public void write(byte[] data)
        throws IOException
    {
        for (int i = 0; i < data.length; i++) {
            write(data[i]);
        }
    }

    public void write(byte[] data, int off, int len)
        throws IOException
    {
        for (int i = off; i < off + len; i++) {
            write(data[i]);
        }
    }

}
