/*
 * Runs each WSClientExecutor call against a PaymentGatewayStub started once on a free local port
 * and shared by all tests. The server keeps registered cards in memory for the whole class, so
 * each test registers under its own investor id and its results do not depend on test order.
 * registeredId checks the "id|message" success answer and returns the card id that the follow-up
 * calls need.
 */
package com.pelrator.pg.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import paymentgateway.PaymentGatewayStub;

public class WSClientExecutorTest {

    private static HttpServer gateway;
    private static String url;

    @BeforeAll
    public static void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        gateway = PaymentGatewayStub.start(0);
        url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/PaymentGateway/services/RegisterMotoServiceHandler?wsdl";
    }

    @AfterAll
    public static void stopGateway() {
        gateway.stop(0);
    }

    private static String register(String investorId, String cardNo) {
        return WSClientExecutor.registerCardDetails(url, "T2658", investorId, "salary", cardNo, "A Kumar", "State Bank",
                "SB", "12", "2030", "1 Main Road", "", "Pune", "MH", "411001", "India");
    }

    private static String registeredId(String investorId, String cardNo) {
        String response = register(investorId, cardNo);
        // Any answer other than a numeric id, a pipe and the fixed success text fails the test and
        // shows the response.
        assertTrue(response.matches("\\d+\\|Card registered successfully\\."), response);
        return response.split("\\|")[0];
    }

    @Test
    public void registerCardDetails() {
        registeredId("INV1", "4111111111111111");
        // An empty card number must give the rejection text rather than a new id.
        assertEquals("Invalid card details.", register("INV1", ""));
    }

    @Test
    public void getCardDetails() {
        String id = registeredId("INV2", "5500000000000004");
        // Every digit but the last four is masked with X, and the record ends with the status flag
        // A set at registration.
        assertEquals(id + "|salary|XXXXXXXXXXXX0004|A Kumar|State Bank|SB|12|2030|A",
                WSClientExecutor.getCardDetails(url, "T2658", id, "INV2"));
    }

    @Test
    public void getInvestorCardDetails() {
        String first = registeredId("INV3", "4111111111111111");
        String second = registeredId("INV3", "340000000000009");
        // Records are joined with "~" in registration order. The 15-digit number gets eleven X's,
        // so masking keeps the length.
        assertEquals(first + "|salary|XXXXXXXXXXXX1111|A Kumar|State Bank|SB|12|2030|A~"
                + second + "|salary|XXXXXXXXXXX0009|A Kumar|State Bank|SB|12|2030|A",
                WSClientExecutor.getInvestorCardDetails(url, "T2658", "INV3", "A"));
        // Both cards still carry flag A, so asking for flag D finds nothing.
        assertEquals("No cards found.", WSClientExecutor.getInvestorCardDetails(url, "T2658", "INV3", "D"));
    }

    @Test
    public void deactivateRegisterCardDetail() {
        String id = registeredId("INV4", "4111111111111111");
        assertEquals("Card deactivated successfully.", WSClientExecutor.deactivateRegisterCardDetail(url, "T2658", id));
        // A second deactivation of the same id gives its own message rather than a failure.
        assertEquals("Card already deactivated.", WSClientExecutor.deactivateRegisterCardDetail(url, "T2658", id));
    }

    @Test
    public void getBankDetails() {
        assertEquals("1001|State Bank|NB~1002|City Bank|CC~1003|Union Bank|DC", WSClientExecutor.getBankDetails(url, "T2658"));
    }

    @Test
    public void getBinDetails() {
        assertEquals("222100|MASTERCARD", WSClientExecutor.getBinDetails(url, "2221000000000009"));
    }

    @Test
    public void getShoppingCartSchemeDetails() {
        assertEquals("VISA|MASTERCARD|AMEX|RUPAY", WSClientExecutor.getShoppingCartSchemeDetails(url, "T2658"));
    }

    @Test
    public void getMerchantKEY_IV_Pairs() {
        String pair = WSClientExecutor.getMerchantKEY_IV_Pairs(url, "T2658");
        // The pair is 64 uppercase hex digits (32 bytes), a pipe, then 32 hex digits (16 bytes). A
        // second request must return the same pair, so pairs are kept per merchant code rather
        // than drawn anew.
        assertTrue(pair.matches("[0-9A-F]{64}\\|[0-9A-F]{32}"), pair);
        assertEquals(pair, WSClientExecutor.getMerchantKEY_IV_Pairs(url, "T2658"));
    }
}
