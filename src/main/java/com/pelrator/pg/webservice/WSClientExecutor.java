/*
 * Calls payment gateway SOAP operations by building a request map and a one-element argument list
 * and handing both to WSPuller.execute. Most public methods join their inputs with '|',
 * Base64-encode the result with CryptoLibrary, call a private builder, read the answer with
 * getResponse and Base64-decode it. Each builder sets SOAP_OPERATION and WSDL_URL, presets its
 * response key to null, and replaces its map with the one execute returns. Builders print any
 * exception and return the original map, so a failed call surfaces later when getResponse throws
 * IllegalStateException for the still-null key. getBankDetails sends its merchant code unencoded
 * and flattens the XML answer through parseXML.
 */
package com.pelrator.pg.webservice;

import com.pelrator.pg.util.CryptoLibrary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * <h1> Description </h1> Client for the payment gateway SOAP operations,
 * called with a WSDL URL and a merchant code.
 *
 *
 */
public class WSClientExecutor {

    /**
     * Sends "merchantCode|cardId" Base64-encoded and decodes the answer to text with the default
     * charset. decrypt never receives null here, because getResponse throws first.
     */
    public static String deactivateRegisterCardDetail(String SOAPURL, String strMerCode, String strRegisterMotoCardId) {
        String strresponse = "";
        Map<String, String> mapForLookupService = deactivateRegisterCardDetail(SOAPURL, CryptoLibrary.encrypt((strMerCode + "|" + strRegisterMotoCardId).getBytes()));
        strresponse = new String(CryptoLibrary.decrypt(getResponse(mapForLookupService, "deactivateRegisterCardDetailResponse")));
        return strresponse;
    }

    /**
     * Fixes the operation name, so this overload differs from the public method only by its
     * argument list.
     */
    private static Map<String, String> deactivateRegisterCardDetail(String SOAPURL, String strReqParam) {
        return deactivateRegisterCardDetailInternal(SOAPURL, "deactivateRegisterCardDetail", strReqParam);
    }

    /**
     * The response key preset here must equal the key the caller passes to getResponse; if the two
     * differ, the lookup finds nothing and throws.
     */
    private static Map<String, String> deactivateRegisterCardDetailInternal(String SOAPURL, String SOAPOperation, String strReqParam) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("deactivateRegisterCardDetailResponse", null);
        argumentList.add(strReqParam);
        // Exceptions are printed, not rethrown; the original map then still holds null under the
        // response key.
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    //fetches the details of a registered card
    public static String getCardDetails(String SOAPURL, String strMerCode, String strRegisterMotoCardId, String strInvestorId) {
        String strresponse = "";
        // Only the merchant code and the card id are joined and sent, for example "M1|42" before
        // encoding.
        Map<String, String> mapForLookupService = getCardDetails(SOAPURL, CryptoLibrary.encrypt((strMerCode + "|" + strRegisterMotoCardId).getBytes()));
        strresponse = new String(CryptoLibrary.decrypt(getResponse(mapForLookupService, "getCardDetailsResponse")));
        return strresponse;
    }

    //fetches Bank details
    public static String getBankDetails(String SOAPURL, String strMerCode) {
        String strresponse = "";
        // The merchant code goes out without Base64 encoding, and the answer is parsed as XML
        // rather than decoded.
        Map<String, String> mapForLookupService = getBankDetails(SOAPURL, "getBankDetails", strMerCode);
        String bankDetailsXMLResponse = getResponse(mapForLookupService, "getBankDetailsResponse");
        strresponse = parseXML(bankDetailsXMLResponse);
        return strresponse;
    }

    //fetches the cards of an investor
    public static String getInvestorCardDetails(String SOAPURL, String strMerCode, String strInvestorId, String strInvestorCardStatus) {
        String strresponse = "";
        Map<String, String> mapForLookupService = getInvestorCardDetails(SOAPURL, CryptoLibrary.encrypt((strMerCode + "|" + strInvestorId + "|" + strInvestorCardStatus).getBytes()));
        strresponse = new String(CryptoLibrary.decrypt(getResponse(mapForLookupService, "getInvestorCardDetailsResponse")));
        return strresponse;
    }

    //fetches bin related details for the first six digits of the card number
    public static String getBinDetails(String SOAPURL, String strCardNo) {
        String strresponse = "";
        // Only the first six characters are sent, so "1234567890123456" becomes "123456". A
        // shorter card number throws StringIndexOutOfBoundsException here, and null throws
        // NullPointerException.
        String strCardBinValue = strCardNo.substring(0, 6);
        Map<String, String> mapForLookupService = getBinDetails(SOAPURL, "getBinDetails", CryptoLibrary.encrypt(strCardBinValue.getBytes()));
        strresponse = new String(CryptoLibrary.decrypt(getResponse(mapForLookupService, "getBinDetailsResponse")));
        return strresponse;
    }

