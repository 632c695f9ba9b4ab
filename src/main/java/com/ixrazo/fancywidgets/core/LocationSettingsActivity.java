/*
 * Screen for managing saved locations. It lists every stored location except "Default" and opens a
 * quick-action popup when a row is tapped or long-pressed. It also lets the user search for a
 * place through the inherited searchLocation. Search results are written through settings2 to
 * whichever location the popup last selected, and the name is echoed in the text box. Results from
 * the add screen (request 1, extra "added_category") and the zone picker (request 2) update the
 * list and a location's time zone. The empty hook methods are left for subclasses, and pendingSave
 * defers onSaveRequested to onPause.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrazo.commons.activity.ZoneList;
import com.ixrazo.commons.view.ActionItem;
import com.ixrazo.commons.view.QuickAction;
import com.ixrazo.fancywidgets.R;
import com.ixrazo.fancywidgets.data.LocationResolver;
import com.ixrazo.fancywidgets.data.WeatherCache;
import com.ixrazo.fancywidgets.weather.City;
import com.ixrazo.fancywidgets.weather.SimpleLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * UI for adding/removing/modifying locations.
 * 
 */
public class LocationSettingsActivity extends BaseLocationActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

	/**
	 * Separate from the inherited settings. Its category is moved by showQuickActions, and it is
	 * the target of every search-result write in this class.
	 */
	WeatherCache settings2 = null;

	private ListView listView = null;

	LayoutInflater inflater;

	Spinner providerSpinner = null;

	private EditText locationInput = null;

	private ImageButton searchButton = null;

	private CheckBox geolocationCheck = null;

	private CheckBox gpsCheck = null;

	private ImageButton addButton = null;

	/**
	 * Set through markPendingSave and cleared in onResume and after the save in onPause.
	 */
	boolean pendingSave = false;

	/**
	 * Location ids backing the adapter. onCreate fills it without "Default", and onActivityResult
	 * appends ids without creating duplicates.
	 */
	List locations = new ArrayList();

	LocationManager locationManager = null;

	LocationListAdapter adapter;

	/**
	 * The four action items are built once in onCreate and reused; each popup gives them new
	 * listeners bound to the chosen location.
	 */
	private ActionItem quickForecast;

	private ActionItem quickRefresh;

	private ActionItem quickTimezone;

	private ActionItem quickDelete;

	private void showQuickActions(final String location, View anchor)
	{
		final QuickAction qa = new QuickAction(anchor);

		// Pointing settings2 at the chosen location here means a later search stores its result on
		// that entry.
		settings2.setCategory(location);

		quickForecast.setClickListener(new ForecastActionListener(this, location, qa));
		qa.addActionItem(quickForecast);

		quickRefresh.setClickListener(new RefreshActionListener(this, location, qa));
		qa.addActionItem(quickRefresh);

		quickTimezone.setClickListener(new TimeZoneActionListener(this, location, qa));
		qa.addActionItem(quickTimezone);

		quickDelete.setClickListener(new DeleteActionListener(this, location, qa));
		qa.addActionItem(quickDelete);

		qa.createActionList();
		qa.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// add
		menu.add(0, 0, 1, R.string.add_location_title).setIcon(android.R.drawable.ic_menu_add);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			case 0:
				onAddLocationRequested();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, final View view, int position, long id)
	{
		String item = adapter.getItem(position);
		final String loc = item;

		showQuickActions(loc, view);
		// Returning true consumes the long press, so the normal item click does not fire as well.
		return true;
	}

	static String formatGmtOffset(String timezone, long ts)
	{
		try
		{
			TimeZone tz = TimeZone.getTimeZone(timezone);
			int offset = tz.getOffset(ts);
			// Hours and minutes come from the absolute offset, and the sign is added separately.
			// For example, -19,800,000 ms gives 5 hours and 330 % 60 = 30 minutes, so "GMT-5:30";
			// 3,600,000 ms gives "GMT+1:00".
			int p = Math.abs(offset);
			StringBuilder name = new StringBuilder();
			name.append("GMT");

			if (offset < 0)
			{
				name.append('-');
			}
			else
			{
				name.append('+');
			}

			name.append(p / (1000 * 60 * 60));
			name.append(':');

			int min = p / (1000 * 60);
			min = min % 60;

			// Minutes are zero-padded to two digits, so 5 becomes "05".
			if (min < 10)
			{
				name.append('0');
			}

			name.append(min);

			return name.toString();

		}
		catch (Exception e)
		{
			// Any failure falls back to the raw zone ID.
			return timezone;
		}
	}

	final void initLocationManager()
	{
		if (locationManager == null)
		{
			try
			{
				// Looked up once and cached. It stays null on failure, and onResume then skips the
				// provider checks.
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			catch (Exception ex)
			{
				locationManager = null;
				Log.w("LocationSettingsActivity", "Could not initialize location manager.");
			}
		}
	}

	final void confirmDelete(final String category)
	{
		// The "Default" location is never offered for deletion, and no dialog appears for it.
		if (!"Default".equals(category))
		{
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_title).setMessage(R.string.delete_location_msg)
					.setPositiveButton(R.string.btn_yes, new DeleteConfirmListener(this, category)).setNegativeButton(
							R.string.btn_no, new DeleteCancelListener(this)).show();
		}
	}

	final void showNetworkDisabledDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.geolocation_title);
		builder.setMessage(R.string.network_disabled_msg);
		builder.setPositiveButton(R.string.btn_yes, new NetworkSettingsListener(this));
		builder.setNegativeButton(R.string.btn_no, new NetworkDismissListener(this));
		builder.show();
	}

	static void markPendingSave(LocationSettingsActivity activity)
	{
		activity.pendingSave = true;
	}

	final void showGpsDisabledDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.geolocation_title);
		builder.setMessage(R.string.gps_disabled_msg);
		builder.setPositiveButton(R.string.btn_yes, new GpsSettingsListener(this));
		builder.setNegativeButton(R.string.btn_no, new GpsDismissListener(this));
		builder.show();
	}

	static void openLocationSettings(LocationSettingsActivity activity)
	{
		// This action opens the system location-source settings, and NEW_TASK starts it in its own
		// task. If no activity can handle it, an error toast is shown.
		Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			activity.startActivity(intent);
		}
		catch (Exception ex)
		{
			Toast.makeText(activity, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
		}
	}

	protected void onAddLocationRequested()
	{
		/* empty */
	}

	@Override
	protected final void onSimpleLocationResult(SimpleLocation result, String category)
	{
		super.onSimpleLocationResult(result, category);

		settings2.setLocationName(result.getName());
		settings2.setLocationCode(result.code);
		locationInput.setText(result.getName());
		Toast.makeText(this, R.string.set_location_success_msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected final void onLocationResult(City result, String category)
	{
		super.onLocationResult(result, category);

		settings2.setLocationName(result.getName());

		String lat = result.getZip();
		String lon = result.getCityCode();

		// Same code choice as on the add screen. A non-empty zip gives "Z:" plus the zip;
		// otherwise a non-empty city code gives "C:" plus that code; otherwise the code is null.
		if (lat != null && lat.length() > 0)
		{
			settings2.setLocationCode("Z:" + lat);
		}
		else if (lon != null && lon.length() > 0)
		{
			settings2.setLocationCode("C:" + lon);
		}
		else
		{
			settings2.setLocationCode(null);
		}

		locationInput.setText(result.getName());
		Toast.makeText(this, R.string.set_location_success_msg, Toast.LENGTH_SHORT).show();
	}

	protected void onLocationSelected(String category)
	{
		/* empty */
	}

	@Override
	protected final void onGeocodeResult(boolean success, String result, String category)
	{
		super.onGeocodeResult(success, result, category);

		if (success)
		{
			// category holds the value stored as the location code and result holds the display
			// name; failures were already reported by the base class.
			settings2.setLocationCode(category);
			settings2.setLocationName(result);
			locationInput.setText(result);
			Toast.makeText(this, R.string.set_location_success_msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The argument follows the geolocation check box. true disables and unfocuses the text box and
	 * search button and enables the GPS box; false does the reverse.
	 */
	private void setInputEnabled(boolean enabled)
	{
		locationInput.setCursorVisible(!enabled);
		locationInput.setFocusable(!enabled);
		locationInput.setFocusableInTouchMode(!enabled);
		locationInput.setEnabled(!enabled);
		searchButton.setEnabled(!enabled);
		gpsCheck.setEnabled(enabled);
	}

	static void updateInputState(LocationSettingsActivity activity, boolean enabled)
	{
		activity.setInputEnabled(enabled);
	}

	protected void onSaveRequested()
	{
	}

	protected void onLocationDeleted(String category)
	{
		/* empty */
	}

	protected void onTimeZoneChanged()
	{
		/* empty */
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (1 == requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					String category = data.getStringExtra("added_category");

					// Only a non-empty id that is not already listed is added. The adapter is
					// refreshed on any OK result, even without data.
					if (category != null && category.length() > 0 && !locations.contains(category))
					{
						locations.add(category);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
		else if (2 == requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					String category = data.getStringExtra(ZoneList.EXTRA_ID);
					// The zone is written through a WeatherCache opened on the returned id rather
					// than through settings2.
					WeatherCache settings = new WeatherCache(this, category);
					String tz = data.getStringExtra(ZoneList.EXTRA_RESULTS);
					settings.putString("time_zone", tz);
					adapter.notifyDataSetChanged();
					onTimeZoneChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		if (searchButton == view)
		{
			String location = locationInput.getText().toString();
			// Whitespace-only text is rejected like empty text.
			if (location == null || location.trim().length() == 0)
			{
				Toast.makeText(this, R.string.empty_location_msg, Toast.LENGTH_SHORT).show();
			}
			else
			{
				searchLocation(location);
			}
		}
		else if (addButton == view)
		{
			onAddLocationRequested();
		}
		else if (view.getTag() != null)
		{
			// Other tagged views carry a list position in the tag, and that row's location goes to
			// confirmDelete. Any exception, such as a tag that is not a number, is ignored.
			try
			{
				int pos = Integer.parseInt(String.valueOf(view.getTag()));
				confirmDelete(adapter.getItem(pos));
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_config);

		settings2 = new WeatherCache(this);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		providerSpinner = (Spinner) findViewById(R.id.weather_provider);
		locationInput = (EditText) findViewById(R.id.txt_location);
		searchButton = (ImageButton) findViewById(R.id.btn_search);
		geolocationCheck = (CheckBox) findViewById(R.id.geolocation);
		gpsCheck = (CheckBox) findViewById(R.id.use_gps);
		listView = (ListView) findViewById(R.id.list_view);
		addButton = (ImageButton) findViewById(R.id.add_button);

		locationInput.setText(settings2.getLocationName());

		// With the spinner hidden, provider 0 is used. Otherwise the stored provider is restored,
		// and any value other than 1 or 2 selects the first entry.
		if (!showProviderSpinner)
		{
			providerSpinner.setVisibility(View.GONE);
			weatherProvider = 0;
		}
		else
		{
			weatherProvider = settings2.getInt("weather_provider", 0);
			if (weatherProvider == 1)
			{
				providerSpinner.setSelection(1, true);
			}
			else if (weatherProvider == 2)
			{
				providerSpinner.setSelection(2, true);
			}
			else
			{
				providerSpinner.setSelection(0, true);
			}

			providerSpinner.setOnItemSelectedListener(new SettingsProviderSelectionListener(this));
		}

		searchButton.setOnClickListener(this);
		addButton.setOnClickListener(this);

		// The geolocation box is checked when nothing is stored. The input state is set from it
		// before the change listeners are attached.
		geolocationCheck.setChecked(settings2.getBoolean("geolocation", true));
		gpsCheck.setChecked(settings2.isGpsEnabled());
		setInputEnabled(geolocationCheck.isChecked());

		geolocationCheck.setOnCheckedChangeListener(new GeolocationCheckListener(this));
		gpsCheck.setOnCheckedChangeListener(new GpsCheckListener(this));

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		List list = LocationResolver.getLocations(this);
		locations.clear();

		// "Default" is left out of the list, matching confirmDelete, which never deletes it.
		for (final Object aList : list)
		{
			String category = (String) aList;
			if (!"Default".equals(category))
			{
				locations.add(category);
			}
		}

		adapter = new LocationListAdapter(this, locations);

		listView.setAdapter(adapter);

		quickForecast = new ActionItem();
		quickForecast.setIcon(getResources().getDrawable(R.drawable.quick_forecast));

		quickRefresh = new ActionItem();
		quickRefresh.setIcon(getResources().getDrawable(R.drawable.quick_refresh));

		quickTimezone = new ActionItem();
		quickTimezone.setIcon(getResources().getDrawable(R.drawable.quick_timezone));

		quickDelete = new ActionItem();
		quickDelete.setIcon(getResources().getDrawable(R.drawable.quick_delete));
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		String item = adapter.getItem(position);
		final String loc = item;

		showQuickActions(loc, view);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The save hook runs once for the pending change, and the flag is cleared afterwards.
		if (pendingSave)
		{
			onSaveRequested();
			pendingSave = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		pendingSave = false;

		initLocationManager();

		if (locationManager != null)
		{
			// When geolocation is on and the network provider is off, only the network dialog is
			// shown and the return skips the GPS check. At most one dialog therefore appears per
			// resume, and exceptions from the checks are ignored.
			if (geolocationCheck.isChecked())
			{
				try
				{
					if (!LocationHelper.isProviderEnabled(this, LocationManager.NETWORK_PROVIDER))
					{
						showNetworkDisabledDialog();
						return;
					}
				}
				catch (Exception ex)
				{
				}
			}

			if (gpsCheck.isChecked())
			{
				try
				{
					if (!LocationHelper.isProviderEnabled(this, LocationManager.GPS_PROVIDER))
					{
						showGpsDisabledDialog();
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	private final BroadcastReceiver weatherChangedReceiver = new WeatherChangedReceiver(this);

	@Override
	public void onStart()
	{
		super.onStart();
		// Registered in onStart and unregistered in onStop, so weather-change broadcasts are
		// handled only while the screen is visible.
		registerReceiver(weatherChangedReceiver, new IntentFilter("com.ixrazo.fancywidgets.WEATHER_CHANGED"));
	}

	@Override
	public void onStop()
	{
		unregisterReceiver(weatherChangedReceiver);
		super.onStop();
	}
}
