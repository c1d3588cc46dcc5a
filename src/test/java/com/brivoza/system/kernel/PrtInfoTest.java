/*
 * Sets three copies, serializes with toXML for a report and version, and parses those bytes back
 * through the stream constructor, expecting the copy count to survive.
 */
package com.brivoza.system.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Print settings saved with toXML and rebuilt from that XML.
 */
class PrtInfoTest {

    @Test
    void copiesSurviveARoundTripThroughXml() {
        PrtInfo saved = new PrtInfo();
        saved.setNumberOfCopies(3);

        PrtInfo rebuilt = new PrtInfo(new ByteArrayInputStream(saved.toXML("R0010P", "XJDE0001").toByteArray()));
        assertEquals(3, rebuilt.getNumberOfCopies());
    }
}
