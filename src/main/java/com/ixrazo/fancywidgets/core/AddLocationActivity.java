/*
 * Lets the user search for a place with one of the weather providers and store it as a new saved
 * location. A tap on the search button hands the query to the inherited searchLocation, whose
 * results come back through the on...Result callbacks. List results fill the on-screen list. A
 * single result (a City, a SimpleLocation or a geocoded name) goes through isLocationExists, then
 * saveNewLocation, then the name and code writes, then finishWithResult. The shared settings
 * object is repointed at whichever location is being checked or written, so these steps must run
 * in that order. The caller gets RESULT_OK with the new id under "added_category", otherwise
 * RESULT_CANCELED.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrazo.fancywidgets.R;
import com.ixrazo.fancywidgets.data.LocationResolver;
import com.ixrazo.fancywidgets.weather.City;
import com.ixrazo.fancywidgets.weather.CityList;
import com.ixrazo.fancywidgets.weather.SimpleLocation;
import com.ixrazo.fancywidgets.weather.SimpleLocationList;

import java.util.List;
import java.util.UUID;

/**
 * UI for adding a location
 * 
 */
public class AddLocationActivity extends BaseLocationActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first so that leaving with the back key, or by any path that never reaches
		// finishWithResult, reports cancellation to the caller.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.add_location);

		ImageButton searchButton = (ImageButton) findViewById(R.id.btn_search);

		searchButton.setOnClickListener(this);

		Spinner providerList = (Spinner) findViewById(R.id.weather_provider);

		// With the spinner hidden, provider 0 is forced. Otherwise the stored choice is restored,
		// and a stored value other than 0, 1 or 2 shows the first entry.
		if (!showProviderSpinner)
		{
			providerList.setVisibility(View.GONE);
			weatherProvider = 0;
		}
		else
		{
			weatherProvider = settings.getInt("weather_provider", 0);
			switch (weatherProvider)
			{
				case 0:
					providerList.setSelection(0, true);
					break;
				case 1:
					providerList.setSelection(1, true);
					break;
				case 2:
					providerList.setSelection(2, true);
					break;
				default:
					providerList.setSelection(0, true);
			}

			providerList.setOnItemSelectedListener(new ProviderSelectionListener(this));
		}
	}

	/**
	 * Returns true when no saved location of the current provider has this name, otherwise shows an error.
	 */
	private boolean isLocationExists(String location)
	{
		boolean exists = false;

		// Lower-casing both sides makes the match case-insensitive, so "Paris" and "paris"
		// collide.
		location = location.toLowerCase();

		// Each candidate is read by switching the shared settings category. The current category
		// is remembered here and put back when no duplicate is found.
		String savedLocation = settings.getCategory();

		List<String> locations = LocationResolver.getLocations(this);

		for (String id : locations)
		{
			settings.setCategory(id);
			String loc = settings.getLocationName();
			if (loc != null && loc.toLowerCase().equals(location))
			{
				int provider = settings.getInt("weather_provider", 0);
				// A name counts as a duplicate only under the same provider; the same city saved
				// for a different provider is allowed.
				if (provider == weatherProvider)
				{
					exists = true;
					break;
				}
			}
		}

		if (exists)
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

			dlgAlert.setTitle(R.string.error_title);
			dlgAlert.setMessage(R.string.location_exists_error);
			dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
			dlgAlert.setNeutralButton(R.string.btn_ok, new ErrorDialogListener(this));
			dlgAlert.show();
		}
		else
		{
			settings.setCategory(savedLocation);
		}
		return !exists;
	}

	private void saveNewLocation()
	{
		// The id is a random UUID with the current millisecond time appended. It is registered
		// with LocationResolver before settings is pointed at it, so the name and code writes
		// callers make afterwards land on the new entry. sort_time keeps the creation time, and
		// geolocation is stored as false for the entry.
		UUID uuid = UUID.randomUUID();
		long timestamp = System.currentTimeMillis();
		String id = uuid.toString() + String.valueOf(timestamp);
		LocationResolver.addLocation(this, id);
		settings.setCategory(id);
		settings.putLong("sort_time", timestamp);
		settings.putString("weather_provider", String.valueOf(weatherProvider));
		settings.putBoolean("geolocation", false);
	}

	protected void finishWithResult()
	{
		// The category read here is the one saveNewLocation just selected; the settings screen
		// reads it from "added_category" and adds it to its list.
		Intent result = new Intent();
		result.putExtra("added_category", settings.getCategory());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected final void onSimpleLocationResult(SimpleLocation result, String category)
	{
		super.onSimpleLocationResult(result, category);

		String location = result.getName();

		// Nothing is saved on a duplicate: the error dialog stays showing and the activity remains
		// open.
		if (isLocationExists(location))
		{
			saveNewLocation();
			settings.setLocationName(location);
			settings.setLocationCode(result.code);
			finishWithResult();
		}
	}

	@Override
	protected final void onLocationResult(City result, String category)
	{
		super.onLocationResult(result, category);

		String location = result.getName();

		if (isLocationExists(location))
		{
			saveNewLocation();
			settings.setLocationName(location);

			String lat = result.getZip();
			String lon = result.getCityCode();

			// The stored code prefers the zip: zip "12345" gives "Z:12345". With an empty zip, a
			// city code "ABC" gives "C:ABC". With neither, the code is cleared.
			if (lat != null && lat.length() > 0)
			{
				settings.setLocationCode("Z:" + lat);
			}
			else if (lon != null && lon.length() > 0)
			{
				settings.setLocationCode("C:" + lon);
			}
			else
			{
				settings.setLocationCode(null);
			}

			finishWithResult();
		}
	}

	@Override
	protected final void onCityListResult(boolean success, final CityList result, String category)
	{
		// Unlike the base class, which offers matches in a dialog, this fills the on-screen list
		// and hands row taps to CityClickListener. A failure empties the list and names the query
		// category in a toast.
		ListView cityList = (ListView) findViewById(R.id.citylist);

		if (success)
		{
			final CityAdapter adapter = new CityAdapter(this, this, result.getItems());
			cityList.setAdapter(adapter);
			cityList.setOnItemClickListener(new CityClickListener(this, adapter));
		}
		else
		{
			cityList.setAdapter(null);
			Toast.makeText(this, getString(R.string.invalid_location_msg, category), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected final void onLocationListResult(boolean success, final SimpleLocationList result, String category)
	{
		ListView cityList = (ListView) findViewById(R.id.citylist);

		if (success)
		{
			// Same inline display as onCityListResult, for providers that return SimpleLocation
			// entries.
			final SimpleLocationAdapter adapter = new SimpleLocationAdapter(this, this, result.getItems());
			cityList.setAdapter(adapter);
			cityList.setOnItemClickListener(new SimpleLocationClickListener(this, adapter));
		}
		else
		{
			cityList.setAdapter(null);
			Toast.makeText(this, getString(R.string.invalid_location_msg, category), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected final void onGeocodeResult(boolean success, String result, String category)
	{
		super.onGeocodeResult(success, result, category);

		// Here category carries the value stored as the location code and result carries the
		// display name. A failure was already reported by the base class.
		if (success)
		{
			if (isLocationExists(result))
			{
				saveNewLocation();
				settings.setLocationCode(category);
				settings.setLocationName(result);
				finishWithResult();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		EditText locationBox = (EditText) findViewById(R.id.txt_location);
		String query = locationBox.getText().toString();
		// Whitespace-only input is rejected the same as empty input, so no search task is started.
		if (query == null || query.trim().length() == 0)
		{
			Toast.makeText(this, R.string.empty_location_msg, Toast.LENGTH_SHORT).show();
		}
		else
		{
			searchLocation(query);
		}
	}
}
