/*
 * A SAX handler that ignores fatal errors, rethrows errors to the parser, and prints warnings
 * indented to standard output.
 */
package com.alrero.backupcmd;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

final class SaxErrorHandler implements ErrorHandler {
	public final void fatalError(final SAXParseException exception) {}

	public final void error(final SAXParseException exception) throws SAXParseException {
		throw exception;
	}

	public final void warning(final SAXParseException exception) {
		System.out.println("   " + exception.getMessage());
	}
}
