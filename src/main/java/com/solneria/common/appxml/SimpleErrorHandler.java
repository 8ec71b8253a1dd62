/*
 * Makes DOM parsing strict: errors and fatal errors are printed and rethrown, aborting the parse,
 * while warnings are only printed and parsing continues.
 */
package com.solneria.common.appxml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SimpleErrorHandler implements ErrorHandler {
    @Override
    public void error(SAXParseException exception) throws SAXException {
        System.out.println("ERROR");
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        System.out.println("FATALERROR");
        throw exception;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        System.out.println("WARNING");
    }

}