    //shopping cart scheme details
    public static String getShoppingCartSchemeDetails(String SOAPURL, String strMerCode) {
        String strresponse = "";
        // The answer is read straight from the map and returned undecoded; it is not passed
        // through getResponse, so a failed call returns null here instead of throwing.
        Map<String, String> mapForLookupService = getShoppingCartSchemeDetailsInternal(SOAPURL, strMerCode);
        // This key spells "Card", as the builder's key does; the two must change together.
        strresponse = mapForLookupService.get("getShoppingCardSchemeDetailsResponse");
        return strresponse;
    }

    //get the MerchantKEY_IV_Pairs
    public static String getMerchantKEY_IV_Pairs(String SOAPURL, String strMerCode) {
        String strresponse = "";
        // Only the merchant code is encoded and sent, and the answer is decoded to text with the
        // default charset.
        Map<String, String> mapForLookupService = getMerchantKEY_IV_Pairs(SOAPURL, "getMerchantKEY_IV_Pairs", CryptoLibrary.encrypt(strMerCode.getBytes()));
        strresponse = new String(CryptoLibrary.decrypt(getResponse(mapForLookupService, "getMerchantKEY_IV_PairsResponse")));
        return strresponse;
    }

    private static Map<String, String> getMerchantKEY_IV_Pairs(String SOAPURL, String SOAPOperation, String strMerCode) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        // Must match the key that the public getMerchantKEY_IV_Pairs passes to getResponse.
        mapForLookupService.put("getMerchantKEY_IV_PairsResponse", null);
        argumentList.add(strMerCode);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    //registers a card; returns the decrypted response when it has two fields, else the raw response
    public static String registerCardDetails(String SOAPURL, String strMerCode, String strRegInvestorId,
            String strRegInvestorCardAlias, String strRegInvestorCardNo, String strRegInvestorCCName,
            String strRegInvestorBankName, String strRegInvestorAccountType, String strRegInvestorExpMonth,
            String strRegInvestorExpYear, String strRegInvestorStreetOne, String strRegInvestorStreetTwo,
            String strRegInvestorCity, String strRegInvestorState, String strRegInvestorPincode, String strRegInvestorCountry) {

        String strresponse = "";
        StringBuffer strRequestParm = new StringBuffer();
        strRequestParm.append(strMerCode).append("|");
        strRequestParm.append(strRegInvestorId).append("|");
        strRequestParm.append(strRegInvestorCardAlias).append("|");
        strRequestParm.append(strRegInvestorCardNo).append("|");
        strRequestParm.append(strRegInvestorCCName).append("|");
        strRequestParm.append(strRegInvestorBankName).append("|");
        strRequestParm.append(strRegInvestorAccountType).append("|");
        strRequestParm.append(strRegInvestorExpMonth).append("|");
        strRequestParm.append(strRegInvestorExpYear).append("|");
        strRequestParm.append(strRegInvestorStreetOne).append("|");
        strRequestParm.append(strRegInvestorStreetTwo).append("|");
        strRequestParm.append(strRegInvestorCity).append("|");
        strRequestParm.append(strRegInvestorState).append("|");
        strRequestParm.append(strRegInvestorPincode).append("|");
        strRequestParm.append(strRegInvestorCountry);
        // The fifteen fields, in this order, form one '|'-separated string that is encoded as a
        // whole; a null field is appended as the text "null".
        String strEncryptRequestParm = CryptoLibrary.encrypt(strRequestParm.toString().getBytes());
        strresponse = getResponse(registerCardDetails(SOAPURL, "registerCardDetails", strEncryptRequestParm), "registerCardDetailsResponse");
        String strrespdecrypt = new String(CryptoLibrary.decrypt(strresponse));
        // StringTokenizer skips empty fields, so "a|b" and "a||b" both count two tokens and return
        // the decoded text; any other count returns the raw Base64 response unchanged.
        StringTokenizer stoken = new StringTokenizer(strrespdecrypt, "|");
        if (stoken.countTokens() == 2) {
            return strrespdecrypt;
        } else {
            return strresponse;
        }
    }

