/*
 * Holds one weather alert and converts lists of alerts to and from a compact XML string stored
 * under the weather_alert preference. listToXml wraps the serialized element of each alert in an
 * alerts root. parseAlerts reads that string back with the nested AlertsHandler, which drops
 * alerts that have already expired. saveAlerts combines the two: it loads the stored list, carries
 * each stored alert's enabled flag over to new alerts of the same type, and then writes the new
 * list, so a user's on/off choice per alert type survives a refresh.
 */
package com.ixrazo.fancywidgets.weather;

import android.util.Xml;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public final class WeatherAlert {
    
    public String url = null;
    public String type = null;
    public String title = null;
    String summary = null;
    /**
     * Epoch milliseconds, where 0 means unknown. An expDate of 0 keeps a reloaded alert from being
     * treated as expired.
     */
    long postDate = 0;
    long expDate = 0;
    /**
     * True for a newly built alert, but a reloaded alert takes its value from the stored
     * attribute.
     */
    public boolean enabled = true;

    /**
     * Dates and the enabled flag are written as attributes, and the text fields as child elements.
     * Null text is written as empty so every element is always present. endDocument flushes the
     * serializer into the writer before the writer is read, and any serializer failure is rethrown
     * unchecked.
     */
    private String toXml() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag("", AlertsHandler.ALERT_TAG);
            serializer.attribute("", AlertsHandler.POSTDATE_TAG, String.valueOf(postDate));
            serializer.attribute("", AlertsHandler.EXPDATE_TAG, String.valueOf(expDate));
            serializer.attribute("", AlertsHandler.ENABLED_TAG, String.valueOf(enabled));            
            serializer.startTag("", AlertsHandler.TYPE_TAG);
            serializer.text(nullToEmpty(type));
            serializer.endTag("", AlertsHandler.TYPE_TAG);
            serializer.startTag("", AlertsHandler.URL_TAG);
            serializer.text(nullToEmpty(url));
            serializer.endTag("", AlertsHandler.URL_TAG);            
            serializer.startTag("", AlertsHandler.TITLE_TAG);
            serializer.text(nullToEmpty(title));
            serializer.endTag("", AlertsHandler.TITLE_TAG);
            serializer.startTag("", AlertsHandler.SUMMARY_TAG);
            serializer.text(nullToEmpty(summary));
            serializer.endTag("", AlertsHandler.SUMMARY_TAG);
            serializer.endTag("", AlertsHandler.ALERT_TAG);
            serializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    /**
     * Returns null for a null or empty list. Otherwise the fragments are concatenated inside one
     * alerts element; for example, two alerts give an alerts element holding two alert elements.
     */
    public static String listToXml(List<WeatherAlert> alerts) {
        String result = null;
        if (alerts != null && alerts.size() != 0) {
            result = "<" + AlertsHandler.ALERTS_TAG + ">";
            for (final WeatherAlert alert : alerts) {
                result += alert.toXml();
            }
            result += "</" + AlertsHandler.ALERTS_TAG + ">";        
        }
        return result;
    }
    
    /**
     * Returns null for null or empty input or for any parse failure. Otherwise it returns the
     * unexpired alerts, and that list may be empty.
     */
    public static List<WeatherAlert> parseAlerts(String xml) {
        List<WeatherAlert> alerts = null;
        if (xml != null && xml.length() != 0) {
            try {
                final AlertsHandler alertsHandler = new AlertsHandler();
                final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
                xmlReader.setContentHandler(alertsHandler);
                StringReader reader = new StringReader(xml);
                xmlReader.parse(new InputSource(reader));
                alerts = alertsHandler.alerts;
            } catch (Exception e) {
            }
        }
        return alerts;
    }

    public static void saveAlerts(WeatherPreferences settings, List<WeatherAlert> alerts) {
        try {
            // A null or empty list removes the stored value instead of saving an empty root.
            if (alerts == null || alerts.size() == 0) {
                settings.setString("weather_alert", null);
            } else {
                // parseAlerts has already filtered out expired stored alerts, so their enabled
                // flags are not carried over.
                List<WeatherAlert> oldAlerts = WeatherAlert.parseAlerts(
                        settings.getString("weather_alert", null));
                // keep user settings
                if (oldAlerts != null && oldAlerts.size() > 0) {
                    // Matching is by type only, so a stored disabled alert turns off every new
                    // alert of that type. When several stored alerts share a type, the last one in
                    // stored order decides.
                    for (WeatherAlert oldAlert : oldAlerts) {
                        for (WeatherAlert newAlert : alerts) {
                            if (newAlert.type.equals(oldAlert.type)) {
                                newAlert.enabled = oldAlert.enabled;
                            }
                        }
                    }
                }
                settings.setString("weather_alert", listToXml(alerts));
            }
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so the caller gets no signal of a failed
            // save.
            e.printStackTrace();
        }
    }
    
    private static String nullToEmpty(String s) {
        return (s == null ? "" : s);
    }
    
    /**
     * Parses the format that toXml writes. The tag constants are shared by both sides, so renaming
     * one changes both the written XML and the XML expected here.
     */
    final static class AlertsHandler extends DefaultHandler {

        public static String ALERTS_TAG = "alerts";
        public static String ALERT_TAG = "alert";
        public static String TYPE_TAG = "type";
        public static String URL_TAG = "url";
        public static String TITLE_TAG = "title";
        public static String SUMMARY_TAG = "summary";
        public static String POSTDATE_TAG = "postdate";
        public static String EXPDATE_TAG = "expdate";
        public static String ENABLED_TAG = "enalbed";
        
        public List<WeatherAlert> alerts = new ArrayList<WeatherAlert>();
        private WeatherAlert currentAlert = null;
        private String currentTag = "";
        private String text = "";    
        
        /**
         * A missing, empty or unparsable value gives 0, which counts as no expiry when filtering.
         */
        private static long parseLong(String s) {
            long result = 0;
            if (s != null && s.length() != 0) {
                try {
                    result = Long.parseLong(s);
                } catch (Exception e) {
                }
            }
            return result;
        }
        
        /**
         * A missing or empty value gives false, so an alert element without the enabled attribute
         * loads as disabled. Boolean.parseBoolean returns true only for "true", in any letter
         * case.
         */
        private static boolean parseBoolean(String s) {
            boolean result = false;
            if (s != null && s.length() != 0) {
                try {
                    result = Boolean.parseBoolean(s);
                } catch (Exception e) {
                }
            }
            return result;
        }
        
        /**
         * The parser may deliver one text node in several chunks. They are joined as they come,
         * and endElement trims the whole text.
         */
        @Override
        public final void characters(char ch[], int start, int length) {
            String s = new String(ch, start, length);
            text += s;
        }
        @Override
        public final void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
            String s = text.trim();
            // Text fields go to the alert opened most recently, and that object is filled even
            // when it was dropped as expired.
            if (currentTag.equals(TYPE_TAG)) {
                currentAlert.type = s;
            } else if (currentTag.equals(TITLE_TAG)) {
                currentAlert.title = s;
            } else if (currentTag.equals(SUMMARY_TAG)) {
                currentAlert.summary = s;
            } else if (currentTag.equals(URL_TAG)) {
                currentAlert.url = s;
            } 
            currentTag = "";	
        }	
        @Override
        public final void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            currentTag = localName;
            this.text = "";
            if (localName.equals(ALERT_TAG)) {
                currentAlert = new WeatherAlert();
                currentAlert.postDate = parseLong(atts.getValue(POSTDATE_TAG));
                currentAlert.expDate = parseLong(atts.getValue(EXPDATE_TAG));
                currentAlert.enabled = parseBoolean(atts.getValue(ENABLED_TAG));
                // expired alerts are dropped
                if (currentAlert.expDate == 0 || (currentAlert.expDate > System.currentTimeMillis())) {
                    alerts.add(currentAlert);
                }
            }
        }
    }
}
