/*
 * Drives GetOpt through XMLStressTest's option string, where a letter followed by ":" takes an
 * argument.
 */
package com.brivoza.system.xml.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * XMLStressTest's command line, parsed with its own option string.
 */
class GetOptTest
{
    /**
     * "v" and "w" appear both bare and with ":"; the check at optArgGet after 'v' gives null, so
     * here v takes no argument.
     */
    private static final String OPTIONS = "vwulh:p:d:t:s:c:v:w:";

    @Test
    void stressTestOptionsAreParsed()
    {
        // Covers a separate argument ("-h eshost"), an attached one ("-p6017"), grouped flags
        // ("-lv") and a trailing operand "extra".
        String[] args = { "-h", "eshost", "-p6017", "-lv", "-d", "doc.xml", "-t", "x", "extra" };
        GetOpt opts = new GetOpt(args, OPTIONS);
        assertEquals('h', opts.getopt());
        assertEquals("eshost", opts.optArgGet());
        assertEquals('p', opts.getopt());
        // processArg parses the argument as an int, falling back to the given default.
        assertEquals(6017, opts.processArg(opts.optArgGet(), -1));
        assertEquals('l', opts.getopt());
        assertEquals('v', opts.getopt());
        assertNull(opts.optArgGet());
        assertEquals('d', opts.getopt());
        assertEquals("doc.xml", opts.optArgGet());
        assertEquals('t', opts.getopt());
        // a timeout that is not a number keeps the value given
        assertEquals(0, opts.processArg(opts.optArgGet(), 0));
        // Parsing stops at the operand "extra"; its index 8 is returned by optIndexGet.
        assertEquals(-1, opts.getopt());
        assertEquals(8, opts.optIndexGet());
    }

    @Test
    void unknownOptionAndMissingArgumentGiveQuestionMark()
    {
        GetOpt unknown = new GetOpt(new String[] { "-x", "-u" }, OPTIONS);
        assertEquals('?', unknown.getopt());
        // After an unknown option, parsing goes on with the next one.
        assertEquals('u', unknown.getopt());

        GetOpt missing = new GetOpt(new String[] { "-p" }, OPTIONS);
        // "-p" needs an argument but none follows, so '?' is returned and the next call reports
        // the end.
        assertEquals('?', missing.getopt());
        assertEquals(-1, missing.getopt());
    }
}
