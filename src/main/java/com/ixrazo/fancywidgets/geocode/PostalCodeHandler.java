/*
 * SAX handler that collects postal code, place name and country code text for
 * GeoNamesClient.findNearbyPostalCode, using the same element-tracking buffer scheme as
 * PlaceNameHandler. It also folds the adminCode1 value into placeName.
 */
package com.ixrazo.fancywidgets.geocode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PostalCodeHandler extends DefaultHandler
{
	private String currentElement = null;
	private final StringBuilder text = new StringBuilder();
	String postalCode = null;
	String placeName = null;
	String countryCode = null;

	@Override
	public final void characters(char[] ch, int start, int length)
	{
		// The text is re-trimmed after each chunk, so a value split across calls is stored whole.
		this.text.append(ch, start, length);
		String value = this.text.toString().trim();
		if (this.currentElement != null && value.length() != 0)
		{
			// Local names are matched case-sensitively, so only the lower-case "postalcode"
			// element is captured.
			if (this.currentElement.equals("postalcode"))
			{
				this.postalCode = value;
			}
			else if (this.currentElement.equals("name"))
			{
				this.placeName = value;
			}
			else if (this.currentElement.equals("countryCode"))
			{
				this.countryCode = value;
			}
			else if (this.currentElement.equals("adminCode1"))
			{
				// adminCode1 is appended only if a name was already seen, so "Springfield"
				// followed by "IL" becomes "Springfield, IL". If adminCode1 comes before name, it
				// is dropped.
				if (this.placeName != null && this.placeName.length() > 0 && value != null && value.length() > 0)
				{
					this.placeName += ", " + value;
				}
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
		// Resets the results so a handler reused for another parse starts empty.
		this.postalCode = null;
		this.placeName = null;
		this.countryCode = null;
	}

	@Override
	public final void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		this.currentElement = localName;
		this.text.setLength(0);
	}
}
