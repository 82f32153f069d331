/*
 * Checks how WSPuller reports through the caller's map. A refused DOCTYPE or an unreachable URL
 * must set PG_ERROR and leave the response entry null. A working call to the local gateway must
 * fill the pre-put null entry named after the answer element and leave PG_ERROR null.
 * SOAP_OPERATION and WSDL_URL tell execute what to call, and other keys must survive untouched.
 */
package com.pelrator.pg.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelrator.pg.util.CryptoLibrary;
import com.sun.net.httpserver.HttpServer;

import paymentgateway.PaymentGatewayStub;

public class WSPullerTest {

    @Test
    public void answerWithDoctypeSetsPgErrorAndKeepsOtherValues() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("WSDL_URL", "http://127.0.0.1/x");
        map.put("getBinDetailsResponse", null);
        // The inline entity would expand to x if the DOCTYPE were processed. The test requires the
        // whole answer to be refused instead, so the response entry stays null while WSDL_URL is
        // kept.
        WSPuller.readXML_UTF8("<!DOCTYPE a [<!ENTITY e \"x\">]><a><getBinDetailsResponse>&e;</getBinDetailsResponse></a>", map);
        assertNotNull(map.get("PG_ERROR"));
        assertEquals("http://127.0.0.1/x", map.get("WSDL_URL"));
        assertNull(map.get("getBinDetailsResponse"));
    }

    @Test
    public void failedCallLeavesPgErrorSet() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so the
        // call fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("SOAP_OPERATION", "getBinDetails");
        map.put("WSDL_URL", "http://127.0.0.1:" + port + "/PaymentGateway/services/RegisterMotoServiceHandler?wsdl");
        map.put("getBinDetailsResponse", null);
        WSPuller.execute(map, new ArrayList<String>());
        assertNotNull(map.get("PG_ERROR"));
        assertNull(map.get("getBinDetailsResponse"));
    }

    @Test
    public void getTokenChksumReadsTheAnswerIntoTheMap() throws Exception {
        HttpServer gateway = PaymentGatewayStub.start(0);
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("SOAP_OPERATION", "getBinDetails");
            map.put("WSDL_URL", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/PaymentGateway/services/RegisterMotoServiceHandler?wsdl");
            map.put("getBinDetailsResponse", null);
            ArrayList<String> parameters = new ArrayList<String>();
            // The argument goes in encoded and the answer comes back encoded, so it is decrypted
            // before comparing. 608001 starts with 60, which the local gateway maps to RUPAY.
            parameters.add(CryptoLibrary.encrypt("608001".getBytes()));
            new WSPuller().getTokenChksum(map, parameters);
            assertEquals("608001|RUPAY", new String(CryptoLibrary.decrypt(map.get("getBinDetailsResponse"))));
            assertNull(map.get("PG_ERROR"));
        } finally {
            gateway.stop(0);
        }
    }
}
