/*
 * Fetches place details from the GeoNames XML web service and stores them in public fields. The
 * caller sets query before calling either lookup. Each lookup appends query to a fixed request
 * URL, streams the response through a SAX parser with a handler from this package, and copies the
 * handler's fields here. findNearbyPostalCode fills placeName and postalCode from
 * PostalCodeHandler. findNearbyPlaceName fills only placeName from PlaceNameHandler, so postalCode
 * keeps whatever an earlier call left. Both methods report success as a non-empty placeName and
 * clear their results on any exception.
 */
package com.ixrazo.fancywidgets.geocode;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class GeoNamesClient
{
	/**
	 * Extra request parameters appended verbatim after the fixed ones, so the value must begin
	 * with its own '&' separator; it is written to the log only when debug is set.
	 */
	public String query = null;
	public String placeName = null;
	public String postalCode = null;
	public float latitude = Float.NaN;
	public float longitude = Float.NaN;
	private boolean debug = false;

	/**
	 * The debugging flag decides whether the query text is included in log output.
	 */
	public GeoNamesClient(float latitude, float longitude, boolean debugging)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.debug = debugging;
	}

	public final boolean findNearbyPostalCode()
	{
		InputStream stream = null;

		try
		{
			// Create URL that points to the web service.
			URL url = new URL("http://ws.geonames.org/findNearbyPostalCodes?maxRows=1&country=US&localCountry=true" + this.query);
			// The base URL is always logged, but the query, which carries the location, is logged
			// only in debug mode.
			Log.d("GeoNames", "http://ws.geonames.org/findNearbyPostalCodes?maxRows=1&country=US&localCountry=true" + (this.debug ? this.query : ""));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 10 s to connect and 30 s to wait for data.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			stream = connection.getInputStream();

			// Get the XML from response
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader XPP = parser.getXMLReader();
			// Do not resolve external entities
			try
			{
				XPP.setFeature("http://xml.org/sax/features/external-general-entities", false);
				XPP.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ex)
			{
			}
			PostalCodeHandler scHandler = new PostalCodeHandler();
			XPP.setContentHandler(scHandler);
			// Wrapping the stream in a UTF-8 reader makes the parser use that decoding rather than
			// any encoding the XML declares.
			InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
			InputSource is = new InputSource(isr);
			XPP.parse(is);

			// Get the place name and postal code out of XML
			this.placeName = (scHandler.countryCode != null && scHandler.countryCode.equalsIgnoreCase("US") && scHandler.placeName != null && scHandler.placeName.length() != 0) ? scHandler.placeName : null;
			// Both fields are kept only when countryCode equals "US" ignoring case, so "us" passes
			// but a missing code or "CA" leaves them null. Each field is checked for emptiness on
			// its own, so postalCode can be null while placeName is set.
			this.postalCode = (scHandler.countryCode != null && scHandler.countryCode.equalsIgnoreCase("US") && scHandler.postalCode != null && scHandler.postalCode.length() != 0) ? scHandler.postalCode : null;
			connection.disconnect();
		}
		catch (Exception e)
		{
			// Any failure in connecting, reading or parsing clears both results, so values from an
			// earlier call are not reported as this call's answer.
			this.placeName = null;
			this.postalCode = null;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception ex)
			{
			}
		}

		// Success depends on placeName alone; postalCode may still be null when this returns true.
		return !TextUtils.isEmpty(this.placeName);
	}

	public final boolean findNearbyPlaceName()
	{
		InputStream stream = null;
		HttpURLConnection connection = null;
		try
		{
			// Create URL that points to the web service.
			URL url = new URL("http://ws.geonames.org/findNearbyPlaceName?maxRows=1&style=FULL" + this.query);
			Log.d("GeoNames", "http://ws.geonames.org/findNearbyPlaceName?maxRows=1&style=FULL" + (this.debug ? this.query : ""));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			stream = connection.getInputStream();

			// Get the XML from response
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			XMLReader XPP = parser.getXMLReader();
			// Do not resolve external entities
			try
			{
				XPP.setFeature("http://xml.org/sax/features/external-general-entities", false);
				XPP.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception ex)
			{
			}
			PlaceNameHandler scHandler = new PlaceNameHandler();
			XPP.setContentHandler(scHandler);
			InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
			InputSource is = new InputSource(isr);
			XPP.parse(is);

			// Get the place name out of XML
			if (scHandler.placeName != null && scHandler.placeName.length() != 0)
			{
				// Builds "name, admin, country" and skips empty parts. For example, name "Austin",
				// adminName1 "Texas" and countryName "United States" give "Austin, Texas, United
				// States"; with no admin part the result is "Austin, United States".
				StringBuilder sb = new StringBuilder(scHandler.placeName);
				if (scHandler.adminName != null && scHandler.adminName.length() > 0)
				{
					sb.append(", ").append(scHandler.adminName);
				}
				if (scHandler.countryName != null && scHandler.countryName.length() > 0)
				{
					sb.append(", ").append(scHandler.countryName);
				}
				this.placeName = sb.toString();
			}
			else
			{
				this.placeName = null;
			}
		}
		catch (Exception e)
		{
			// Only placeName is cleared; this method never touches postalCode.
			this.placeName = null;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception ex)
			{
			}
			// connection stays null if building the URL or opening the connection failed, so it is
			// disconnected only once it exists.
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return !TextUtils.isEmpty(this.placeName);
	}
}
