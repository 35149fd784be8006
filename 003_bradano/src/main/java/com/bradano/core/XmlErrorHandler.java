/*
 * Sends SAX parser warnings, errors and fatal errors to trace logging on the DeviceWebClient
 * logger, tagging each with the response URL. None of the methods rethrows, so recoverable errors
 * do not stop the parse.
 */
package com.bradano.core;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

final class XmlErrorHandler implements ErrorHandler {
	private HttpResponse response;

	XmlErrorHandler(HttpResponse response) {
		this.response = response;
	}

	@Override
	public final void warning(SAXParseException exception) {
		DeviceWebClient.log.trace("Warning while parsing XML response from {} : {}", response.getUrl(), exception.getMessage());
	}

	@Override
	public final void fatalError(SAXParseException exception) {
		DeviceWebClient.log.trace("Fatal error while parsing XML response from {} : {}", response.getUrl(), exception.getMessage());
	}

	@Override
	public final void error(SAXParseException exception) {
		DeviceWebClient.log.trace("Error while parsing XML response from {} : {}", response.getUrl(), exception.getMessage());
	}
}
