/*
 * Lets the user choose which saved weather profile a home-screen widget shows. The profile names
 * come from ProviderList.loadProviders. Each row renders that profile's stored location,
 * condition, icon and temperatures by switching the shared WeatherPreferences to the profile and
 * back. Tapping a row writes the profile name into the widget's own preferences, pushes
 * RemoteViews from buildWidgetViews to the widget and closes. A subclass must assign settings in
 * initActivity and supply the location activity class and the widget views.
 */
package com.ixrazo.fancywidgets.core;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationListBase extends ListActivity {
   private WeatherPreferences prefs = null;
   private LocationAdapter locationAdapter;
   protected WidgetPreferences settings;
   /**
    * Widget id from the launching intent; 0 means none was given, and the activity then closes at
    * once.
    */
   protected int widgetId = 0;
   protected LocationAliasPreferences store = null;
   private LayoutInflater inflater;
   /**
    * Draws each row's weather icon through setWeatherImage.
    */
   private SkinManager iconLoader;

   public abstract void initActivity();

   public abstract Class<?> getLocationClass();

   public abstract RemoteViews buildWidgetViews();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // initActivity must set settings, which the next lines dereference.
      this.initActivity();
      CrashReporter.initRelease(this, this.settings.isUsageErrorReportingEnabled());
      WidgetUtils.setAppLocale(this, this.settings.getAppLocale());
      this.setContentView(R.layout.location_list);
      Intent intent = this.getIntent();
      if (intent != null) {
         // appWidgetId is the value of AppWidgetManager.EXTRA_APPWIDGET_ID; when absent, the id
         // defaults to 0.
         this.widgetId = intent.getIntExtra("appWidgetId", 0);
      }

      if (this.widgetId == 0) {
         this.finish();
      } else {
         // layout_inflater is the Context.LAYOUT_INFLATER_SERVICE name.
         this.inflater = (LayoutInflater)this.getSystemService("layout_inflater");
         this.iconLoader = new SkinManager(this, this.settings);
         this.store = new LocationAliasPreferences(this);
         List<String> values = ProviderList.loadProviders(this);
         // A null profile list becomes empty so the adapter can call size on it.
         if (values == null) {
            values = new ArrayList<>();
         }

         this.prefs = new WeatherPreferences(this);
         this.locationAdapter = new LocationAdapter(values);
         this.setListAdapter(this.locationAdapter);
         ((Button)this.findViewById(R.id.btn_locations)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // Opens the subclass's location activity and closes this list.
               Intent intent1 = new Intent(LocationListBase.this, LocationListBase.this.getLocationClass());
               LocationListBase.this.startActivity(intent1);
               LocationListBase.this.finish();
            }
         });
         ((Button)this.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               LocationListBase.this.finish();
            }
         });
      }

   }

   @Override
   protected void onListItemClick(ListView list, View view, int position, long id) {
      // An out-of-range position gives null, which is stored as is.
      String location = this.locationAdapter.getLocation(position);
      WidgetPreferences2 preferences = new WidgetPreferences2(this, this.widgetId);
      preferences.setString("widget_location_category", location);
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      if (appWidgetManager != null) {
         // The widget is redrawn only when the manager exists and the subclass returns views; the
         // preference is written either way.
         RemoteViews views = this.buildWidgetViews();
         if (views != null) {
            appWidgetManager.updateAppWidget(this.widgetId, views);
         }
      }

      this.finish();
   }

   /**
    * Caches a row's subviews, each looked up on first use and kept with the recycled row through
    * its tag.
    */
   final class ViewHolder {
      View itemView;
      ImageView iconView = null;
      TextView tempView = null;
      TextView rangeView = null;
      TextView locationView = null;
      TextView conditionView = null;

      ViewHolder(View itemView) {
         this.itemView = itemView;
      }

      final TextView getLocationView() {
         if (this.locationView == null) {
            this.locationView = (TextView)this.itemView.findViewById(R.id.location);
         }

         return this.locationView;
      }
   }

   final class LocationAdapter extends BaseAdapter {
      private List<String> locations;

      public LocationAdapter(List<String> locations) {
         this.locations = locations;
      }

      public final String getLocation(int position) {
         int size = this.locations.size();
         // Returns null instead of throwing for a position outside the list.
         return position < 0 || position >= size ? null : (String)this.locations.get(position);
      }

      @Override
      public final int getCount() {
         return this.locations.size();
      }

      @Override
      public final Object getItem(int position) {
         return this.getLocation(position);
      }

      @Override
      public final long getItemId(int position) {
         int size = this.locations.size();
         // -1 marks a position outside the list.
         return position >= 0 && position < size ? (long)position : -1L;
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder = null;
         View view = null;
         // Past the end, null is returned without inflating a row.
         if (position >= this.locations.size()) {
            view = null;
         } else {
            String targetProfile;
            // New rows are inflated without attaching to parent and get a holder; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
               convertView = LocationListBase.this.inflater.inflate(R.layout.location_item, parent, false);
               holder = LocationListBase.this.new ViewHolder(convertView);
               convertView.setTag(holder);
            } else {
               holder = (ViewHolder)convertView.getTag();
            }

            // The weather preferences are switched to this item's profile and restored afterwards.
            targetProfile = LocationListBase.this.prefs.getProfile();

            try {
               String location = this.getLocation(position);
               // Every read below comes from this item's profile until finally restores the saved
               // one.
               LocationListBase.this.prefs.setProfile(location);
               String locationText;
               if (!TextUtils.isEmpty(LocationListBase.this.prefs.getLocation())) {
                  locationText = WidgetUtils.resolveStringValue(LocationListBase.this.prefs.getLocation(), LocationListBase.this.store);
                  holder.getLocationView().setText(locationText);
               } else {
                  // With no stored location, the Default profile shows the current-location label
                  // and any other profile shows blank text.
                  locationText = "Default".equals(location) ? LocationListBase.this.getString(R.string.current_location) : "";
                  holder.getLocationView().setText(locationText);
               }

               String currentCondition = LocationListBase.this.prefs.getString("current_condition", (String)null);
               String currentIcon = LocationListBase.this.prefs.getWeatherIcon();
               // The result feeds the isNight argument, which picks day or night condition text
               // and icon.
               boolean isNight = WidgetUtils.isInTimeRange(LocationListBase.this, location, LocationListBase.this.settings.isAutoSunTime(), LocationListBase.this.settings.getSunriseHour(), LocationListBase.this.settings.getSunsetHour());
               boolean englishWeather = LocationListBase.this.settings.isEnglishWeather();
               String condition = WeatherUtils.localizeCondition(LocationListBase.this.getResources(), currentCondition, currentIcon, isNight, LocationListBase.this.settings.getAppLocale(), englishWeather);
               if (holder.conditionView == null) {
                  holder.conditionView = (TextView)holder.itemView.findViewById(R.id.condition);
               }

               holder.conditionView.setText(condition);
               SkinManager iconLoader = LocationListBase.this.iconLoader;
               if (holder.iconView == null) {
                  holder.iconView = (ImageView)holder.itemView.findViewById(R.id.icon);
               }

               ImageView iconView = holder.iconView;
               iconLoader.setWeatherImage(null, 0, iconView, currentCondition, currentIcon, isNight, LocationListBase.this.settings.isMoonPhaseWhenClear());
               int tempFormat = LocationListBase.this.settings.getTempFormat();
               boolean isCelsius = LocationListBase.this.settings.isCelsius();
               String currentTemp = WidgetUtils.formatTemperature(LocationListBase.this.prefs.getCurrentTemp(), isCelsius);
               if (holder.tempView == null) {
                  holder.tempView = (TextView)holder.itemView.findViewById(R.id.temp);
               }

               holder.tempView.setText(currentTemp);
               String currentHigh = WidgetUtils.formatTemperature(LocationListBase.this.prefs.getCurrentHigh(), isCelsius);
               String currentLow = WidgetUtils.formatTemperature(LocationListBase.this.prefs.getCurrentLow(), isCelsius);
               // tempFormat 0 shows high before low and any other value shows low first: with high
               // 25 and low 12, format 0 gives 25/12 and others give 12/25.
               String range = tempFormat == 0 ? currentHigh + "/" + currentLow : currentLow + "/" + currentHigh;
               if (holder.rangeView == null) {
                  holder.rangeView = (TextView)holder.itemView.findViewById(R.id.range);
               }

               holder.rangeView.setText(range);
               view = convertView;
            } catch (Exception e) {
               // A failure partway through still returns the row, keeping whatever text was set
               // before the error.
               view = convertView;
            } finally {
               // Restoring here keeps other readers of the shared preferences on their earlier
               // profile, even when a row fails.
               LocationListBase.this.prefs.setProfile(targetProfile);
            }
         }

         return view;
      }
   }
}
