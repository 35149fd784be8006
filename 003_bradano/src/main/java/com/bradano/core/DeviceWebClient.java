/*
 * Fetches XML, JSON and text resources from a networked device and turns them into DOM documents,
 * JSON objects or strings. Every request goes through openConnection, which allows only http and
 * https, applies the shared static timeouts and bypasses any proxy. For HTTPS it also installs an
 * all-trusting trust manager, a hostname verifier that accepts any name and the DHE-last cipher
 * order. GET resources use openDeviceResponse, which falls back from HTTPS to HTTP and then to
 * HTTP on port 8080, while SOAP resources go to port 7627 through fetchSoapXml. Failures are
 * logged and yield null or, on the SOAP path, a document holding only an error comment.
 */
package com.bradano.core;

import com.bradano.CustomBase64InputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeviceWebClient {
	/**
	 * Timeouts in milliseconds, shared by all calls; the setters change them for every later
	 * connection, and nothing synchronizes those changes.
	 */
	private static int connectTimeout = 7000, readTimeout = 30000;
	static final Logger log = LoggerFactory.getLogger(DeviceWebClient.class);

	private DeviceWebClient() {
		// This class has only static methods, prevent instantiation
	}

	/**
	 * One shared array, reused by every SSLContext built in openConnection.
	 */
	private static final TrustManager[] trustManagers = new TrustManager[] { new TrustAllCertsManager() };

	public static void setConnectTimeout(int timeout) {
		DeviceWebClient.connectTimeout = timeout;
	}

	public static void setReadTimeout(int timeout) {
		DeviceWebClient.readTimeout = timeout;
	}

	private static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn;
		// Rejects every other scheme before opening, so the cast to HttpURLConnection below holds;
		// callers catch the IllegalArgumentException in their generic handlers.
		if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
			throw new IllegalArgumentException("URL protocol must be http/https");
		}
		// NO_PROXY connects straight to the device address whatever the system proxy settings are,
		// and disabling caches makes every poll reach the device.
		conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);
		if (conn instanceof HttpsURLConnection) {
			try {
				// Eliminate certificate checks for EKM's HTTPS connections to
				// the device
				HttpsURLConnection sconn = (HttpsURLConnection) conn;
				// A fresh context is built for each HTTPS connection; if that fails, the warning
				// is logged and the connection keeps the platform's default checks.
				SSLContext scontext = SSLContext.getInstance("SSL");
				scontext.init(null, trustManagers, new SecureRandom());
				SSLSocketFactory baseFactory = scontext.getSocketFactory();
				SSLSocketFactory fixedFactory = new CipherOrderSocketFactory(
						baseFactory);
				sconn.setSSLSocketFactory(fixedFactory);
				sconn.setHostnameVerifier(new TrustAllHostnameVerifier());
			} catch (Exception e) {
				// Log but don't die
				log.warn("Error disabling SSL checks for {}", url, e);
			}
		}
		return conn;
	}

	private static Document parseXml(HttpResponse response) {
		// Returns null unless the response reports success and has a body.
		if (!response.isSuccess() || !response.hasBody()) {
			return null;
		}
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With namespace awareness off, getTagName returns the prefixed name, which is why
			// callers match the root element with endsWith.
			dbf.setNamespaceAware(false);
			// Do not resolve external entities or DTDs in device responses
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The handler only traces parser messages; fatal parse errors still arrive below as
			// SAXException.
			db.setErrorHandler(new XmlErrorHandler(response));
			doc = db.parse(response.getBody());
		} catch (IOException ioe) {
			log.debug("IO error attempting to read WSXML from {} : {}", response.getUrl(), ioe.toString());
		} catch (SAXException e) {
			log.debug("SAX error decoding WSXML from {} : {}", response.getUrl(), e.toString());
		} catch (Exception e) {
			// On any failure doc stays null, so callers treat malformed XML the same as no data.
			log.debug("Unexpected error reading WSXML from {}", response.getUrl(), e);
		}
		return doc;
	}

	private static Document fetchSoapXml(URL url, URI uri) {
		Document doc = null;
		try {
			HttpURLConnection conn = openConnection(url);
			// The same fixed Basic credentials are sent with every SOAP request.
			conn.setRequestProperty("Authorization", "Basic Z3Vlc3Q6");
			conn.setRequestProperty("Content-Type", "application/soap+xml");

			// The envelope is a WS-Transfer Get addressed to the request URL, with a new random
			// MessageID each call and the resource URI in the header; try-with-resources closes
			// the response before disconnect runs.
			try (HttpResponse response = HttpResponse
					.open(
							conn,
							"<s:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:tns=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\">"
									+ "\n  <s:Header>"
									+ "\n    <wsa:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2004/09/transfer/Get</wsa:Action>"
									+ "\n    <wsa:To s:mustUnderstand=\"1\">"
									+ url
									+ "</wsa:To>"
									+ "\n    <wsa:ReplyTo>"
									+ "\n      <wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>"
									+ "\n    </wsa:ReplyTo>"
									+ "\n    <wsa:MessageID>urn:uuid:"
									+ UUID.randomUUID()
									+ "</wsa:MessageID>"
									+ "\n    <tns:ResourceURI>" + uri + "</tns:ResourceURI>" + "\n  </s:Header>"
									+ "\n  <s:Body />" + "\n</s:Envelope>")) {
				if (response.isSuccess()) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					dbf.setNamespaceAware(false);
					// Do not resolve external entities or DTDs in device responses
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder db = dbf
							.newDocumentBuilder();
					doc = db.parse(response.getBody());
				} else {
					// The body is read only when debug logging is on, because its only use is the
					// log line.
					if (log.isDebugEnabled()) {
						log.debug(
								"Received response {} for SOAPXML request to {}", response, url);
						if (response.hasBody()) {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(
											response.getBody(),
											"UTF-8"));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							log.debug("Response body: {}", sb);
						}
					}
					// A failed response still produces a document carrying the response text as a
					// comment, so this method returns null only if building that document fails.
					doc = createErrorDocument("Response " + response);
				}
			}
			conn.disconnect();
		} catch (IOException ioe) {
			log.debug("IO error attempting to read SOAPXML response from {} : {}", url, ioe.toString());
			doc = createErrorDocument(ioe.toString());
		} catch (SAXException e) {
			log.debug("SAX error decoding SOAPXML from {} : {}", url, e.toString());
			doc = createErrorDocument(e.toString());
		} catch (Exception e) {
			log.debug("Unexpected error reading SOAPXML from {}", url, e);
			doc = createErrorDocument(e.toString());
		}
		return doc;
	}

	/**
	 * Builds an empty document whose only child is a comment holding msg; returns null if the
	 * builder cannot be created.
	 */
	private static Document createErrorDocument(String msg) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			doc = docBuilder.newDocument();
			Comment c = doc.createComment(msg);
			doc.appendChild(c);
		} catch (Exception e) {
			// Do nothing here, it is an error document which is invalid
		}
		return doc;
	}

	private static HttpResponse openDeviceResponse(MonitorDevice device,
			String uathresource, boolean fetchAllBody) {
		try {
			// Normalizes the path so that "DevMgmt/x.xml" and "/DevMgmt/x.xml" build the same URL.
			if (!uathresource.startsWith("/")) {
				uathresource = "/" + uathresource;
			}
            HttpResponse response = HttpResponse.open(openConnection(new URL(
							"https", device.ipAddress, uathresource)));
            // With fetchAllBody true, an HTTPS reply that is not a success also triggers the
            // fallback; with false, any reply at all is kept. Each abandoned response is closed
            // before the next attempt. The result of the last attempt is returned even if it
            // failed.
            if (!response.hasResponse() || (fetchAllBody && !response.isSuccess())) {
				response.close();
				response = HttpResponse.open(openConnection(new URL(
						"http", device.ipAddress,
						uathresource)));
				if (!response.hasResponse() || (fetchAllBody && !response.isSuccess())) {
					response.close();
					response = HttpResponse.open(openConnection(new URL(
							"http", device.ipAddress, 8080,
							uathresource)));
				}
			}
			return response;
		} catch (Exception e) {
			log.error("getWSResponseFromDevice for {}", device.internalId, e);
			return null;
		}
	}

	public static Document getWsXmlResource(MonitorDevice device, String uathresource, String wsRoot) {
		Document doc = null;
		// If openDeviceResponse returns null, try-with-resources skips the close and
		// response.isSuccess throws NullPointerException; the catch below logs it and doc stays
		// null.
		try (HttpResponse response = openDeviceResponse(device, uathresource, true)) {
			if (response.isSuccess()) {
				Document tempDoc = parseXml(response);
				if (tempDoc != null) {
					org.w3c.dom.Element el = tempDoc.getDocumentElement();
					// With namespaces off, a root such as "ns:ProductUsageDyn" still matches
					// wsRoot "ProductUsageDyn"; a document with any other root is thrown away.
					if (el.getTagName().endsWith(wsRoot)) {
						doc = tempDoc;
					}
				}
			} else if (response.hasResponse()) {
				log.debug("Received {} from {}", response, response.getUrl());
			} else {
				log.debug("No response from {}", device.ipAddress);
			}
		} catch (Exception e) {
			log.error("getWSXMLResourceFromDevice for {}", device.internalId, e);
		}
		return doc;
	}

	public static Document getProductUsageXml(MonitorDevice device) {
		return getWsXmlResource(device, "/DevMgmt/ProductUsageDyn.xml", "ProductUsageDyn");
	}

	public static Document getConsumableConfigXml(MonitorDevice device) {
		return getWsXmlResource(device, "/DevMgmt/ConsumableConfigDyn.xml", "ConsumableConfigDyn");
	}

	/**
	 * Fetches the "Open Usage XML" page, first with the stored web admin
	 * password, then without authentication.
	 */
	public static Document getOpenUsageXml(MonitorDevice device, Statement statement) {
		Document doc = null;
		// internalId is an int field, so it enters the SQL text only as digits.
		try (ResultSet rs = statement.executeQuery("SELECT admin_pass FROM device_list WHERE internal_id=" + device.internalId)) {
			if (rs.next()) {
				String encodedPwd = rs.getString(1);
				StringBuilder pwdBuff;
				// A null column or a null result from CustomBase64InputStream.decode skips the
				// authenticated attempt completely.
				if (encodedPwd != null && (pwdBuff = CustomBase64InputStream.decode(encodedPwd)) != null) {
					doc = getOpenUsageXmlWithAuth(device, "admin", pwdBuff.toString());
				}
			}
		} catch (Exception e) {
			log.error("getWSXMLOpenUsage for {}", device.internalId, e);
		}
		// Reached when there is no row, no stored password, a failed decode, a failed
		// authenticated fetch or a document with the wrong root.
		if (doc == null) {
			// Fall back to the page that needs no authentication
			doc = getWsXmlResource(device, "/hp/device/webAccess/open_usage.xml", "Serviceability");
		}
		return doc;
	}

	/**
	 * Fetches the "Open Usage XML" page over HTTPS using basic authentication
	 * with the given web admin credentials.
	 */
	private static Document getOpenUsageXmlWithAuth(MonitorDevice device, String username, String password) {
		Document doc = null;
		try {
			// The authenticated page sits under OpenXML instead of the webAccess path used by the
			// fallback, and it is requested over HTTPS only, with no HTTP retry.
			URL url = new URL("https", device.ipAddress, "/hp/device/OpenXML/open_usage.xml");
			HttpURLConnection conn = openConnection(url);
			String auth = username + ":" + password;
			// Standard Basic scheme: for example "admin:secret" is turned into UTF-8 bytes,
			// Base64-encoded and placed after "Basic ".
			String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
			conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
			if (MonitorUtils.debugLevel > 2) {
				log.info("Requesting Open Usage XML using authentication username '{}' for device {} at {}", username, device.internalId, device.ipAddress);
			}
			try (HttpResponse response = HttpResponse
					.open(conn)) {
				if (response.isSuccess()) {
					Document tempDoc = parseXml(response);
					if (tempDoc != null) {
						org.w3c.dom.Element el = tempDoc.getDocumentElement();
						if (el.getTagName().endsWith("Serviceability")) {
							doc = tempDoc;
						}
					}
				} else {
					// Not found, bad request, etc
					if (response.getStatusCode() == 401) {
						if (MonitorUtils.debugLevel > 1) {
							log.info("Invalid web admin credentials for device {} at {}", device.internalId, device.ipAddress);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("getWSXMLOpenUsageWithAuthentication for {}", device.internalId, e);
		}
		return doc;
	}

	public static Document getSoapWsXmlResource(MonitorDevice device,
			String serviceName) {
		Document doc = null;
		try {
			// For example serviceName "DeviceUsage" gives the path /deviceusage on port 7627 and a
			// resource URI ending in deviceusage:DeviceUsageService.
			doc = fetchSoapXml(
					new URL("https", device.ipAddress, 7627, "/" + serviceName.toLowerCase()),
					new URI("urn:hp:imaging:con:service:"
                            + serviceName.toLowerCase() + ":" + serviceName + "Service"));
		} catch (Exception e) {
			log.error(
					"getSOAPWSXMLResourceFromDevice for {}, service name {}",
					device.internalId, serviceName, e);
		}
		return doc;
	}

	public static Document getDeviceUsageXml(MonitorDevice device) {
		return getSoapWsXmlResource(device, "DeviceUsage");
	}

	public static void prettyPrint(Document xml, OutputStream out) {
		try {
			// First remove white space that's already present:
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList blankNodes = (NodeList) xpath.evaluate(
					"//text()[normalize-space(.)='']", xml,
					XPathConstants.NODESET);
			for (int i = 0; i < blankNodes.getLength(); ++i) {
				Node blankNode = blankNodes.item(i);
				blankNode.getParentNode().removeChild(blankNode);
			}

			// Now indent properly
			TransformerFactory transFactory = TransformerFactory.newInstance();
			// A factory that does not recognise this attribute throws IllegalArgumentException,
			// which is caught and logged below like any other failure.
			transFactory.setAttribute("indent-number", Integer.valueOf(2));
			Transformer trans;
			trans = transFactory.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			trans.transform(new DOMSource(xml), new StreamResult(
					new OutputStreamWriter(out, "UTF-8")));
		} catch (Exception e) {
			log.warn("Error pretty-printing XML Document", e);
		}
	}

	private static JSONObject parseJson(HttpResponse response, boolean failIfNot200) {
		// Returns null unless the response reports success and has a body, and also when the body
		// does not parse as a JSON object.
		if (!response.isSuccess() || !response.hasBody()) {
			return null;
		}
		JSONObject jsonData = null;
		try {
			JSONTokener tokener = new JSONTokener(response.getBody());
			jsonData = new JSONObject(tokener);
		} catch (JSONException jx) {
			log.debug("JSON parser error decoding WSJSON from {} : {}", response.getUrl(), jx.toString());
		} catch (Exception e) {
			log.debug("Unexpected error reading WSJSON from {}", response.getUrl(), e);
		}
		return jsonData;
	}

	private static JSONObject getWsJsonResource(MonitorDevice device, String uathresource) {
		JSONObject json = null;
		// A null from openDeviceResponse makes response.isSuccess throw NullPointerException; the
		// catch logs it and json stays null.
		try (HttpResponse response = openDeviceResponse(device, uathresource, true)) {
			if (response.isSuccess()) {
				json = parseJson(response, false);
			} else if (response.hasResponse()) {
				log.debug("Received {} from {}", response, response.getUrl());
			} else {
				log.debug("No JSON response from {}", device.ipAddress);
			}
			response.close();
		} catch (Exception e) {
			log.error("getWSJSONResourceFromDevice for {}", device.internalId, e);
		}
		return json;
	}

	public static JSONObject getOpenUsageJson(MonitorDevice device) {
		return getWsJsonResource(device, "/hp/device/webAccess/open_usage.json");
	}

	private static String getResponseText(MonitorDevice device,
			String uathresource, boolean fetchAllBody) throws IOException {
		// Uses the fallback chain with fetchAllBody false, so the text of the first attempt that
		// got any reply is returned.
		try (HttpResponse response = openDeviceResponse(device, uathresource, false)) {
			return response.readText(false);
		}
	}

	public static String requestText(MonitorDevice device, String urlScheme,
			int urlPort, String urlPath, boolean fetchAllBody) throws IOException {
		// Only GET requests are supported
		if (!urlPath.startsWith("/")) {
			urlPath = "/" + urlPath;
		}
		URL url;
		// Default ports are left out of the URL: ("http", 80) and ("https", 443) give host-only
		// URLs, while ("http", 8080) keeps the port.
		if ("http".equalsIgnoreCase(urlScheme) && urlPort == 80 || "https".equalsIgnoreCase(urlScheme) && urlPort == 443) {
			url = new URL(urlScheme, device.ipAddress, urlPath);
		} else {
			url = new URL(urlScheme, device.ipAddress, urlPort, urlPath);
		}
		HttpURLConnection conn = openConnection(url);
		// Redirects are not followed, so the text of a 3xx reply is read as it is.
		conn.setInstanceFollowRedirects(false);
		try (HttpResponse response = HttpResponse.open(conn)) {
			return response.readText(true);
		}
	}

	/**
	 * Checks if the device is asleep, if so, sends a wakeup request, then
	 * sleeps until the device reports being awake again
	 */
	public static void waitForWakeup(MonitorDevice device) {
		try {
			int tries = 0;
			boolean slept = false;
			// At most three polls, 10 seconds apart; because tries is incremented in the
			// condition, the loop logs 1, 2 and 3, and after the loop tries is 4, so the final
			// message reports 3.
			while (tries++ < 3) {
				String response = getResponseText(device, "/wakeup.htm/config?WakeUp=Wake+Up", false);
				String lowResponse = response.toLowerCase();
				// A reply that still contains the wakeup form action counts as asleep; every poll
				// sends the wake-up parameter again.
				if (lowResponse.contains("action=\"/wakeup.htm")) {
					slept = true;
					if (MonitorUtils.debugLevel > 2) {
						log.info(
								"Polling for wakeup of device {} at {}, tries = {}",
								device.internalId, device.ipAddress, tries);
					}
					Thread.sleep(10000);
				} else {
					// No longer asleep
					if (slept) {
						if (MonitorUtils.debugLevel > 2) {
							log.info("Device {} is now awake", device.internalId);
						}
						// Allow a little time to settle
						Thread.sleep(7500);
					}
					return;
				}
			}
			if (slept && MonitorUtils.debugLevel > 2) {
				log.info("Failed to wake device {} after {} tries", device.internalId, tries - 1);
			}
		} catch (InterruptedException ie) {
			// Reinstate the interrupt flag
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// Any other failure, including a null reply text, ends the wait silently after a debug
			// log.
			log.debug("Error trying wakeup on device {} at {}", device.internalId, device.ipAddress, e);
		}
	}

}
