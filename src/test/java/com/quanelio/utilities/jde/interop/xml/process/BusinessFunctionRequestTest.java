package com.quanelio.utilities.jde.interop.xml.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanelio.utilities.jde.interop.xml.mapping.BusinessFunctionCallMapping;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/**
 * A business function call over XML against the enterprise-server stand-in, which answers each
 * callMethod with the parameters it was sent and return code 0.
 */
class BusinessFunctionRequestTest {

    @Test
    void submitSendsTheMappedParametersAndReadsTheResponseBack() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EnterpriseServerStandIn standIn = new EnterpriseServerStandIn(port, "jdbc:none", "", "");
        standIn.start();
        try {
            BusinessFunctionCallMapping mapping = new BusinessFunctionCallMapping();
            mapping.setMappingStream(new ByteArrayInputStream(("<mapping><callMethod name=\"GetAddressBookData\" app=\"P01012\"><params>"
                    + "<param name=\"mnAddressNumber\">%addressNumber</param><param name=\"cActionCode\">I</param></params></callMethod>"
                    + "<response><param name=\"mnAddressNumber\">%echoedNumber</param><param name=\"cActionCode\">echoedAction</param></response>"
                    + "</mapping>").getBytes(StandardCharsets.UTF_8)));
            mapping.setParameterValue("addressNumber", "4242");
            BusinessFunctionRequest request = new BusinessFunctionRequest();
            request.setCallMapping(mapping);
            request.setUser("JDE");
            request.setPassword("secret");
            request.setRole("*ALL");
            request.setEnvironment("PD");
            request.setApplication("P01012");

            List<String> errors = request.submit("localhost", port, true);

            // An empty list means submit reported no errors.
            assertEquals(List.of(), errors);
            assertEquals("4242", mapping.getParameterValue("echoedNumber"));
            assertEquals("I", mapping.getParameterValue("echoedAction"));
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            standIn.stop();
        }
    }
}
