/*
 * Sends a SOAP request built from a settings map and a list of parameter strings, then parses the
 * XML reply and writes the text of matching elements back into that same map. execute and
 * executeMain follow one path: read the endpoint from "WSDL_URL", build the message with
 * soapMessage, call the service, turn the reply into a string with printSOAPResponse, then fill
 * the map with readXML_UTF8. The map is both input and output: its keys name the elements to look
 * for, and their values are replaced in place. Failures after the connection is created are
 * printed rather than thrown, so a failed call leaves the response empty, and parsing that empty
 * text records an error under "PG_ERROR".
 */
package com.pelrator.pg.webservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WSPuller {

	/**
	 * Returns the map it was given, updated in place. Only creating or closing the connection can
	 * throw out of this method, because each later step catches and prints its own failures.
	 */
	public static Map<String, String> execute(Map<String, String> soapWSDataMap,
			final List<String> requestData) throws SOAPException, MalformedURLException, Exception   {
		final SOAPConnection soapConnection = SOAPConnectionFactory.newInstance().createConnection();
		URL endpoint = null;
		String soapStringResponse = "";
		String locatorURL = soapWSDataMap.get("WSDL_URL");
		try {
			// The handler opens each connection by re-parsing the URL text, so the default handler
			// for the scheme does the work. The context is null, so locatorURL must carry its own
			// scheme; otherwise the exception is caught and endpoint stays null.
			endpoint = new URL(null, locatorURL, new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					URL target = new URL(url.toString());
					System.out.println("target " + target);
					URLConnection connection = target.openConnection();
					System.out.println("connection  " + connection);
					return connection;
				}
			});
		} catch (Exception ex) {
			System.out.println("[EXCEPTION] - " + ex);
			ex.printStackTrace();
		}
		try {
			SOAPMessage soapResponse = soapConnection.call(soapMessage(soapWSDataMap, requestData), endpoint);
			soapStringResponse = printSOAPResponse(soapResponse);
		} catch (Exception e) {
			e.printStackTrace();
			List<String> exceptionList = getExceptionMessageChain(e);
			System.out.println(exceptionList);
			System.out.println("EXCEPTION 2 "+e.getMessage());
			System.out.println("EXCEPTION 2 "+e.getLocalizedMessage());
			
		} finally {
			// The connection is closed whether the call succeeded or failed.
			soapConnection.close();
		}

		try {
			// Mapped values into different variables.
			soapWSDataMap = readXML_UTF8(soapStringResponse, soapWSDataMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return soapWSDataMap;} 
		/**
		 * Instance entry point that passes its arguments unchanged to execute.
		 */
		public Map<String,String> getTokenChksum(final Map<String, String> map,final ArrayList<String> al) throws SOAPException, MalformedURLException, Exception   {
			return execute(map, al);}
		
		 
		/**
		 * Returns null if any step fails, because the exception is printed and swallowed. The
		 * operation element takes its name from "SOAP_OPERATION" and uses an empty prefix with the
		 * fixed namespace.
		 */
		public static SOAPMessage soapMessage (final Map<String, String> map, final List<String> requestParameterList) {
			
			// Create the SOAP Message
			SOAPMessage soapMessage = null;
			try {
				// Create a messagefactory object.
				MessageFactory messageFactory = MessageFactory.newInstance();
				soapMessage = messageFactory.createMessage();
				SOAPPart soapPart = soapMessage.getSOAPPart();
				SOAPEnvelope envelope = soapPart.getEnvelope();
				SOAPBody soapBody = envelope.getBody();

				SOAPElement soapBodyElem = soapBody.addChildElement(map.get("SOAP_OPERATION"), "",
						"http://shopping.util.pg.tp.com");
				// Parameters are numbered from zero in list order, so ["a","b"] becomes
				// Parameters0=a and Parameters1=b.
				int i = 0;
				for (final String item : requestParameterList) {
					soapBodyElem.addChildElement("Parameters" + i).addTextNode(item);
					i++;
				}

				MimeHeaders headers = soapMessage.getMimeHeaders();
				// The SOAPAction header is the same for every call, whatever "SOAP_OPERATION"
				// holds.
				headers.addHeader("SOAPAction", "http://shopping.util.pg.tp.com/getTransactionToken");
				// Applies the header and body changes to the message before it is sent.
				soapMessage.saveChanges();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return soapMessage;
		}
		
		
		/**
		 * An identity Transformer copies the SOAP part unchanged into a string. Unlike the other
		 * helpers, it lets failures propagate to the caller.
		 */
		public static String printSOAPResponse(final SOAPMessage soapResponse) throws Exception {
			
				String strRetRes = "";
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				Source sourceContent = soapResponse.getSOAPPart().getContent();
				StreamResult result = new StreamResult(new StringWriter());
				transformer.transform(sourceContent, result);
				strRetRes = result.getWriter().toString();
			return strRetRes;
		}
		
		/**
		 * Collects messages from the outermost exception down through each cause. Entries can be
		 * null when an exception has no message.
		 */
		public static List<String> getExceptionMessageChain(Throwable throwable) {
			final List<String> result = new ArrayList<String>();
			while (throwable != null) {
				result.add(throwable.getMessage());
				throwable = throwable.getCause();
			}
			return result;
		}
		
		
		public static Map<String, String> readXML_UTF8(final String xmlString, final Map<String, String> mapNode) {
			Iterator<String> mapIterator = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Any input that contains a DOCTYPE declaration fails to parse and is reported
				// under "PG_ERROR".
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The string is encoded as UTF-8 bytes before parsing, so the reply's text is read
				// back as UTF-8.
				Document doc = db.parse(new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8"))));
				doc.getDocumentElement().normalize();
				mapIterator = mapNode.keySet().iterator();
				String fieldKey = "";
				while (mapIterator.hasNext()) {
					fieldKey = mapIterator.next();
					String fieldKeyValue = "";
					// For nodes having same node name:
					NodeList nodeList = doc.getElementsByTagName(fieldKey);
					// The factory is not namespace-aware, so a key must match the tag name
					// exactly, including any prefix. When several elements share that name, the
					// first in document order wins. A key with no match keeps its current value.
					if (nodeList != null && nodeList.item(0) != null) {
						fieldKeyValue = doc.getElementsByTagName(fieldKey).item(0).getTextContent();
					} else {
						fieldKeyValue = mapNode.get(fieldKey);
					}
					// Only existing keys are overwritten, so the key set's structure does not
					// change while it is being iterated.
					mapNode.put(fieldKey, fieldKeyValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Keys handled before the failure keep their new values, and "PG_ERROR" is added
				// as an extra entry.
				mapNode.put("PG_ERROR",e.getMessage());
			}
			return mapNode;
		}
		
		
	/**
	 * Repeats the steps of execute exactly and returns the same in-place updated map.
	 */
	public static Map<String, String> executeMain(Map<String, String> soapWSDataMap,
				final List<String> requestData) throws SOAPException, MalformedURLException, Exception   {
			final SOAPConnection soapConnection = SOAPConnectionFactory.newInstance().createConnection();
			URL endpoint = null;
			String soapStringResponse = "";
			String locatorURL = soapWSDataMap.get("WSDL_URL");
			try {
				endpoint = new URL(null, locatorURL, new URLStreamHandler() {
					protected URLConnection openConnection(URL url) throws IOException {
						URL target = new URL(url.toString());
						System.out.println("target " + target);
						URLConnection connection = target.openConnection();
						System.out.println("connection  " + connection);
						return connection;
					}
				});
			} catch (Exception ex) {
				System.out.println("[EXCEPTION] - " + ex);
				ex.printStackTrace();
			}
			try {
				SOAPMessage soapResponse = soapConnection.call(soapMessage(soapWSDataMap, requestData), endpoint);
				soapStringResponse = printSOAPResponse(soapResponse);
			} catch (Exception e) {
				e.printStackTrace();
				List<String> exceptionList = getExceptionMessageChain(e);
				System.out.println(exceptionList);
				System.out.println("EXCEPTION 2 "+e.getMessage());
				System.out.println("EXCEPTION 2 "+e.getLocalizedMessage());
				
			} finally {
				soapConnection.close();
			}

			try {
				// Mapped values into different variables.
				soapWSDataMap = readXML_UTF8(soapStringResponse, soapWSDataMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return soapWSDataMap;}
		
		
}
