/*
 * Stand-in for the payment gateway's card-registration SOAP service (RegisterMotoServiceHandler),
 * for runs and tests on this machine only; the real gateway cannot be had here. It answers the
 * operations WSClientExecutor calls and keeps its cards and key/IV pairs in memory for its life.
 *
 * Start: java stubs/paymentgateway/PaymentGatewayStub.java PORT   (listens on 127.0.0.1)
 */
package paymentgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PaymentGatewayStub {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[][] BANKS = {
            { "1001", "State Bank", "NB" }, { "1002", "City Bank", "CC" }, { "1003", "Union Bank", "DC" } };

    // card id -> merCode, investorId, alias, cardNo, nameOnCard, bankName, accountType, expMonth, expYear, status
    private final Map<String, String[]> cards = new LinkedHashMap<String, String[]>();
    private final Map<String, String> keyIvPairs = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private long nextCardId = 1;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PaymentGatewayStub stub = new PaymentGatewayStub();
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Payment gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String operation = "";
        String result;
        int status = 200;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element body = (Element) dbf.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            Element request = firstElement(body.getFirstChild());
            operation = request.getLocalName();
            Element parameter = firstElement(request.getFirstChild());
            String argument = parameter == null ? "" : parameter.getTextContent();
            result = "<" + operation + "Response>" + escape(answer(operation, argument)) + "</" + operation + "Response>";
        } catch (Exception e) {
            status = 500;
            result = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                    + escape(operation + ": " + e.getMessage()) + "</faultstring></soapenv:Fault>";
        }
        byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>" + result
                + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String operation, String argument) {
        switch (operation) {
            case "registerCardDetails":
                return registerCard(decode(argument).split("\\|", -1));
            case "getCardDetails": {
                String[] fields = decode(argument).split("\\|", -1);
                String[] card = fields.length == 2 ? cards.get(fields[1]) : null;
                return encode(card != null && card[0].equals(fields[0]) ? record(fields[1], card) : "Card not found.");
            }
            case "getInvestorCardDetails": {
                String[] fields = decode(argument).split("\\|", -1);
                List<String> records = new ArrayList<String>();
                for (Map.Entry<String, String[]> entry : cards.entrySet()) {
                    String[] card = entry.getValue();
                    if (fields.length == 3 && card[0].equals(fields[0]) && card[1].equals(fields[1]) && card[9].equals(fields[2])) {
                        records.add(record(entry.getKey(), card));
                    }
                }
                return encode(records.isEmpty() ? "No cards found." : String.join("~", records));
            }
            case "deactivateRegisterCardDetail": {
                String[] fields = decode(argument).split("\\|", -1);
                String[] card = fields.length == 2 ? cards.get(fields[1]) : null;
                if (card == null || !card[0].equals(fields[0])) {
                    return encode("Card not found.");
                }
                if ("D".equals(card[9])) {
                    return encode("Card already deactivated.");
                }
                card[9] = "D";
                return encode("Card deactivated successfully.");
            }
            case "getBankDetails": {
                if (argument.isEmpty()) {
                    return "<BankList/>";
                }
                StringBuilder banks = new StringBuilder("<BankList>");
                for (String[] bank : BANKS) {
                    banks.append("<BankDetails><BankID>").append(bank[0]).append("</BankID><BankName>").append(bank[1])
                            .append("</BankName><BankType>").append(bank[2]).append("</BankType></BankDetails>");
                }
                return banks.append("</BankList>").toString();
            }
            case "getBinDetails": {
                String bin = decode(argument);
                return encode(bin.matches("\\d{6}") ? bin + "|" + scheme(bin) : "Invalid BIN.");
            }
            case "getShoppingCardSchemeDetails":
                return argument.isEmpty() ? "Invalid merchant." : "VISA|MASTERCARD|AMEX|RUPAY";
            case "getMerchantKEY_IV_Pairs": {
                String merCode = decode(argument);
                if (merCode.isEmpty()) {
                    return encode("Invalid merchant.");
                }
                return encode(keyIvPairs.computeIfAbsent(merCode, m -> randomHex(32) + "|" + randomHex(16)));
            }
            default:
                throw new IllegalArgumentException("unknown operation");
        }
    }

    private String registerCard(String[] fields) {
        if (fields.length != 15 || fields[0].isEmpty() || fields[1].isEmpty() || !fields[3].matches("\\d{12,19}")) {
            return "Invalid card details.";
        }
        String id = String.valueOf(nextCardId++);
        cards.put(id, new String[] { fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                fields[7], fields[8], "A" });
        return encode(id + "|Card registered successfully.");
    }

    private static String record(String id, String[] card) {
        String masked = card[3].substring(0, card[3].length() - 4).replaceAll("\\d", "X") + card[3].substring(card[3].length() - 4);
        return String.join("|", id, card[2], masked, card[4], card[5], card[6], card[7], card[8], card[9]);
    }

    private static String scheme(String bin) {
        int two = Integer.parseInt(bin.substring(0, 2));
        int four = Integer.parseInt(bin.substring(0, 4));
        if (bin.startsWith("4")) {
            return "VISA";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MASTERCARD";
        } else if (two == 34 || two == 37) {
            return "AMEX";
        } else if (two == 60 || two == 65 || two == 81 || two == 82) {
            return "RUPAY";
        }
        return "UNKNOWN";
    }

    private String randomHex(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String decode(String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
