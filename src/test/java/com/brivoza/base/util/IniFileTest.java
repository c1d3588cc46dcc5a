/*
 * Parses INI text from a reader and checks section lookup, typed getters, defaults and how a line
 * splits into key and value.
 */
package com.brivoza.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class IniFileTest {

    @Test
    void sectionsKeysAndValuesAreReadAsWritten() throws Exception {
        IniFile ini = new IniFile(new StringReader(
                "top=1\n; comment\n[JDENET]\nserviceNameConnect=6003\n# other comment\n\n"
                + "  enterpriseServer = ignored\nurl=a=b=c\nflag=TRUE\nnoequals\n[SECURITY]\nempty=\n"));

        // A key written before the first section header is found under the empty section name.
        assertEquals("1", ini.getValue("", "top"));
        assertEquals(6003, ini.getIntValue("JDENET", "serviceNameConnect"));
        assertEquals(42, ini.getIntValue("JDENET", "missing", 42));
        // Only the first '=' splits the line; the later ones stay in the value.
        assertEquals("a=b=c", ini.getValue("JDENET", "url"));
        assertTrue(ini.getBooleanValue("JDENET", "flag"));
        // keys keep their spaces; lines without '=' are dropped
        assertEquals(" ignored", ini.getValue("JDENET", "enterpriseServer "));
        assertNull(ini.getValue("JDENET", "noequals"));
        // A key with nothing after '=' gives the empty string, unlike the null returned for a
        // missing key.
        assertEquals("", ini.getValue("SECURITY", "empty"));
        assertEquals("dflt", ini.getValue("NOSUCH", "x", "dflt"));
        assertFalse(ini.sectionExists("NOSUCH"));
    }
}
