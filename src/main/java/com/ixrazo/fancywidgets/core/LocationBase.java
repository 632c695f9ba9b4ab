/*
 * Lets a user pick a weather location. A query goes to one of several background search tasks,
 * chosen by the numeric provider id; the matches appear in a chooser dialog, and the picked entry
 * is passed to the subclass through onLocationSelected. Each task shows progress dialog 1 before
 * it runs, then fetches and parses a provider response off the UI thread. When that yields
 * nothing, it falls back to a geocoder search. A subclass must fill settings in initSettings
 * before onCreate reads it, and may set the provider keys and useFullProviderList before the
 * spinner is built; cancelling the progress dialog stops the running task.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.geocode.GoogleGeocoder;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.weather.CityIdParser;
import com.ixrazo.fancywidgets.weather.LocationList;
import com.ixrazo.fancywidgets.weather.LocationParser;
import com.ixrazo.fancywidgets.weather.LocationResult;
import com.ixrazo.fancywidgets.weather.LocationSearchHandler;
import com.ixrazo.fancywidgets.weather.WeatherLocationClient;
import com.ixrazo.fancywidgets.weather.LocationXmlParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class LocationBase extends Activity implements DialogInterface.OnCancelListener {
   /**
    * Spinner entries pairing a display name with the provider id that searchLocations dispatches
    * on; id 0 has no entry in either list.
    */
   private Provider[] providers2 = {
         this.new Provider("AccuWeather", 2),
         this.new Provider("WeatherBug", 1),
         this.new Provider("MSN Weather", 3),
         this.new Provider("The Weather Channel", 4)
   };
   /**
    * Reduced list, used by setupProviderSpinner when useFullProviderList is false.
    */
   private Provider[] limitedProviders = {
         this.new Provider("AccuWeather", 2)
   };
   /**
    * Id of the selected search provider, loaded from WeatherPreferences in onCreate and changed by
    * the spinner; values 0 to 4 each start a task in searchLocations.
    */
   protected int providers;
   protected Spinner providerSpinner = null;
   protected WidgetPreferences settings = null;
   protected WeatherPreferences preferences = null;
   protected LocationAliasPreferences store = null;
   protected boolean useFullProviderList = true;
   protected ArrayAdapter<Provider> providerAdapter;
   /**
    * Values inserted into the request URLs of the provider 1, 3 and 4 tasks; they start empty and
    * are not set in this class.
    */
   protected String wxBugCode = "";
   protected String msnQueryKey = "";
   protected String weatherComKey = "";
   /**
    * Task currently running, registered in onPreExecute so that onCancel can stop it.
    */
   private AsyncTask searchTask = null;

   /**
    * Must assign settings, because onCreate calls this first and then dereferences settings.
    */
   public abstract void initSettings();

   protected void selectProvider(Provider p) {
      this.providers = p.id;
   }

   protected abstract void onLocationSelected(LocationResult location);

   /**
    * Called on the UI thread when a search ends. On success it lists the names from
    * result.locations in a dialog; on failure result is never read, so a null list is fine there,
    * and a toast quotes the query instead.
    */
   protected final void showLocations(boolean success, LocationList result, String query) {
      if (success) {
         final ArrayList<LocationResult> locations = result.locations;
         String[] items = new String[locations.size()];

         for(int i = 0; i < locations.size(); ++i) {
            items[i] = ((LocationResult)locations.get(i)).name;
         }

         (new AlertDialog.Builder(this)).setTitle(R.string.select_location_title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // Guards against an index outside the list captured when the dialog was built.
               if (which >= 0 && which < locations.size()) {
                  LocationResult location = (LocationResult)locations.get(which);
                  if (location != null) {
                     LocationBase.this.onLocationSelected(location);
                  }
               }

            }
         }).show();
      } else {
         Toast.makeText(this, this.getString(R.string.invalid_location_msg, new Object[]{query}), Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Starts the task matching providers with the untrimmed query, which each task trims itself. An
    * id outside 0 to 4 starts nothing and shows no message. If starting the task throws, the user
    * gets an error toast instead.
    */
   protected final void searchLocations(String query) {
      try {
         if (this.providers == 0) {
            (new GoogleSearchTask()).execute(new String[]{query});
         } else if (this.providers == 1) {
            (new WeatherBugSearchTask()).execute(new String[]{query});
         } else if (this.providers == 3) {
            (new MsnSearchTask()).execute(new String[]{query});
         } else if (this.providers == 2) {
            (new AccuWeatherSearchTask()).execute(new String[]{query});
         } else if (this.providers == 4) {
            (new WeatherComSearchTask()).execute(new String[]{query});
         }
      } catch (Exception e) {
         Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Does nothing until a subclass has assigned providerSpinner.
    */
   protected final void setupProviderSpinner() {
      if (this.providerSpinner != null) {
         Provider[] list;
         if (this.useFullProviderList) {
            list = this.providers2;
         } else {
            list = this.limitedProviders;
         }

         int selectedIndex = 0;

         // Counts entries until one matches the current id: with the full list and providers 3 the
         // loop stops at index 2. No match, for example providers 0, leaves selectedIndex equal to
         // list.length, which is checked below.
         for(int i = 0; i < list.length && list[i].id != this.providers; ++i) {
            ++selectedIndex;
         }

         this.providerAdapter = new ArrayAdapter<Provider>(this, android.R.layout.simple_spinner_item, list);
         this.providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         this.providerSpinner.setAdapter(this.providerAdapter);
         if (selectedIndex < list.length) {
            this.providerSpinner.setSelection(selectedIndex, true);
         } else {
            Log.w("LocationBase", "Could not select provider: " + this.providers);
         }

         // Each selection copies the chosen Provider's id into providers via selectProvider;
         // nothing is saved to preferences here.
         this.providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               LocationBase.this.selectProvider((Provider)LocationBase.this.providerAdapter.getItem(position));
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
         });
      }

   }

   @Override
   public void onCancel(DialogInterface dialog) {
      // cancel(true) may interrupt the background thread, and a cancelled AsyncTask gets
      // onCancelled instead of onPostExecute, so no result dialog follows.
      if (this.searchTask != null) {
         this.searchTask.cancel(true);
         this.searchTask = null;
      }

      // dismissDialog throws IllegalArgumentException when dialog 1 was never shown; that case is
      // ignored.
      try {
         this.dismissDialog(1);
      } catch (IllegalArgumentException e) {
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      // initSettings has to run before settings is used on the next two lines.
      this.initSettings();
      CrashReporter.initRelease(this, this.settings.isUsageErrorReportingEnabled());
      WidgetUtils.setAppLocale(this, this.settings.getAppLocale());
      this.preferences = new WeatherPreferences(this);
      this.store = new LocationAliasPreferences(this);
      // Seeds the provider from saved preferences so setupProviderSpinner can preselect it.
      this.providers = this.preferences.getProvider();
   }

   @Override
   public Dialog onCreateDialog(int id) {
      // Only id 1, the cancelable search progress dialog, is built; any other id yields null.
      Object dialog = null;
      if (id == 1) {
         ProgressDialog pdialog = new ProgressDialog(this);
         pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         pdialog.setTitle(R.string.please_wait);
         pdialog.setMessage(this.getString(R.string.searching));
         pdialog.setIndeterminate(true);
         // Routes a cancel, such as the back key, to onCancel, which stops the task.
         pdialog.setOnCancelListener(this);
         dialog = pdialog;
      }

      return (Dialog)dialog;
   }

   /**
    * Shared lifecycle of the search tasks: onPreExecute registers the task and shows progress,
    * each subclass's doInBackground fills query and results and returns a Boolean, and
    * onPostExecute closes the dialog and shows the outcome.
    */
   private abstract class SearchTaskBase extends AsyncTask {
      protected String query;
      protected LocationList results;

      private SearchTaskBase() {
         this.query = null;
         this.results = null;
      }

      // Falls back to a geocoder search when the provider returned nothing.
      protected final Boolean hasResults() {
         // Runs on the background thread at the end of each search. A null or empty list is
         // replaced by the geocoder results for the same query in the app locale. The method
         // returns true only when the final list has at least one entry.
         if (this.results == null || this.results.locations.size() == 0) {
            this.results = GoogleGeocoder.searchPlaces(this.query, LocationBase.this.settings.getAppLocale(), LocationBase.this.settings.isDebugMode());
         }

         return this.results.locations.size() > 0;
      }

      protected void onSearchFinished(Boolean success) {
         // The dialog is dismissed first so the chooser or toast is not left under it;
         // IllegalArgumentException means it was not showing.
         try {
            LocationBase.this.dismissDialog(1);
         } catch (IllegalArgumentException e) {
         }

         LocationBase.this.showLocations(success.booleanValue(), this.results, this.query);
      }

      @Override
      protected void onPreExecute() {
         // Runs on the UI thread before doInBackground.
         LocationBase.this.searchTask = this;
         LocationBase.this.showDialog(1);
      }

      @Override
      protected void onPostExecute(Object result) {
         this.onSearchFinished((Boolean)result);
      }
   }

   private final class WeatherComSearchTask extends SearchTaskBase {
      private WeatherComSearchTask() {
         super();
      }

      /**
       * Requests up to 10 matches as JSON for the trimmed query. The labeled block lets each early
       * exit break out to hasResults, and an exception before the list exists resets results to
       * null.
       */
      private Boolean search(String... params) {
         this.query = params[0].trim();
         WeatherLocationClient client = new WeatherLocationClient();

         parse: {
            JSONArray root;
            int len;
            try {
               String encoded = URLEncoder.encode(this.query);
               // The locale parameter is appended below: the app locale if set, otherwise the
               // device default such as en_US.
               String url = "http://wxdata.weather.com/wxdata/" + LocationBase.this.weatherComKey + "/" + encoded + ".js?max=10&locType=1,9,4&locale=";
               String locale = LocationBase.this.settings.getAppLocale();
               if (!TextUtils.isEmpty(locale)) {
                  url = url + locale;
               } else {
                  url = url + Locale.getDefault().toString();
               }

               String json = client.fetchWithKeys(url);
               if (TextUtils.isEmpty(json)) {
                  break parse;
               }

               // A missing results array makes root null, so root.length() throws and the catch
               // turns it into a null result.
               root = (new JSONObject(json)).optJSONArray("results");
               len = root.length();
               if (len <= 0) {
                  break parse;
               }

               this.results = new LocationList();
            } catch (Exception e) {
               this.results = null;
               break parse;
            }

            // Each entry becomes a name with its country appended, coded by its key: name Paris
            // and countryName France give Paris, France. A bad entry is skipped without stopping
            // the loop.
            for(int i = 0; i < len; ++i) {
               try {
                  JSONObject item = root.optJSONObject(i);
                  String name = item.optString("name");
                  String country = item.optString("countryName");
                  if (!TextUtils.isEmpty(country)) {
                     name = name + ", " + country;
                  }

                  this.results.addLocation(name, item.optString("key"));
               } catch (Exception e) {
               }
            }
         }

         return this.hasResults();
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.search((String[])params);
      }
   }

   private final class MsnSearchTask extends SearchTaskBase {
      private MsnSearchTask() {
         super();
      }

      /**
       * The next three providers share one pattern: connect with a 10 s connect and 30 s read
       * timeout, SAX-parse the response with a handler that builds a LocationList, and on any
       * exception set results to null so that hasResults falls back to the geocoder.
       */
      private Boolean search(String... params) {
         this.query = params[0].trim();
         InputStream is = null;

         try {
            URL url = new URL("http://weather.service.msn.com/find.aspx?outputview=search&" + LocationBase.this.msnQueryKey + "=" + URLEncoder.encode(this.query));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            is = connection.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            LocationSearchHandler handler = new LocationSearchHandler();
            xmlReader.setContentHandler(handler);
            InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
            InputSource source = new InputSource(streamReader);
            xmlReader.parse(source);
            this.results = handler.locations;
            connection.disconnect();
         } catch (Exception e) {
            this.results = null;
         } finally {
            // is stays null when the request failed before the stream opened; the exception from
            // close is then swallowed.
            try {
               is.close();
            } catch (Exception e) {
            }
         }

         return this.hasResults();
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.search((String[])params);
      }
   }

   private final class WeatherBugSearchTask extends SearchTaskBase {
      private WeatherBugSearchTask() {
         super();
      }

      private Boolean search(String... params) {
         this.query = params[0].trim();
         InputStream is = null;

         try {
            String encoded = URLEncoder.encode(this.query);
            // Sends wxBugCode with the encoded query; the list comes from the handler's result
            // field.
            URL url = new URL("http://api.wxbug.net/getLocationsXML.aspx?ACode=" + LocationBase.this.wxBugCode + "&searchstring=" + encoded);
            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            is = c.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            LocationXmlParser locXmlParser = new LocationXmlParser();
            reader.setContentHandler(locXmlParser);
            InputStreamReader reader1 = new InputStreamReader(is, "utf-8");
            InputSource is2 = new InputSource(reader1);
            reader.parse(is2);
            this.results = locXmlParser.result;
            c.disconnect();
         } catch (Exception e) {
            this.results = null;
         } finally {
            try {
               is.close();
            } catch (Exception e) {
            }
         }

         return this.hasResults();
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.search((String[])params);
      }
   }

   private final class AccuWeatherSearchTask extends SearchTaskBase {
      private AccuWeatherSearchTask() {
         super();
      }

      private Boolean search(String... params) {
         this.query = params[0].trim();
         InputStream is = null;

         try {
            // This URL carries no key; the response goes through LocationParser.
            URL url = new URL("http://widgets.weather-partner.example/widget/partner/city-find.asp?location=" + URLEncoder.encode(this.query));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            is = connection.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            LocationParser locParser = new LocationParser();
            xmlReader.setContentHandler(locParser);
            InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
            InputSource source = new InputSource(streamReader);
            xmlReader.parse(source);
            this.results = locParser.result;
            connection.disconnect();
         } catch (Exception e) {
            this.results = null;
         } finally {
            try {
               is.close();
            } catch (Exception e) {
            }
         }

         return this.hasResults();
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.search((String[])params);
      }
   }

   /**
    * Resolves the query to a single city id and, when one is found, skips the chooser and selects
    * it directly.
    */
   private final class GoogleSearchTask extends SearchTaskBase {
      /**
       * Direct match built in search; it stays null when the geocoder path is taken.
       */
      private LocationResult result = null;

      private GoogleSearchTask() {
         super();
      }

      private Boolean search(String... params) {
         this.query = params[0].trim();
         InputStream is = null;

         String cityId;
         try {
            URL url = new URL("http://www.google.com/ig/api?hl=en_US&weather=" + URLEncoder.encode(this.query));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            is = connection.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            CityIdParser locParser = new CityIdParser();
            xmlReader.setContentHandler(locParser);
            // This response is read as ISO-8859-1, unlike the UTF-8 providers.
            InputStreamReader streamReader = new InputStreamReader(is, "ISO-8859-1");
            InputSource source = new InputSource(streamReader);
            xmlReader.parse(source);
            if (locParser.cityId != null && locParser.cityId.length() != 0) {
               cityId = locParser.cityId;
               // Collapse "X, X" into "X".
               String[] resolved = cityId.split(", ");
               // Needs exactly two parts and ignores case: Paris, paris becomes Paris, while
               // Paris, France stays as is.
               if (resolved.length == 2 && resolved[0].equalsIgnoreCase(resolved[1])) {
                  locParser.cityId = resolved[0];
               }

               cityId = locParser.cityId;
            } else {
               cityId = null;
            }

            connection.disconnect();
         } catch (Exception e) {
            cityId = null;
         } finally {
            try {
               is.close();
            } catch (Exception e) {
            }
         }

         Boolean result;
         // A city id yields a result whose code and name both equal it. True is then returned
         // without hasResults, so results stays null.
         if (!TextUtils.isEmpty(cityId)) {
            this.result = new LocationResult();
            this.result.code = cityId;
            this.result.name = cityId;
            if (!TextUtils.isEmpty(cityId)) {
               try {
                  Geocoder geocoder = new Geocoder(LocationBase.this);
                  // Only the first geocoder match supplies coordinates; with no match, or on
                  // failure, latitude and longitude keep their defaults.
                  List<Address> addresses = geocoder.getFromLocationName(cityId, 1);
                  if (addresses.size() > 0) {
                     Address address = addresses.get(0);
                     if (address != null && address.hasLatitude() && address.hasLongitude()) {
                        this.result.latitude = (new Double(address.getLatitude())).floatValue();
                        this.result.longitude = (new Double(address.getLongitude())).floatValue();
                     }
                  }
               } catch (Exception e) {
               }
            }

            result = true;
         } else {
            result = this.hasResults();
         }

         return result;
      }

      @Override
      protected final void onSearchFinished(Boolean success) {
         try {
            LocationBase.this.dismissDialog(1);
         } catch (IllegalArgumentException e) {
         }

         // A direct match goes straight to onLocationSelected; otherwise the fallback list or
         // failure toast is shown as in the base class.
         if (success && this.result != null) {
            LocationBase.this.onLocationSelected(this.result);
         } else {
            LocationBase.this.showLocations(success, this.results, this.query);
         }

      }

      @Override
      protected final Object doInBackground(Object[] params) {
         return this.search((String[])params);
      }

      @Override
      protected final void onPostExecute(Object result) {
         this.onSearchFinished((Boolean)result);
      }
   }

   /**
    * Spinner item; toString supplies the text the ArrayAdapter shows for each row.
    */
   protected final class Provider {
      public String name;
      public int id;

      public Provider(String name, int id) {
         this.name = name;
         this.id = id;
      }

      @Override
      public final String toString() {
         return this.name;
      }
   }
}