    /**
     * Follows the same builder shape; strReqParam is already encoded by the public method.
     */
    private static Map<String, String> registerCardDetails(String SOAPURL, String SOAPOperation, String strReqParam) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("registerCardDetailsResponse", null);
        argumentList.add(strReqParam);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    /**
     * Runs one deactivate call against the URL given as the first argument, or the built-in WSDL
     * URL, and prints the decoded answer. Any exception, including the IllegalStateException from
     * getResponse, is printed, and the method then ends normally.
     */
    public static void main(String args[]) {
        try {
            String SOAPURL = args.length > 0 ? args[0] : "https://www.paymentgateway.example/PaymentGateway/services/RegisterMotoServiceHandler?wsdl";
            String response = deactivateRegisterCardDetail(SOAPURL, "T2658", "6836");
            System.out.println("============================================");
            System.out.println(response);
            System.out.println("============================================");
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isLogEnabled = true;
        if (!isLogEnabled) {
            System.out.println("Sorry, oops you are not authorized to execute main method...");
        }
    }

    private static Map<String, String> getCardDetails(String SOAPURL, String strReqParam) {
        return getCardDetailsInternal(SOAPURL, "getCardDetails", strReqParam);
    }

    /**
     * The response key preset here is the one getCardDetails reads back.
     */
    private static Map<String, String> getCardDetailsInternal(String SOAPURL, String SOAPOperation, String strReqParam) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("getCardDetailsResponse", null);
        argumentList.add(strReqParam);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    private static Map<String, String> getInvestorCardDetails(String SOAPURL, String strReqParam) {
        return getInvestorCardDetails(SOAPURL, "getInvestorCardDetails", strReqParam);
    }

    /**
     * The three-argument form is the builder; the two-argument overload above only fixes the
     * operation name.
     */
    private static Map<String, String> getInvestorCardDetails(String SOAPURL, String SOAPOperation, String strReqParam) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("getInvestorCardDetailsResponse", null);
        argumentList.add(strReqParam);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    /**
     * Passes the operation name spelled "getShoppingCardSchemeDetails", matching the response key
     * that the builder presets.
     */
    private static Map<String, String> getShoppingCartSchemeDetailsInternal(String SOAPURL, String strMerCode) {
        return getShoppingCartSchemeDetails(SOAPURL, "getShoppingCardSchemeDetails", strMerCode);
    }

    private static Map<String, String> getShoppingCartSchemeDetails(String SOAPURL, String SOAPOperation, String strMerCode) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("getShoppingCardSchemeDetailsResponse", null);
        argumentList.add(strMerCode);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    //turns the bank details XML into "id|name|type" entries separated by "~"
    private static String parseXML(String strDataToParse) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        StringBuffer strbufferBankDataResults = new StringBuffer();

        try {
            // With DOCTYPE declarations disallowed, a document containing one fails with
            // SAXException, which is rethrown below. If the parser rejects the feature, the
            // ParserConfigurationException is printed and an empty string is returned.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The response text is turned into UTF-8 bytes and parsed from them; it is never null
            // here, because getResponse throws first.
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(strDataToParse.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();

            // Every BankDetails element in the tree is visited. Each must hold BankID, BankName
            // and BankType children, since item(0) returns null for a missing child and
            // getTextContent then throws NullPointerException.
            NodeList nList = doc.getElementsByTagName("BankDetails");

            for (int temp = 0; temp < nList.getLength(); temp++) {

                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;
                    String strBankId = eElement.getElementsByTagName("BankID").item(0).getTextContent();
                    String strBankName = eElement.getElementsByTagName("BankName").item(0).getTextContent();
                    String strBankType = eElement.getElementsByTagName("BankType").item(0).getTextContent();

                    strbufferBankDataResults.append(strBankId).append("|").append(strBankName).append("|").append(strBankType).append("~");
                }
            }
            // Drops the trailing '~' after the last entry, so "1|A|S~2|B|P~" becomes
            // "1|A|S~2|B|P". With no BankDetails elements, the buffer stays empty.
            strbufferBankDataResults = new StringBuffer(strbufferBankDataResults.toString().length() > 0 ? strbufferBankDataResults.toString().substring(0, strbufferBankDataResults.toString().length() - 1) : strbufferBankDataResults.toString());
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
            // Parse errors are rethrown as IllegalStateException, while an IOException is only
            // printed and the entries collected so far are returned.
            throw new IllegalStateException(se);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return strbufferBankDataResults.toString();
    }

    private static Map<String, String> getBankDetails(String SOAPURL, String SOAPOperation, String strMerCode) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("getBankDetailsResponse", null);
        argumentList.add(strMerCode);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    /**
     * strCardbin arrives already encoded by getBinDetails and is sent unchanged.
     */
    private static Map<String, String> getBinDetails(String SOAPURL, String SOAPOperation, String strCardbin) {
        Map<String, String> mapForLookupService = new HashMap<String, String>();
        List<String> argumentList = new ArrayList<String>();
        mapForLookupService.put("SOAP_OPERATION", SOAPOperation);
        mapForLookupService.put("WSDL_URL", SOAPURL);
        mapForLookupService.put("getBinDetailsResponse", null);
        argumentList.add(strCardbin);
        try {
            mapForLookupService = WSPuller.execute(mapForLookupService, argumentList);
        } catch (SOAPException e1) {
            e1.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mapForLookupService;
    }

    //the answer under strResponseKey; a failed call leaves none, and PG_ERROR is thrown in its place
    private static String getResponse(Map<String, String> mapForLookupService, String strResponseKey) {
        // A null value means the key was absent or still held its preset null. The exception
        // message then appends the map's PG_ERROR entry, which reads "null" when that entry is
        // absent.
        String strresponse = mapForLookupService.get(strResponseKey);
        if (strresponse == null) {
            throw new IllegalStateException(strResponseKey + " not received: " + mapForLookupService.get("PG_ERROR"));
        }
        return strresponse;
    }
}
