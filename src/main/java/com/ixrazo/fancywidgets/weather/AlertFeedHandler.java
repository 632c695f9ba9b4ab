/*
 * Turns an alert feed into a list of WeatherAlert objects as the SAX parser calls startDocument,
 * startElement, characters and endElement in document order. startElement records the element name
 * and clears the text buffer, and for an alert element it creates and appends a new alert.
 * endElement copies the trimmed text into a field of the current alert. Date parts arrive as
 * attributes of year, month, day, hour, minute and second elements. They are written into one of
 * two shared Date objects, chosen by whether a posted-date or expires-date element is open, and
 * that Date's millisecond value is copied into the alert when the enclosing element closes.
 */
package com.ixrazo.fancywidgets.weather;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AlertFeedHandler extends DefaultHandler {
	
	/**
	 * Set by each start and cleared by each end, so only a leaf element has its text stored; when
	 * a parent element closes, this is already empty.
	 */
	private String elementName = "";
	private String text = "";	
	private StringBuilder webUrl = null;
	private boolean inPostedDate = false;
	private boolean inExpiresDate = false;
	/**
	 * Both Date objects are reused for every alert and start at the time the handler was created.
	 * A date part that an alert omits keeps the value left by an earlier alert, or that initial
	 * time.
	 */
	private Date postDate = new Date();
	private Date expiresDate = new Date();
	private WeatherAlert currentAlert = null;
	/**
	 * Created in startDocument and read by the caller once parsing returns.
	 */
	List<WeatherAlert> alerts = null;	
	
	@Override
	public final void characters(char ch[], int start, int length) {
		String s = new String(ch, start, length);
		text += s;
	}
	@Override
	public final void endDocument() throws SAXException {
	}
	@Override
	public final void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		String s = text.trim();
		
		// WebURL text is collected here so that each later alert can copy it when the alert
		// starts; a WebURL that comes after an alert never reaches that alert.
		if (elementName.equals("WebURL")) {
			if (webUrl != null) {
				webUrl.append(s);
			} 
		} else if (elementName.equals("type")) {
			currentAlert.type = s;
		} else if (elementName.equals("title")) {
			currentAlert.title = s;
		} else if (elementName.equals("msg-summary")) {
			currentAlert.summary = s;
		}
		// This is keyed on localName rather than elementName, because the child parts have already
		// cleared elementName by the time the date container closes. getTime turns the local-time
		// fields set in startElement into epoch milliseconds.
		if (localName.equals("posted-date")) {
			currentAlert.postDate = postDate.getTime();
			inPostedDate = false;
		} else if (localName.equals("expires-date")) {
			currentAlert.expDate = expiresDate.getTime();
			inExpiresDate = false;
		}
		elementName = "";	
	}	
	@Override
	public final void startDocument() throws SAXException {
		alerts = new ArrayList<WeatherAlert>();
	}	
	@Override
	public final void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		elementName = localName;
		this.text = "";
		if (localName.equals("WebURL")) {
			webUrl = new StringBuilder();
		} else if (localName.equals("alert")){
		    this.currentAlert = new WeatherAlert();
			this.currentAlert.url = (webUrl == null ? "" : webUrl.toString().trim());
		    alerts.add(currentAlert);
		} else if (localName.equals("posted-date")) {
			inPostedDate = true;
		} else if (localName.equals("expires-date")) {
			inExpiresDate = true;
		} else {
			if (localName.equals("year")) {
				int value = 0;
				try {
					// Date.setYear counts years since 1900. parseInt throws NumberFormatException
					// for a missing or non-numeric attribute, which leaves the default of 0.
					value = Integer.parseInt(atts.getValue("number")) - 1900;
				} catch (NumberFormatException e) {
				}
				if (value < 0) {
					value = 0;
				}
				if (this.inPostedDate) {
					postDate.setYear(value);
				} else if (this.inExpiresDate) {
					expiresDate.setYear(value);
				}
			} else if (localName.equals("month")) {
				int value = 0;
				try {
					value = Integer.parseInt(atts.getValue("number")) - 1;
				} catch (NumberFormatException e) {
				}
				// Feed months are one-based and Date.setMonth is zero-based. For example, number
				// 13 becomes 12, fails this check and falls back to 0, which is January.
				if (value < 0 || value > 11) {
					value = 0;
				}
				if (this.inPostedDate) {
					postDate.setMonth(value);
				} else if (this.inExpiresDate) {
					expiresDate.setMonth(value);
				}
			} else if (localName.equals("day")) {
				int value = 1;
				try {
					value = Integer.parseInt(atts.getValue("number"));
				} catch (NumberFormatException e) {
				}
				// A missing or out-of-range day becomes 1, because 0 is not a valid day of the
				// month.
				if (value <= 0 || value > 31) {
					value = 1;
				}
				if (this.inPostedDate) {
					postDate.setDate(value);
				} else if (this.inExpiresDate) {
					expiresDate.setDate(value);
				}
			} else {
				if (localName.equals("hour")) {
					int value = 0;
					try {
						// The hour comes from the hour-24 attribute, so it is read on a 0 to 23
						// scale with no AM/PM handling.
						value = Integer.parseInt(atts.getValue("hour-24"));
					} catch (NumberFormatException e) {
					}
					if (value < 0 || value > 23) {
						value = 0;
					}
					if (this.inPostedDate) {
						postDate.setHours(value);
					} else if (this.inExpiresDate) {
						expiresDate.setHours(value);
					}
				} else if (localName.equals("minute")) {
					int value = 0;
					try {
						value = Integer.parseInt(atts.getValue("number"));
					} catch (NumberFormatException e) {
					}
					if (value < 0 || value > 59) {
						value = 0;
					}
					if (this.inPostedDate) {
						postDate.setMinutes(value);
					} else if (this.inExpiresDate) {
						expiresDate.setMinutes(value);
					}
				} else if (localName.equals("second")) {
					int value = 0;
					try {
						value = Integer.parseInt(atts.getValue("number"));
					} catch (NumberFormatException e) {
					}
					if (value < 0 || value > 59) {
						value = 0;
					}
					if (this.inPostedDate) {
						postDate.setSeconds(value);
					} else if (this.inExpiresDate) {
						expiresDate.setSeconds(value);
					}
				}
			}
		}
	}
}
