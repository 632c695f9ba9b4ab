/*
 * SAX handler that turns each weather element of a search response into a LocationList entry,
 * taking the name from weatherfullname and the code from weatherlocationcode. Other elements and
 * all text are ignored, and a new list is made at each document start.
 */
package com.ixrazo.fancywidgets.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LocationSearchHandler extends DefaultHandler {
    /**
     * Null until parsing starts; the caller reads it after the parse.
     */
    public LocationList locations = null;

    @Override
    public final void endDocument() throws SAXException {
    }

    @Override
    public final void characters(char[] arg0, int arg1, int arg2) {
    }

    @Override
    public final void startDocument() throws SAXException {
        locations = new LocationList();
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        // The match uses localName, so the reader must be namespace-aware; a missing attribute is
        // stored as null.
        if (localName.equals("weather")) {
            String locationName = atts.getValue("weatherfullname");
            String locationCode = atts.getValue("weatherlocationcode");
            locations.addLocation(locationName, locationCode);
        }
    }
}
