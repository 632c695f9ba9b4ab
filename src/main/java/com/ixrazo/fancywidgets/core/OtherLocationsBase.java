/*
 * Manages a list of extra weather locations, each stored as a named profile in ProviderList; the
 * profile named Default is kept out of the list. Search results arrive in onLocationSelected,
 * which rejects a location already stored for the same provider, creates a new profile, writes its
 * settings, and then appends it through onLocationAdded. Tapping or long-pressing a row opens a
 * quick-action popup for forecast, refresh, time zone and delete; the time zone choice comes back
 * through onActivityResult. The shared preferences object from LocationBase reads and writes
 * whichever profile is selected, so getView and the duplicate check put the previous profile back
 * afterwards. A broadcast receiver, registered between onStart and onStop, redraws the list when
 * weather data changes.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrazo.commons.activity.ZoneList;
import com.ixrazo.commons.view.QuickActionItem;
import com.ixrazo.commons.view.QuickActionPopup;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetDatabaseHelper;
import com.ixrazo.fancywidgets.settings.WidgetStore;
import com.ixrazo.fancywidgets.weather.LocationResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses provide the provider setup and what the forecast, refresh and time zone quick actions
 * actually do.
 */
public abstract class OtherLocationsBase extends LocationBase implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ImageButton searchButton = null;
    private ListView listView = null;
    private LayoutInflater inflater = null;
    private LocationAdapter adapter = null;

    /**
     * The four popup items are built once in onCreate and reused. Their click listeners are
     * replaced each time a popup opens, so they always act on the row just tapped.
     */
    private QuickActionItem timezoneAction;
    private QuickActionItem forecastAction;
    private QuickActionItem refreshAction;
    private QuickActionItem deleteAction;

    /**
     * Any non-null broadcast just redraws the rows. getView re-reads each profile's preferences,
     * so the intent carries no data that is used here.
     */
    private final BroadcastReceiver weatherChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Profile names shown in the list. The adapter holds this same list object, so additions and
     * removals here appear after notifyDataSetChanged.
     */
    private List<String> locations = new ArrayList<String>();

    public abstract void configureProvider();

    public abstract void onTimeZoneChanged();

    public abstract void showForecast(String location);

    public abstract void refreshLocation(String location);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the time zone quick action uses. The chosen zone is stored in
        // that location's own preferences, and the provider-supplied zone is switched off for it.
        if (1 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            final String location = data.getStringExtra(ZoneList.EXTRA_LOCATION);
            WeatherPreferences settings2 = new WeatherPreferences(this, location);
            settings2.setString("time_zone", data.getStringExtra(ZoneList.EXTRA_TIME_ZONE));
            settings2.setBoolean("use_provider_timezone", false);
            adapter.notifyDataSetChanged();
            // Runs after the list is redrawn, so the subclass reacts once the new zone is already
            // stored.
            onTimeZoneChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void confirmDelete(final String location) {
        // The Default profile can never be deleted here; the method returns without showing a
        // dialog.
        if ("Default".equals(location)) {
            return;
        }
        new AlertDialog.Builder(OtherLocationsBase.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.delete_location_msg)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes the stored forecast first, then the profile from ProviderList,
                        // then the row from the in-memory list, and finally redraws.
                        WidgetDatabaseHelper helper = new WidgetDatabaseHelper(OtherLocationsBase.this);
                        WidgetStore.deleteForecast(helper, location);
                        ProviderList.removeProvider(OtherLocationsBase.this, location);

                        locations.remove(location);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(OtherLocationsBase.this, R.string.location_removed_msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Selects the tapped profile in the shared preferences before building the popup, and that
     * profile stays selected afterwards.
     */
    private void showQuickActions(final String location, View view) {
        final QuickActionPopup popup = new QuickActionPopup(view);

        preferences.setProfile(location);

        forecastAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForecast(location);
                popup.dismiss();
            }
        };

        popup.addItem(forecastAction);

        refreshAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLocation(location);
                popup.dismiss();
            }
        };

        popup.addItem(refreshAction);

        timezoneAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(OtherLocationsBase.this, ZoneList.class);
                intent.putExtra(ZoneList.EXTRA_LOCATION, location);
                // Request code 1 links this result to the handler in onActivityResult.
                OtherLocationsBase.this.startActivityForResult(intent, 1);
                popup.dismiss();
            }
        };

        popup.addItem(timezoneAction);

        deleteAction.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(location);
                popup.dismiss();
            }
        };

        popup.addItem(deleteAction);

        popup.placement = 4;
        popup.show();
    }

    @Override
    public void onClick(View v) {
        // Unlike the settings screen, this check trims the text, so a query made only of spaces is
        // rejected with a toast.
        if (searchButton == v) {
            EditText location = (EditText) findViewById(R.id.txt_location);
            String loc = location.getText().toString();
            if (loc == null || loc.trim().length() == 0) {
                Toast.makeText(this, R.string.empty_location_msg, Toast.LENGTH_SHORT).show();
            } else {
                searchLocations(loc);
            }
        } else {
            // Any other clicked view is treated as a row's delete button, whose tag getView sets
            // to the row position. For example, tag Integer 2 parses to 2 and asks to delete the
            // third listed location. A missing tag becomes the text "null", parseInt throws, and
            // the click is ignored.
            Object obj = v.getTag();
            try {
                int index = Integer.parseInt(String.valueOf(obj));
                String location = adapter.getLocation(index);
                confirmDelete(location);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Caches a row's child views so each findViewById lookup happens only once per inflated row.
     * Each getter performs its lookup on first use.
     */
    private static final class ViewHolder {
        View rootView;
        ImageView logoView = null;
        TextView locationView = null;
        TextView timezoneView;
        ImageButton deleteButton = null;

        ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        final ImageView getLogoView() {
            if (logoView == null) {
                logoView = (ImageView) rootView.findViewById(R.id.logo);
            }
            return logoView;
        }
        
        final TextView getTimezoneView(){
        	if(timezoneView == null){
        		timezoneView = (TextView) rootView.findViewById(R.id.timezone);
        	}
        	return timezoneView;
        }

        final ImageButton getDeleteButton() {
            if (deleteButton == null) {
                deleteButton = (ImageButton) rootView.findViewById(R.id.delete_button);
            }
            return deleteButton;
        }
    }

    /**
     * Adapter over profile names. Each row's text, logo and time zone are read from that profile's
     * preferences when the row is drawn.
     */
    final class LocationAdapter extends BaseAdapter {
        private List<String> locations;
        /**
         * Fixed when the adapter is built and passed to formatGmtOffset, so every row's offset is
         * computed for that same instant rather than for each redraw.
         */
        private long createdTime;

        public LocationAdapter(List<String> locations) {
            this.locations = locations;
            createdTime = Calendar.getInstance().getTimeInMillis();
        }

        /**
         * Returns null rather than throwing for any position outside 0 to size-1.
         */
        public final String getLocation(int position) {
            final int size = locations.size();
            return (position >= 0 && position < size) ? locations.get(position) : null;
        }

        @Override
        public final int getCount() {
            return locations.size();
        }

        @Override
        public final Object getItem(int position) {
            return getLocation(position);
        }

        @Override
        public final long getItemId(int position) {
            // Uses the position itself as the row id, or -1 with a log warning when the position
            // is out of range.
            final int size = locations.size();
            long value = -1;
            if (position >= 0 && position < size) {
                value = position;
            } else {
                Log.w("OtherLocationsBase", "Position out of bounds in List Adapter");
            }
            return value;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final int itemCount = locations.size();
            if (position >= itemCount) {
                Log.w("OtherLocationsBase", "Invalid view position: " + position + ", actual size is: " + itemCount);
                return null;
            }

            final View itemView;
            final ViewHolder holder;
            // check for a recycled view
            if (convertView == null) {
                // load the view from the layout xml
                itemView = inflater.inflate(R.layout.other_location_item, parent, false);
                // cache references to the child views
                holder = new ViewHolder(itemView);
                // The holder is stored in the row's tag, so a recycled convertView gives back its
                // cached child views.
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            // update or configure the view for the current array index
            String currentProfile = preferences.getProfile();
            // Selects the row's profile in the shared preferences so it can be read. The finally
            // block puts back the profile that was selected before, even when reading fails, so
            // other code keeps its own profile.
            try {
                String location = getLocation(position);
                preferences.setProfile(location);

                if (holder.locationView == null) {
                    holder.locationView = (TextView) holder.rootView.findViewById(R.id.location);
                }
                // The stored location text is passed through resolveStringValue with the
                // LocationBase store before it is shown.
                holder.locationView.setText(WidgetUtils.resolveStringValue(preferences.getLocation(), store));

                // Provider values 1 to 4 each choose their own logo; every other value, including
                // 0, falls back to the last logo.
                int provider = preferences.getProvider();
                if (provider == 1) {
                    holder.getLogoView().setImageResource(R.drawable.weatherbug_logo);
                } else if (provider == 2) {
                    holder.getLogoView().setImageResource(R.drawable.accuweather_logo);
                } else if (provider == 3) {
                    holder.getLogoView().setImageResource(R.drawable.msn_logo);
                } else if (provider == 4) {
                    holder.getLogoView().setImageResource(R.drawable.twc_logo);
                } else {
                    holder.getLogoView().setImageResource(R.drawable.google_logo);
                }
                // This position tag is what onClick parses to work out which location to delete.
                holder.getDeleteButton().setTag(Integer.valueOf(position));
                holder.getDeleteButton().setOnClickListener(OtherLocationsBase.this);
                String tz=preferences.getTimeZone();
                // An empty or missing time zone shows the default label instead of an offset.
                if(tz!=null && tz.length()>0){
                    holder.getTimezoneView().setText(WidgetUtils.formatGmtOffset(tz, createdTime));
				}else{
					holder.getTimezoneView().setText(R.string.default_timezone);
				}
            } catch (Exception e) {
                // ignore
            } catch (OutOfMemoryError e) {
                // ignore
            } finally {
                preferences.setProfile(currentProfile);
            }

            return itemView;
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        configureProvider();

        // Starts as cancelled, so leaving the screen reports RESULT_CANCELED unless a result is
        // set later.
        setResult(RESULT_CANCELED);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.other_location_list);

        searchButton = (ImageButton) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        // providerSpinner must be assigned before setupProviderSpinner runs.
        providerSpinner = (Spinner) findViewById(R.id.weather_provider);
        setupProviderSpinner();

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // load the providers here and remove the Default
        List<String> items = ProviderList.loadProviders(this);
        // The Default profile is filtered out here, so it never appears as a row and can never be
        // offered for deletion through the list.
        locations.clear();
        for (String name : items) {
            if (!"Default".equals(name)) {
                locations.add(name);
            }
        }

        adapter = new LocationAdapter(locations);
        listView.setAdapter(adapter);

        forecastAction = new QuickActionItem();
        forecastAction.icon = getResources().getDrawable(R.drawable.quick_forecast);

        refreshAction = new QuickActionItem();
        refreshAction.icon = getResources().getDrawable(R.drawable.quick_refresh);

        timezoneAction = new QuickActionItem();
        timezoneAction.icon = getResources().getDrawable(R.drawable.quick_timezone);

        deleteAction = new QuickActionItem();
        deleteAction.icon = getResources().getDrawable(R.drawable.quick_delete);
    }

    @Override
    protected final void onLocationSelected(LocationResult result) {
        // A location is added only when its name is non-empty and no stored profile has the same
        // location, ignoring case, under the current providers value. For example, if Paris is
        // already stored and the result is paris under the same provider, the error dialog appears
        // and nothing is added. The same name under a different provider is accepted.
        boolean canAdd = false;
        final String location = result.name;
        if (!TextUtils.isEmpty(location)) {
            // Each stored profile is selected in turn to read its location, so the active profile
            // is saved here and restored after the loop, including when the loop breaks early.
            final String currentProfile = preferences.getProfile();
            canAdd = true;
            List<String> items = ProviderList.loadProviders(this);
            for (String profileName : items) {
                // check for duplicate locations
                preferences.setProfile(profileName);
                String iterLoc = preferences.getLocation();
                if (iterLoc != null && iterLoc.equalsIgnoreCase(location)
                        && preferences.getProvider() == providers) {
                    canAdd = false;
                    new AlertDialog.Builder(OtherLocationsBase.this)
                            .setTitle(R.string.error_title)
                            .setMessage(R.string.location_exists_error)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    break;
                }
            }
            // reset the profile
            preferences.setProfile(currentProfile);
        }

        if (canAdd) {
            // The new profile name is a random UUID string followed by the decimal millisecond
            // time. The same time is stored as sort_time.
            final String uuid = UUID.randomUUID().toString();
            final long sortTime = System.currentTimeMillis();
            final String widgetProfile = uuid + String.valueOf(sortTime);
            ProviderList.addProvider(this, widgetProfile);
            preferences.setProfile(widgetProfile);
            // save the sort time
            preferences.setLong("sort_time", sortTime);
            // save the provider
            preferences.setProvider(String.valueOf(providers));
            // New profiles always have geolocation off and keep the searched name, coordinates and
            // query code.
            preferences.setGeolocationEnabled(false);
            // save the location
            preferences.setLocation(location);
            preferences.setCoordinates(result.latitude, result.longitude);
            preferences.setQuery(result.code);

            // Must come after setProfile above, because onLocationAdded reads the selected
            // profile's name to append it to the list.
            onLocationAdded();
        }
    }

    /**
     * Clears the search box and appends the selected profile if it is not already listed. A null
     * or empty profile name adds nothing, but the list is still redrawn.
     */
    public void onLocationAdded() {
        EditText locationText = (EditText) findViewById(R.id.txt_location);
        locationText.setText("");
        String profileName = preferences.getProfile();
        if (profileName != null && profileName.length() > 0) {
            if (!locations.contains(profileName)) {
                locations.add(profileName);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String location = adapter.getLocation(position);
        showQuickActions(location, view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String location = adapter.getLocation(position);
        showQuickActions(location, view);
        // Returning true consumes the long press, so onItemClick does not fire for the same touch.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the activity is started. onStop unregisters this same receiver, so
        // the two calls must stay paired.
        registerReceiver(weatherChangedReceiver, new IntentFilter(
                "com.ixrazo.fancywidgets.WEATHER_CHANGED"));
    }

    @Override
    public void onStop() {
        unregisterReceiver(weatherChangedReceiver);
        super.onStop();
    }
}
