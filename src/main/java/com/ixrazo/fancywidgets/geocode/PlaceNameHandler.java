/*
 * SAX handler that captures the text of the name, adminName1 and countryName elements into
 * package-visible fields, which GeoNamesClient.findNearbyPlaceName reads after parsing.
 * startElement records the current element and clears the buffer, characters accumulates its text,
 * and startDocument resets the fields for each parse.
 */
package com.ixrazo.fancywidgets.geocode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PlaceNameHandler extends DefaultHandler
{
	private String currentElement = null;
	private final StringBuilder text = new StringBuilder();
	String placeName = null;
	String adminName = null;
	String countryName = null;

	@Override
	public final void characters(char[] ch, int start, int length)
	{
		// Text can arrive in several chunks, so the whole buffer is trimmed again each time and
		// the field ends up with the complete text; a later element with the same name overwrites
		// it.
		this.text.append(ch, start, length);
		String value = this.text.toString().trim();
		// currentElement is not cleared at the end tag, so this non-empty check stops whitespace
		// after a closing tag from overwriting the value.
		if (this.currentElement != null && value.length() != 0)
		{
			if (this.currentElement.equals("name"))
			{
				this.placeName = value;
			}
			else if (this.currentElement.equals("countryName"))
			{
				this.countryName = value;
			}
			else if (this.currentElement.equals("adminName1"))
			{
				this.adminName = value;
			}
		}
	}

	@Override
	public final void endDocument() throws SAXException
	{
	}

	@Override
	public final void endElement(String uri, String localName, String name) throws SAXException
	{
		this.text.setLength(0);
	}

	@Override
	public final void startDocument() throws SAXException
	{
		this.placeName = null;
		this.adminName = null;
		this.countryName = null;
	}

	@Override
	public final void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		this.currentElement = localName;
		this.text.setLength(0);
	}
}
