/*
 * Backs up the widget settings to an XML file on external storage, restores them from an XML
 * stream, or resets them to resource defaults. exportSettings reads values through prefs and
 * WeatherPreferences, emits one preference element per key plus location and alias elements into
 * an in-memory buffer, and then writes the buffer to storageDir/backupFileName. importSettings
 * parses the stream with the inner SAX handler into maps and lists. A fixed sequence of apply
 * calls then copies each known key into prefs, clamping the numeric choices, and
 * applySettingsToStore restores the geocoder options, locations and aliases. A null stream skips
 * parsing and writes defaults instead, and nothing in this class assigns prefs, so a subclass must
 * set it before either path runs.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.ixrazo.fancywidgets.core.R;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * Subclasses supply initialize(). The import and export paths both dereference prefs, so it has to
 * be non-null before either is called.
 */
abstract public class SettingsBackup {

	/**
	 * Used by initialize() and by the resource lookups in every apply and write helper.
	 */
	protected Context context;
	/**
	 * Target of the apply helpers during import and source of the typed getters during export. It
	 * is never assigned in this class.
	 */
	protected WidgetPreferences prefs;
	/**
	 * Replaced on every importSettings call, so values from an earlier import cannot leak into a
	 * later one. The clamped and ranged helpers read it even while writing defaults, so it must
	 * exist before they run.
	 */
	private SettingsHandler handler;
	/**
	 * Kept as a field so writePreference and writeLocations can emit into the document that
	 * exportSettings is building. Those helpers do nothing while it is null, which is its state
	 * until the first export.
	 */
	private XmlSerializer serializer;
	/**
	 * Written as the text of the version element on export. importSettings never compares it
	 * against anything.
	 */
	private int version;
	
	/**
	 * Directory under external storage that holds the backup. applySkinPref builds its skin path
	 * from its own literal rather than from this field, so changing this field does not move where
	 * skins are looked up.
	 */
	public static String storageDir = "/Android/data/fancywidgets/";
	/**
	 * File name inside storageDir. exportSettings overwrites this file in place.
	 */
	public static String backupFileName = "fwsettings.bak";
	
	/**
	 * Hook run from the constructor after context and version are set. It runs inside the base
	 * constructor, so a subclass's own field initializers and constructor body have not executed
	 * yet when it is called.
	 */
	protected abstract void initialize();
	
	protected SettingsBackup(Context context, int version)
	{
		this.context = context;
		this.version = version;
		initialize();
	}
	
	/**
	 * Raw attribute strings of one location or defaultlocation element. Any attribute missing from
	 * the element stays null, and numeric parsing is left to applySettingsToStore.
	 */
	final class LocationEntry {
		String name;
		String provider;
		String query;
		String latitude;
		String longitude;
	}
	
	/**
	 * SAX content handler that reacts only to element starts. All data lives in attributes, so
	 * character data and end tags are ignored. After a parse it serves preference values through
	 * typed getters that fall back to the caller's default.
	 */
	final class SettingsHandler extends DefaultHandler {
		
		/**
		 * Maps a preference name to its raw value. A name repeated in the document keeps the last
		 * value seen.
		 */
		private HashMap<String, String> values;
		/**
		 * Alias name to alias value, copied into LocationAliasPreferences by applySettingsToStore.
		 */
		public HashMap<String, String> aliases;
		/**
		 * Non-default locations, kept in document order.
		 */
		public List<LocationEntry> locations;
		/**
		 * Stays null when no defaultlocation element appears. If several appear, the last one
		 * wins.
		 */
		public LocationEntry defaultLocation;
		
		public SettingsHandler() {
			values = new HashMap<String, String>();
			aliases= new HashMap<String, String>();
			locations = new ArrayList<LocationEntry>();
			defaultLocation = null;
		}
		public final void characters(char ch[], int start, int length) {
		}
		
		public final void endDocument() throws SAXException {
		}

		public final void endElement(String uri, String localName, String qName) throws SAXException {
		}
		
		public final void startDocument() throws SAXException {
		}

		/**
		 * Dispatches on localName, which the namespace-aware parser configured in importSettings
		 * fills in. Nesting is not checked, so an element is handled wherever it appears, and
		 * unknown elements are ignored.
		 */
		public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if (localName.equals("version")) {
				// nothing is read from the version element
			} else if (localName.equals("preference")) {
				String key = atts.getValue("name");
				String value = atts.getValue("value");
				// A missing value attribute stores null under the key, and hasValue still reports
				// that key as present.
				values.put(key, value);
			} else if (localName.equals("defaultlocation")) {
				defaultLocation = new LocationEntry();
				defaultLocation.name = atts.getValue("name");
				defaultLocation.provider = atts.getValue("provider");
				defaultLocation.query = atts.getValue("query");
				defaultLocation.latitude = atts.getValue("latitude");
				defaultLocation.longitude = atts.getValue("longitude");
			} else if (localName.equals("location")) {
				LocationEntry l = new LocationEntry();
				l.name = atts.getValue("name");
				l.provider = atts.getValue("provider");
				l.query = atts.getValue("query");
				l.latitude = atts.getValue("latitude");
				l.longitude = atts.getValue("longitude");
				locations.add(l);
			} else if (localName.equals("alias")) {
				String name = atts.getValue("name");
				String value = atts.getValue("value");
				aliases.put(name, value);
			}
		}
		
		/**
		 * Any parse failure falls back to defVal, including a key stored with a null value. For
		 * example, "12" gives 12, while "12a" gives defVal.
		 */
		public final int getInt(String key, int defVal) {
			if (values.containsKey(key)) {
				try {
					return Integer.parseInt(values.get(key));
				} catch (Exception e) {
					return defVal;
				}
			}
			return defVal;
		}

		/**
		 * Returns the stored value even when it is null, so a key present without a value yields
		 * null rather than defVal.
		 */
		public final String getString(String key, String defVal) {
			if (values.containsKey(key)) {
				return values.get(key);
			}
			return defVal;
		}
		
		/**
		 * Lets the apply helpers tell a key that is absent from the backup apart from one that is
		 * present. A null or empty key counts as absent.
		 */
		public final boolean hasValue(String key) {
			if (TextUtils.isEmpty(key)) {
				return false;
			} else {
				return values.containsKey(key);
			}
		}
		
		/**
		 * Boolean.parseBoolean never throws and returns true only for "true" in any letter case. A
		 * present key holding "yes", "1" or null therefore yields false rather than defVal; defVal
		 * is used only when the key is absent.
		 */
		public final boolean getBoolean(String key, boolean defVal) {
			if (values.containsKey(key)) {
				try {
					return Boolean.parseBoolean(values.get(key));
				} catch (Exception e) {
					return defVal;
				}
			}
			return defVal;			
		}
	}
	
	/**
	 * A null stream means reset: nothing is parsed and every apply call writes its default.
	 * Otherwise the whole stream is parsed before any preference is written, so a malformed
	 * document throws before prefs change. Every failure leaves the method wrapped in a
	 * RuntimeException.
	 */
	public final void importSettings(InputStream in) {

		boolean setDefaults = true;
		// Created even for a null stream, because applyClampedIntPref and applyRangedIntPref call
		// handler.getInt unconditionally. An empty handler makes those calls return their
		// defaults.
		handler = new SettingsHandler();
		try {
			if (in != null) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness makes the parser pass a non-empty localName, which
				// startElement dispatches on.
				spf.setNamespaceAware(true);
			    SAXParser sp = spf.newSAXParser();
			    XMLReader xr = sp.getXMLReader();
			    // Turning off external entities stops the parser from expanding entities that
			    // point outside the document. A parser that rejects either feature is used as it
			    // is.
			    try {
			    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    } catch (SAXException e) {
			    	// parser does not support switching off external entities
			    }
			    xr.setContentHandler(handler);
			    // Decoded as UTF-8, matching the encoding that exportSettings declares in the XML
			    // header.
			    InputSource is = new InputSource(new InputStreamReader(in, "UTF-8"));
			    xr.parse(is);
			    // Reached only after a successful parse. From here on, the apply calls copy only
			    // the keys the backup contains and leave every other current setting untouched.
			    setDefaults = false;
			}
			
			// general
			applyBooleanPref(setDefaults, R.string.pref_use_24hr_key, R.bool.pref_use_24hr_default);
			// Each helper resolves its key and default from resources. With setDefaults it writes
			// the default; otherwise it writes only when handler.hasValue reports the key.
			applyBooleanPref(setDefaults, R.string.pref_extended_hour_key, R.bool.pref_extended_hour_default);
			// The bounds are the index range of the matching string array. With a four-entry
			// array, an imported "7" is stored as "3" and "-1" is stored as "0".
			applyClampedIntPref(setDefaults, R.string.pref_date_format_key, R.string.pref_date_format_default, 0, getArrayLength(R.array.date_format_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_extra_info_key, R.string.pref_extra_info_default, 0, getArrayLength(R.array.extra_info_entries) - 1);
			// The bounds come from the min and max string resources, and the result is stored as
			// an int, whereas applyClampedIntPref stores a string.
			applyRangedIntPref(setDefaults, R.string.pref_adjust_offset_key, R.string.pref_adjust_offset_default, R.string.pref_adjust_offset_min, R.string.pref_adjust_offset_max);
			applyBooleanPref(setDefaults, R.string.pref_use_celsius_key, R.bool.pref_use_celsius_default);
			applyBooleanPref(setDefaults, R.string.pref_show_feel_temp_key, R.bool.pref_show_feel_temp_default);
			applyBooleanPref(setDefaults, R.string.pref_show_live_range_key, R.bool.pref_show_live_range_default);
			applyClampedIntPref(setDefaults, R.string.pref_temp_format_key, R.string.pref_temp_format_default, 0, getArrayLength(R.array.temp_format_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_wind_unit_key, R.string.pref_wind_unit_default, 0, getArrayLength(R.array.wind_unit_entries) - 1);
			
			applyBooleanPref(setDefaults, R.string.pref_temp_notify_key, R.bool.pref_temp_notify_default);
			applyStringPrefFromRes(setDefaults, R.string.pref_temp_icon_color_key, R.string.pref_temp_icon_color_default);
			applyIntPrefFromRes(setDefaults, R.string.pref_notify_text_color_key, R.integer.pref_notify_text_color_default);
			
			applyBooleanPref(setDefaults, R.string.pref_weather_alerts_key, R.bool.pref_weather_alerts_default);
			applyBooleanPref(setDefaults, R.string.pref_alert_all_locations_key, R.bool.pref_alert_all_locations_default);
			applyBooleanPref(setDefaults, R.string.pref_aggregate_alerts_key, R.bool.pref_aggregate_alerts_default);
			applyBooleanPref(setDefaults, R.string.pref_alert_sound_key, R.bool.pref_alert_sound_default);
			applyStringPrefFromRes(setDefaults, R.string.pref_alert_ringtone_key, R.string.pref_alert_ringtone_default);
			applyBooleanPref(setDefaults, R.string.pref_alert_vibrate_key, R.bool.pref_alert_vibrate_default);
			applyBooleanPref(setDefaults, R.string.pref_alert_led_key, R.bool.pref_alert_led_default);
			applyClampedIntPref(setDefaults, R.string.pref_led_color_key, R.string.pref_led_color_default, 0, getArrayLength(R.array.led_color_entries) - 1);
			
			applyStringPrefFromRes(setDefaults, R.string.pref_sharing_signature_key, R.string.sharing_signature_default);
			

			applyClampedIntPref(setDefaults, R.string.pref_auto_refresh_key, R.string.pref_auto_refresh_default, 0, getArrayLength(R.array.auto_refresh_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_refresh_interval_key, R.string.pref_refresh_interval_default, 0, getArrayLength(R.array.refresh_interval_entries) - 1);
			applyBooleanPref(setDefaults, R.string.pref_refresh_wakeup_key, R.bool.pref_refresh_wakeup_default);
			applyBooleanPref(setDefaults, R.string.pref_power_saver_mode_key, R.bool.pref_power_saver_mode_default);
			applyStringPrefFromRes(setDefaults, R.string.pref_power_saver_start_key, R.string.pref_power_saver_start_default);
			applyStringPrefFromRes(setDefaults, R.string.pref_power_saver_end_key, R.string.pref_power_saver_end_default);
			applyClampedIntPref(setDefaults, R.string.pref_refresh_unlock_key, R.string.pref_refresh_unlock_default, 0, getArrayLength(R.array.refresh_unlock_entries) - 1);
			applyRangedIntPref(setDefaults, R.string.pref_refresh_unlock_interval_key, R.string.pref_refresh_unlock_interval_default, R.string.pref_refresh_unlock_interval_min, R.string.pref_refresh_unlock_interval_max);
			applyRangedIntPref(setDefaults, R.string.pref_refresh_unlock_delay_key, R.string.pref_refresh_unlock_delay_default, R.string.pref_refresh_unlock_delay_min, R.string.pref_refresh_unlock_delay_max);
			applyBooleanPref(setDefaults, R.string.pref_refresh_wifi_key, R.bool.pref_refresh_wifi_default);
			applyBooleanPref(setDefaults, R.string.pref_refresh_all_locations_key, R.bool.pref_refresh_all_locations_default);
			
			applyIntPrefFromRes(setDefaults, R.string.pref_widget_text_color_key, R.integer.pref_widget_text_color_default);
			
			applyBooleanPref(setDefaults, R.string.pref_hide_background_key, R.bool.pref_hide_background_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_battery_background_key, R.bool.pref_hide_battery_background_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_tabs_key, R.bool.pref_hide_tabs_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_ampm_key, R.bool.pref_hide_ampm_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_date_key, R.bool.pref_hide_date_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_location_key, R.bool.pref_hide_location_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_condition_key, R.bool.pref_hide_condition_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_icon_key, R.bool.pref_hide_icon_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_temperature_key, R.bool.pref_hide_temperature_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_range_key, R.bool.pref_hide_range_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_humidity_key, R.bool.pref_hide_humidity_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_wind_key, R.bool.pref_hide_wind_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_suntime_key, R.bool.pref_hide_suntime_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_today_key, R.bool.pref_hide_today_default);
			applyBooleanPref(setDefaults, R.string.pref_hide_percentage_key, R.bool.pref_hide_percentage_default);
			
			// Skin names are restored only when their folder exists on this device.
			// clock_skin_style, written next, is a plain int key whose default is 0.
			applySkinPref(setDefaults, R.string.pref_clock_skin_key, "clockskins");
			applyIntPref(setDefaults, "clock_skin_style", 0);
			applySkinPref(setDefaults, R.string.pref_weather_skin_key, "weatherskins");
			applySkinPref(setDefaults, R.string.pref_battery_skin_key, "batteryskins");
			applyBooleanPref(setDefaults, R.string.pref_use_clock_skin_style_key, R.bool.pref_use_clock_skin_style_default);
			applyBooleanPref(setDefaults, R.string.pref_use_clock_skin_color_key, R.bool.pref_use_clock_skin_color_default);
			applyRangedIntPref(setDefaults, R.string.pref_widget_alpha_key, R.string.pref_widget_alpha_default, R.string.pref_widget_alpha_min, R.string.pref_widget_alpha_max);
			applyRangedIntPref(setDefaults, R.string.pref_forecast_alpha_key, R.string.pref_forecast_alpha_default, R.string.pref_forecast_alpha_min, R.string.pref_forecast_alpha_max);
			applyBooleanPref(setDefaults, R.string.pref_show_moon_phase_when_clear_key, R.bool.pref_show_moon_phase_when_clear_default);
			applyClampedIntPref(setDefaults, R.string.pref_widget_layout_size_key, R.string.pref_widget_layout_size_default, 0, getArrayLength(R.array.widget_layout_size_entries) - 1);
			applyBooleanPref(setDefaults, R.string.pref_hide_forecast_clock_key, R.bool.pref_hide_forecast_clock_default);
			applyBooleanPref(setDefaults, R.string.pref_forecast_animation_key, R.bool.pref_forecast_animation_default);
			// Fixed bounds of 0 to 60 instead of an array length, so an imported 90 is stored as
			// "60".
			applyClampedIntPref(setDefaults, R.string.pref_forecast_animation_duration_key, R.string.pref_forecast_animation_duration_default, 0, 60);
			applyBooleanPref(setDefaults, R.string.pref_unlock_animation_key, R.bool.pref_unlock_animation_default);
			applyClampedIntPref(setDefaults, R.string.pref_unlock_animation_duration_key, R.string.pref_unlock_animation_duration_default, 0, 60);
			applyBooleanPref(setDefaults, R.string.pref_wiper_animation_key, R.bool.pref_wiper_animation_default);
			applyClampedIntPref(setDefaults, R.string.pref_forecast_transition_key, R.string.pref_forecast_transition_default, 0, getArrayLength(R.array.forecast_transition_entries) - 1);
			
			applyClampedIntPref(setDefaults, R.string.pref_clock_hour_tap_key, R.string.pref_clock_hour_tap_default, 0, getArrayLength(R.array.clock_hour_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_clock_minute_tap_key, R.string.pref_clock_minute_tap_default, 0, getArrayLength(R.array.clock_minute_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_date_tap_key, R.string.pref_date_tap_default, 0, getArrayLength(R.array.date_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_location_tap_key, R.string.pref_location_tap_default, 0, getArrayLength(R.array.location_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_condition_tap_key, R.string.pref_condition_tap_default, 0, getArrayLength(R.array.condition_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_temperature_tap_key, R.string.pref_temperature_tap_default, 0, getArrayLength(R.array.temperature_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_weather_tap_key, R.string.pref_weather_tap_default, 0, getArrayLength(R.array.weather_tap_entries) - 1);
			applyClampedIntPref(setDefaults, R.string.pref_forecast_tap_key, R.string.pref_forecast_tap_default, 0, getArrayLength(R.array.forecast_tap_entries) - 1);
			
			// Launch-target strings for each tap zone; setDefaults stores null for all of them.
			// Export writes null as an empty string, so an entry that was empty in a backup is
			// restored as "" rather than null.
			applyStringPref(setDefaults, "clock_hour_app", null);
			applyStringPref(setDefaults, "clock_hour_pkg", null);
			applyStringPref(setDefaults, "clock_hour_act", null);
			
			applyStringPref(setDefaults, "clock_minute_app", null);
			applyStringPref(setDefaults, "clock_minute_pkg", null);
			applyStringPref(setDefaults, "clock_minute_act", null);

			applyStringPref(setDefaults, "date_app", null);
			applyStringPref(setDefaults, "date_pkg", null);
			applyStringPref(setDefaults, "date_act", null);

			applyStringPref(setDefaults, "location_app", null);
			applyStringPref(setDefaults, "location_pkg", null);
			applyStringPref(setDefaults, "location_act", null);

			applyStringPref(setDefaults, "condition_app", null);
			applyStringPref(setDefaults, "condition_pkg", null);
			applyStringPref(setDefaults, "condition_act", null);

			applyStringPref(setDefaults, "temperature_app", null);
			applyStringPref(setDefaults, "temperature_pkg", null);
			applyStringPref(setDefaults, "temperature_act", null);
			
			applyStringPref(setDefaults, "weather_app", null);
			applyStringPref(setDefaults, "weather_pkg", null);
			applyStringPref(setDefaults, "weather_act", null);

			applyStringPref(setDefaults, "forecast_app", null);
			applyStringPref(setDefaults, "forecast_pkg", null);
			applyStringPref(setDefaults, "forecast_act", null);

			applyStringPrefFromRes(setDefaults, R.string.pref_forecast_website_key, R.string.pref_forecast_website_default);
			applyBooleanPref(setDefaults, R.string.pref_auto_suntime_key, R.bool.pref_auto_suntime_default);
			// Fixed bounds: an imported 3 is stored as "5" here, and in the next call an imported
			// 23 for the sunset key is stored as "21".
			applyClampedIntPref(setDefaults, R.string.pref_sunrise_time_key, R.string.pref_sunrise_time_default, 5, 9);
			applyClampedIntPref(setDefaults, R.string.pref_sunset_time_key, R.string.pref_sunset_time_default, 17, 21);

			applyStringPrefFromRes(setDefaults, R.string.pref_app_locale_key, R.string.pref_app_locale_default);
			
			applyBooleanPref(setDefaults, R.string.pref_english_location_key, R.bool.pref_english_location_default);
			applyBooleanPref(setDefaults, R.string.pref_english_weather_key, R.bool.pref_english_weather_default);
			applyBooleanPref(setDefaults, R.string.pref_skin_cache_key, R.bool.pref_skin_cache_default);
			applyBooleanPref(setDefaults, R.string.pref_check_update_key, R.bool.pref_check_update_default);
			applyBooleanPref(setDefaults, R.string.pref_report_usage_errors_key, R.bool.pref_report_usage_errors_default);
			applyBooleanPref(setDefaults, R.string.pref_debug_mode_key, R.bool.pref_debug_mode_default);
			
			// Runs after all prefs keys. It handles the values that live in WeatherPreferences and
			// LocationAliasPreferences instead of prefs.
			applySettingsToStore(setDefaults);
			
		} catch (Exception e) {
			// Catches checked and unchecked failures alike, including parse and resource errors,
			// so callers only ever see a RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the whole document in memory through the serializer field, then writes it to the
	 * backup file in one call. The FileWriter is opened before serialization starts, and opening
	 * it empties any existing file. Any failure is rethrown as a RuntimeException after the writer
	 * is closed.
	 */
	public final void exportSettings() {
		
		FileWriter fw = null;
		// The backup goes to external storage plus storageDir plus backupFileName, using the
		// static values current at call time.
		File dir = new File(Environment.getExternalStorageDirectory(), storageDir);
		File file = new File(dir, backupFileName);
		
		WeatherPreferences weatherPrefs = new WeatherPreferences(context);
		weatherPrefs.setProfile("Default");
	
		//we create a  XmlSerializer in order to write xml data
		serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {

			// Parent directories are created only when the file is missing. If they cannot be
			// created, the FileWriter constructor below throws.
			if (!file.exists()) {
				dir.mkdirs();
			}			
			fw = new FileWriter(file);
			
			//the serializer writes into a StringWriter that is copied to the file at the end
			serializer.setOutput(writer);
			
			//Write <?xml declaration with encoding (if encoding not null)
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag("", "preferences");

			// The importer's handler ignores this element, so it has no effect on restore.
			serializer.startTag("", "version");
			serializer.text(String.valueOf(version));
			serializer.endTag("","version");
			
			// general
			writePreferenceByResId(R.string.pref_use_24hr_key, String.valueOf(prefs.is24HourFormat()));
			// Every value becomes a string attribute, and import converts it back with the
			// matching apply helper. The order of keys here therefore does not need to match the
			// order of the import calls.
			writePreferenceByResId(R.string.pref_extended_hour_key, String.valueOf(prefs.isExtendedHour()));
			writePreferenceByResId(R.string.pref_date_format_key, String.valueOf(prefs.getDateFormat()));
			writePreferenceByResId(R.string.pref_extra_info_key, String.valueOf(prefs.getExtraInfo()));
			writePreferenceByResId(R.string.pref_adjust_offset_key, String.valueOf(prefs.getAdjustOffset()));
			writePreferenceByResId(R.string.pref_use_celsius_key, String.valueOf(prefs.isCelsius()));
			writePreferenceByResId(R.string.pref_show_feel_temp_key, String.valueOf(prefs.isFeelsLikeShown()));
			writePreferenceByResId(R.string.pref_show_live_range_key, String.valueOf(prefs.isLiveRangeShown()));
			writePreferenceByResId(R.string.pref_temp_format_key, String.valueOf(prefs.getTempFormat()));
			writePreferenceByResId(R.string.pref_wind_unit_key, String.valueOf(prefs.getWindUnit()));
			writePreferenceByResId(R.string.pref_temp_notify_key, String.valueOf(prefs.isTempNotifyEnabled()));
			writePreferenceByResId(R.string.pref_temp_icon_color_key, prefs.getTempIconColor());

			writePreferenceByResId(R.string.pref_notify_text_color_key, String.valueOf(prefs.getNotifyTextColor()));
			writePreferenceByResId(R.string.pref_weather_alerts_key, String.valueOf(prefs.isWeatherAlertsEnabled()));
			writePreferenceByResId(R.string.pref_alert_all_locations_key, String.valueOf(prefs.isAlertAllLocations()));
			writePreferenceByResId(R.string.pref_aggregate_alerts_key, String.valueOf(prefs.isAggregateAlerts()));
			writePreferenceByResId(R.string.pref_alert_sound_key, String.valueOf(prefs.isAlertSound()));
			writePreferenceByResId(R.string.pref_alert_ringtone_key, String.valueOf(prefs.getAlertRingtone()));
			writePreferenceByResId(R.string.pref_alert_vibrate_key, String.valueOf(prefs.isAlertVibrate()));
			writePreferenceByResId(R.string.pref_alert_led_key, String.valueOf(prefs.isAlertLed()));
			writePreferenceByResId(R.string.pref_led_color_key, String.valueOf(prefs.getLedColor()));
			
			writePreferenceByResId(R.string.pref_sharing_signature_key, prefs.getSharingSignature());
			writePreferenceByResId(R.string.pref_auto_refresh_key, String.valueOf(prefs.getAutoRefreshValue()));
			// This key, and the sunrise and sunset keys below, are read with readInt and a default
			// parsed from a string resource instead of a typed getter. Integer.valueOf throws if
			// that resource is not numeric, which aborts the export.
			String keyName = context.getString(R.string.pref_refresh_interval_key);
			String keyDefault = context.getString(R.string.pref_refresh_interval_default);
			writePreference(keyName, String.valueOf(prefs.readInt(keyName, Integer.valueOf(keyDefault))));
			writePreferenceByResId(R.string.pref_refresh_wakeup_key, String.valueOf(prefs.isWakeupRefreshEnabled()));
			writePreferenceByResId(R.string.pref_power_saver_mode_key, String.valueOf(prefs.isPowerSaverModeEnabled()));
			writePreferenceByResId(R.string.pref_power_saver_start_key, prefs.getPowerSaverStart());
			writePreferenceByResId(R.string.pref_power_saver_end_key, prefs.getPowerSaverEnd());
			writePreferenceByResId(R.string.pref_refresh_unlock_key, String.valueOf(prefs.getRefreshUnlockMode()));
			writePreferenceByResId(R.string.pref_refresh_unlock_interval_key, String.valueOf(prefs.getRefreshUnlockInterval()));
			writePreferenceByResId(R.string.pref_refresh_unlock_delay_key, String.valueOf(prefs.getRefreshUnlockDelay()));
			writePreferenceByResId(R.string.pref_refresh_wifi_key, String.valueOf(prefs.isWifiRefreshEnabled()));
			writePreferenceByResId(R.string.pref_refresh_all_locations_key, String.valueOf(prefs.isAllLocationsRefresh()));
			
			writePreferenceByResId(R.string.pref_widget_text_color_key, String.valueOf(prefs.getWidgetTextColor()));
			writePreferenceByResId(R.string.pref_hide_background_key, String.valueOf(prefs.isBackgroundHidden()));
			writePreferenceByResId(R.string.pref_hide_battery_background_key, String.valueOf(prefs.isBatteryBackgroundHidden()));
			writePreferenceByResId(R.string.pref_hide_tabs_key, String.valueOf(prefs.isTabsHidden()));
			keyName = context.getString(R.string.pref_hide_ampm_key);
			// Read through getBoolean3 with the default taken from the bool resource, rather than
			// through a typed getter.
			writePreference(keyName, String.valueOf(prefs.getBoolean3(keyName, context.getResources().getBoolean(R.bool.pref_hide_ampm_default))));
			writePreferenceByResId(R.string.pref_hide_date_key, String.valueOf(prefs.isDateHidden()));
			writePreferenceByResId(R.string.pref_hide_location_key, String.valueOf(prefs.isLocationHidden()));
			writePreferenceByResId(R.string.pref_hide_condition_key, String.valueOf(prefs.isConditionHidden()));
			writePreferenceByResId(R.string.pref_hide_icon_key, String.valueOf(prefs.isIconHidden()));
			writePreferenceByResId(R.string.pref_hide_temperature_key, String.valueOf(prefs.isTemperatureHidden()));
			writePreferenceByResId(R.string.pref_hide_range_key, String.valueOf(prefs.isRangeHidden()));
			writePreferenceByResId(R.string.pref_hide_humidity_key, String.valueOf(prefs.isHumidityHidden()));
			writePreferenceByResId(R.string.pref_hide_wind_key, String.valueOf(prefs.isWindHidden()));
			writePreferenceByResId(R.string.pref_hide_suntime_key, String.valueOf(prefs.isSunTimeHidden()));
			writePreferenceByResId(R.string.pref_hide_today_key, String.valueOf(prefs.isTodayHidden()));
			writePreferenceByResId(R.string.pref_hide_percentage_key, String.valueOf(prefs.isPercentageHidden()));
			
			writePreferenceByResId(R.string.pref_clock_skin_key, prefs.getClockSkin());
			// Plain int key outside the resource-named keys, read with a default of 0 to match the
			// importer's default.
			writePreference("clock_skin_style", String.valueOf(prefs.getInt("clock_skin_style", 0)));
			writePreferenceByResId(R.string.pref_weather_skin_key, prefs.getWeatherSkin());
			writePreferenceByResId(R.string.pref_battery_skin_key, prefs.getBatterySkin());
			writePreferenceByResId(R.string.pref_use_clock_skin_style_key, String.valueOf(prefs.isClockSkinStyleUsed()));
			writePreferenceByResId(R.string.pref_use_clock_skin_color_key, String.valueOf(prefs.isClockSkinColorUsed()));
			writePreferenceByResId(R.string.pref_widget_alpha_key, String.valueOf(prefs.getWidgetAlpha()));
			writePreferenceByResId(R.string.pref_forecast_alpha_key, String.valueOf(prefs.getForecastAlpha()));
			writePreferenceByResId(R.string.pref_show_moon_phase_when_clear_key, String.valueOf(prefs.isMoonPhaseWhenClear()));
			writePreferenceByResId(R.string.pref_widget_layout_size_key, String.valueOf(prefs.getWidgetLayoutSize()));
			writePreferenceByResId(R.string.pref_hide_forecast_clock_key, String.valueOf(prefs.isForecastClockHidden()));
			writePreferenceByResId(R.string.pref_forecast_animation_key, String.valueOf(prefs.isForecastAnimated()));
			writePreferenceByResId(R.string.pref_forecast_animation_duration_key, String.valueOf(prefs.getForecastAnimationDuration()));
			writePreferenceByResId(R.string.pref_unlock_animation_key, String.valueOf(prefs.isUnlockAnimated()));
			writePreferenceByResId(R.string.pref_unlock_animation_duration_key, String.valueOf(prefs.getUnlockAnimationDuration()));
			writePreferenceByResId(R.string.pref_wiper_animation_key, String.valueOf(prefs.isWiperAnimated()));
			writePreferenceByResId(R.string.pref_forecast_transition_key, String.valueOf(prefs.getForecastTransition()));

			writePreferenceByResId(R.string.pref_clock_hour_tap_key, String.valueOf(prefs.getClockHourTapAction()));
			// A missing app, package or activity is written as an empty value by writePreference.
			writePreference("clock_hour_app", prefs.getString("clock_hour_app", null));
			writePreference("clock_hour_pkg", prefs.getString("clock_hour_pkg", null));
			writePreference("clock_hour_act", prefs.getString("clock_hour_act", null));
			
			writePreferenceByResId(R.string.pref_clock_minute_tap_key, String.valueOf(prefs.getClockMinuteTapAction()));
			writePreference("clock_minute_app", prefs.getString("clock_minute_app", null));
			writePreference("clock_minute_pkg", prefs.getString("clock_minute_pkg", null));
			writePreference("clock_minute_act", prefs.getString("clock_minute_act", null));

			writePreferenceByResId(R.string.pref_date_tap_key, String.valueOf(prefs.getDateTapAction()));
			writePreference("date_app", prefs.getString("date_app", null));
			writePreference("date_pkg", prefs.getString("date_pkg", null));
			writePreference("date_act", prefs.getString("date_act", null));
			
			writePreferenceByResId(R.string.pref_location_tap_key, String.valueOf(prefs.getLocationTapAction()));
			writePreference("location_app", prefs.getString("location_app", null));
			writePreference("location_pkg", prefs.getString("location_pkg", null));
			writePreference("location_act", prefs.getString("location_act", null));

			writePreferenceByResId(R.string.pref_condition_tap_key, String.valueOf(prefs.getConditionTapAction()));
			writePreference("condition_app", prefs.getString("condition_app", null));
			writePreference("condition_pkg", prefs.getString("condition_pkg", null));
			writePreference("condition_act", prefs.getString("condition_act", null));

			writePreferenceByResId(R.string.pref_temperature_tap_key, String.valueOf(prefs.getTemperatureTapAction()));
			writePreference("temperature_app", prefs.getString("temperature_app", null));
			writePreference("temperature_pkg", prefs.getString("temperature_pkg", null));
			writePreference("temperature_act", prefs.getString("temperature_act", null));
			
			writePreferenceByResId(R.string.pref_weather_tap_key, String.valueOf(prefs.getWeatherTapAction()));
			writePreference("weather_app", prefs.getString("weather_app", null));
			writePreference("weather_pkg", prefs.getString("weather_pkg", null));
			writePreference("weather_act", prefs.getString("weather_act", null));

			writePreferenceByResId(R.string.pref_forecast_tap_key, String.valueOf(prefs.getForecastTapAction()));
			writePreference("forecast_app", prefs.getString("forecast_app", null));
			writePreference("forecast_pkg", prefs.getString("forecast_pkg", null));
			writePreference("forecast_act", prefs.getString("forecast_act", null));
			
			writePreferenceByResId(R.string.pref_forecast_website_key, String.valueOf(prefs.getForecastWebsite()));
			
			writePreferenceByResId(R.string.pref_auto_suntime_key, String.valueOf(prefs.isAutoSunTime()));
			keyName = context.getString(R.string.pref_sunrise_time_key);
			keyDefault = context.getString(R.string.pref_sunrise_time_default);
			writePreference(keyName, String.valueOf(prefs.readInt(keyName, Integer.valueOf(keyDefault))));
			keyName = context.getString(R.string.pref_sunset_time_key);
			keyDefault = context.getString(R.string.pref_sunset_time_default);
			writePreference(keyName, String.valueOf(prefs.readInt(keyName, Integer.valueOf(keyDefault))));
			
			writePreferenceByResId(R.string.pref_app_locale_key, String.valueOf(prefs.getAppLocale()));
			writePreferenceByResId(R.string.pref_english_location_key, String.valueOf(prefs.isEnglishLocation()));
			writePreferenceByResId(R.string.pref_english_weather_key, String.valueOf(prefs.isEnglishWeather()));
			writePreferenceByResId(R.string.pref_skin_cache_key, String.valueOf(prefs.isSkinCacheEnabled()));
			writePreferenceByResId(R.string.pref_check_update_key, String.valueOf(prefs.isUpdateCheckEnabled()));
			writePreferenceByResId(R.string.pref_report_usage_errors_key, String.valueOf(prefs.isUsageErrorReportingEnabled()));
			writePreferenceByResId(R.string.pref_debug_mode_key, String.valueOf(prefs.isDebugMode()));
			
			// Adds the geocoder options, one element per location profile, and the alias list
			// inside the preferences root, before that root is closed.
			writeLocations();
			
			//endTag
			serializer.endTag("","preferences");
			serializer.endDocument();
			
			// Text reaches the file only here; until now all serializer output has been buffered
			// in writer.
			fw.write(writer.toString());
			fw.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Errors on close are ignored, so they cannot replace an exception already being
			// thrown from the try block.
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e){
				}
			}
		}
	}

	/**
	 * Emits one preference element with name and value attributes. It does nothing when serializer
	 * is null. A null value is written as an empty string, which importSettings later reads back
	 * as an empty string rather than as an absent key.
	 */
	private void writePreference(String name, String value) {
		if (serializer != null) {
			try {
				serializer.startTag("", "preference");
				serializer.attribute("", "name", name);
				serializer.attribute("", "value", value == null ? "" : value);
				serializer.endTag("","preference");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Resolves the key text from a string resource, the same resource the import helpers resolve,
	 * so both sides agree on names.
	 */
	private void writePreferenceByResId(int resid, String value) {
		writePreference(context.getString(resid), value);
	}

	/**
	 * Writes three geocoder preferences from the Default profile, then one element per profile
	 * returned by ProviderList.loadProviders, switching weatherPrefs to each profile in turn to
	 * read its fields. It finishes with the alias list and is a no-op when serializer is null.
	 */
	private void writeLocations() {
		if (serializer != null) {
			
			WeatherPreferences weatherPrefs = new WeatherPreferences(context);
			weatherPrefs.setProfile("Default");
			writePreferenceByResId(R.string.pref_geocoder_key, String.valueOf(weatherPrefs.getGeocoder()));
			writePreferenceByResId(R.string.pref_geolocation_key, String.valueOf(weatherPrefs.isGeolocationEnabled()));
			writePreferenceByResId(R.string.pref_use_gps_key, String.valueOf(weatherPrefs.isUsingGps()));
			
			List<String> profiles = ProviderList.loadProviders(context);
			for(String profile : profiles) {
				String latitude = "";
				String longitude = "";
				weatherPrefs.setProfile(profile);
				String location = weatherPrefs.getLocation();
				String query = weatherPrefs.getQuery();
				float lat = weatherPrefs.getFloat("latitude");
				float lon = weatherPrefs.getFloat("longitude");
				// Coordinates are written only as a pair. If either one is NaN, both attributes
				// are empty, and import then leaves the coordinates unset because it checks for
				// empty strings.
				if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
					latitude = String.valueOf(lat);
					longitude = String.valueOf(lon);
				}
				
				try {
					// The profile named Default becomes the defaultlocation element, which is
					// restored in place on import. Every other profile becomes a location element,
					// which may create a new profile on import.
					serializer.startTag("", "Default".equals(profile) ? "defaultlocation" : "location");
					serializer.attribute("", "name", location == null ? "" : location);
					// Written through String.valueOf. Import parses location providers with
					// Integer.parseInt, so a non-numeric value makes that location be skipped.
					serializer.attribute("", "provider", String.valueOf(weatherPrefs.getProvider()));
					serializer.attribute("", "query", query == null ? "" : query);
					serializer.attribute("", "latitude", latitude);
					serializer.attribute("", "longitude", longitude);
					serializer.endTag("", "Default".equals(profile) ? "defaultlocation" : "location");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			
			// location aliases
			LocationAliasPreferences aliasPrefs = new LocationAliasPreferences(context);
			// One alias element is written per entry. A null alias value is written as an empty
			// string.
			final Map<String, String> aliases = aliasPrefs.getAliases();
			for (final String key : aliases.keySet()) {
				String value = aliases.get(key);
				try {
					serializer.startTag("", "alias");
					serializer.attribute("", "name", key);
					serializer.attribute("", "value", value == null ? "" : value);
					serializer.endTag("", "alias");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * With setDefaults, only the three geocoder options of the Default profile are reset, and
	 * locations and aliases are left as they are. Otherwise each geocoder option is written only
	 * if the backup has it, the default location overwrites the Default profile, locations not
	 * already present are added as new profiles, and the backup's aliases are set.
	 */
	private void applySettingsToStore(boolean setDefaults) {
		// convert and apply here
		WeatherPreferences weatherPrefs = new WeatherPreferences(context);
		weatherPrefs.setProfile("Default");
		if (setDefaults) {
            weatherPrefs.setGeocoder(context.getString(R.string.pref_geocoder_default));
            weatherPrefs.setGeolocationEnabled(context.getResources().getBoolean(R.bool.pref_geolocation_default));
            weatherPrefs.setUseGps(context.getResources().getBoolean(R.bool.pref_use_gps_default));
		} else if (handler != null) {
			final String keyGeocoder = context.getString(R.string.pref_geocoder_key);
			if (handler.hasValue(keyGeocoder)) {
                // Round-trips through int, so a non-numeric value falls back to the default: "2"
                // is stored as "2", while "abc" is stored as the resource default. Integer.valueOf
                // on the default resource throws if that resource is not numeric, which aborts the
                // import.
                final String geocoderString = String.valueOf(handler.getInt(
                		keyGeocoder,
                        Integer.valueOf(context.getString(R.string.pref_geocoder_default))
                ));
                weatherPrefs.setGeocoder(geocoderString);
			}
			final String keyGeoLocation = context.getString(R.string.pref_geolocation_key);
			if (handler.hasValue(keyGeoLocation)) {
                weatherPrefs.setGeolocationEnabled(handler.getBoolean(
                		keyGeoLocation,
                        context.getResources().getBoolean(R.bool.pref_geolocation_default)
                ));
			}
			final String keyUseGPS = context.getString(R.string.pref_use_gps_key);
			if (handler.hasValue(keyUseGPS)) {
                weatherPrefs.setUseGps(handler.getBoolean(
                		keyUseGPS,
                        context.getResources().getBoolean(R.bool.pref_use_gps_default)
                ));
			}
			// Name, provider and query overwrite the Default profile even when their attributes
			// were missing and are null. Coordinates change only when both are non-empty and both
			// parse; otherwise the previous coordinates remain.
			if (handler.defaultLocation != null) {
				weatherPrefs.setProfile("Default");
				weatherPrefs.setLocation(handler.defaultLocation.name);
				weatherPrefs.setProvider(handler.defaultLocation.provider);
				weatherPrefs.setQuery(handler.defaultLocation.query);
				if (!TextUtils.isEmpty(handler.defaultLocation.latitude) && !TextUtils.isEmpty(handler.defaultLocation.longitude)) {
					try {
						weatherPrefs.setCoordinates(Float.parseFloat(handler.defaultLocation.latitude), Float.parseFloat(handler.defaultLocation.longitude));
					} catch (Exception e) {
						
					}
				}
			}
			// Any exception, such as a non-numeric provider, skips only the current entry and
			// moves on to the next.
			for (LocationEntry l: handler.locations) {
		        try {
		            final int provider = Integer.parseInt(l.provider);
		            final String name = l.name;
		            boolean found = false;
		            // The profile list is reloaded for each entry. A match needs the same location
		            // name, ignoring case, and the same provider number, so "oslo" with provider 1
		            // matches a stored "Oslo" with provider 1 but not one with provider 2.
		            List<String> profiles = ProviderList.loadProviders(context);
		        	for(String profile : profiles) {
		                weatherPrefs.setProfile(profile);
		                final String locPref = weatherPrefs.getLocation();
		                if (locPref != null) {
		                    if(locPref.equalsIgnoreCase(name) && weatherPrefs.getProvider() == provider) {
		                    	found = true;
		                    	break;
		                    }
		                }
		            }
		        	if (!found) {
		            	// The new profile id is a random UUID followed by the current time in
		            	// milliseconds, and the same timestamp is saved as sort_time. The profile
		            	// is registered with ProviderList before its fields are filled in.
		            	String profile = UUID.randomUUID().toString();
	                    long now = System.currentTimeMillis();
	                    profile += String.valueOf(now);
	                    ProviderList.addProvider(context, profile);
	                    weatherPrefs.setProfile(profile);
	                    weatherPrefs.setLong("sort_time", now);
	                    weatherPrefs.setProvider(String.valueOf(provider));
	                    // Profiles created from a backup always start with geolocation turned off.
	                    weatherPrefs.setGeolocationEnabled(false);
	                    weatherPrefs.setLocation(l.name);
	                    weatherPrefs.setQuery(l.query);
	                    if (!TextUtils.isEmpty(l.latitude) && !TextUtils.isEmpty(l.longitude)) {
	                    	weatherPrefs.setCoordinates(Float.parseFloat(l.latitude), Float.parseFloat(l.longitude));
	                    }
		        	}
		        } catch (Exception e) {
		        	
		        }
			}
			// Sets each alias found in the backup. Aliases already stored but absent from the
			// backup are not removed here.
			LocationAliasPreferences aliasPrefs = new LocationAliasPreferences(context);
			for (String key : handler.aliases.keySet()) {
				aliasPrefs.setAlias(key, handler.aliases.get(key));
			}
		}
	}
	
	/**
	 * Writes the resource default when setDefaults is true; otherwise it writes the backup value
	 * only if the key is present, so absent keys keep their current value.
	 */
	private void applyBooleanPref(boolean setDefaults, int key, int defKey) {
		final String keyName = context.getString(key);
		final boolean defaultValue = context.getResources().getBoolean(defKey);
        if(setDefaults || handler.hasValue(keyName)) {
        	boolean pref = setDefaults ? defaultValue : handler.getBoolean(keyName, defaultValue);
            prefs.setBoolean(keyName, pref);
        }
	}
	
	private void applyStringPrefFromRes(boolean setDefaults, int key, int defKey) {
		applyStringPref(setDefaults, context.getString(key), context.getString(defKey));
	}
	
	/**
	 * A key present with a null value, from a missing value attribute, writes null.
	 */
	private void applyStringPref(boolean setDefaults, String key, String defValue) {
        if(setDefaults || handler.hasValue(key)) {
            String pref = setDefaults ? defValue : handler.getString(key, defValue);
            prefs.setString(key, pref);
        }
	}
	
	private void applyIntPrefFromRes(boolean setDefaults, int key, int defKey) {
		applyIntPref(setDefaults, context.getString(key), context.getResources().getInteger(defKey));
	}
	
	/**
	 * A non-numeric backup value falls back to defValue through handler.getInt.
	 */
	private void applyIntPref(boolean setDefaults, String key, int defValue) {
        if(setDefaults || handler.hasValue(key)) {
            int pref = setDefaults ? defValue : handler.getInt(key, defValue);
            prefs.setInt(key, pref);
        }
	}
	
	/**
	 * Clamping runs before the setDefaults check, but with setDefaults the default then overwrites
	 * the clamped result, so defaults themselves are never clamped. The value is stored as a
	 * string. With an empty array maxValue is -1, and because the max check runs after the min
	 * check, any value ends up as -1.
	 */
	private void applyClampedIntPref(boolean setDefaults, int key, int defKey, int minValue, int maxValue) {
		final String keyName = context.getString(key);
		final int defaultValue = Integer.valueOf(context.getString(defKey));
		// When the key is absent or non-numeric, getInt yields the default, which then goes
		// through the same clamping.
		int pref = handler.getInt(keyName, defaultValue);
		if (pref < minValue) {
			pref = minValue;
		}
		if (pref > maxValue) {
			pref = maxValue;
		}
        if(setDefaults || handler.hasValue(keyName)) {
        	if (setDefaults) {
        		pref = defaultValue;
        	}
            prefs.setString(keyName, String.valueOf(pref));
        }
	}
	
	/**
	 * Follows the same flow as applyClampedIntPref, but the bounds are parsed from string
	 * resources and the result is stored with setInt. A non-numeric default, min or max resource
	 * throws NumberFormatException, which importSettings wraps.
	 */
	private void applyRangedIntPref(boolean setDefaults, int key, int defKey, int minKey, int maxKey) {
		final String keyName = context.getString(key);
		final int defaultValue = Integer.valueOf(context.getString(defKey));
		final int minValue = Integer.valueOf(context.getString(minKey));
		final int maxValue = Integer.valueOf(context.getString(maxKey));
		int pref = handler.getInt(keyName, defaultValue);
		if (pref < minValue) {
			pref = minValue;
		}
		if (pref > maxValue) {
			pref = maxValue;
		}
        if(setDefaults || handler.hasValue(keyName)) {
        	if (setDefaults) {
        		pref = defaultValue;
        	}
            prefs.setInt(keyName, pref);
        }
	}
	
	/**
	 * Resets the skin to "default" when setDefaults is true. An imported name is kept only if it
	 * is non-empty and the folder /Android/data/fancywidgets/<subfolder>/<name> exists under
	 * external storage; otherwise the current skin stays. For example, a clock skin "neon" is
	 * restored only if clockskins/neon exists.
	 */
	private void applySkinPref(boolean setDefaults, int key, String subfolder) {
		final String keyName = context.getString(key);
		if (setDefaults) {
            prefs.setString(keyName, "default");
		} else if (handler.hasValue(keyName)) {
			String pref = handler.getString(keyName, null);
			if (!TextUtils.isEmpty(pref)) {
		 		File skinFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + subfolder + "/" + pref);
				if (skinFolder.exists()) {
					prefs.setString(keyName, pref);
				}
			}
		}
	}
	
	/**
	 * Returns the entry count of a string-array resource. Callers subtract one to get the highest
	 * valid index.
	 */
	private int getArrayLength(int resid) {
		return context.getResources().getStringArray(resid).length;
	}
}
