/*
 * Shared base for the screens that look up a place. It creates the WeatherCache in onCreate, runs
 * one of three provider search tasks for a query, and declares the result callbacks those tasks
 * drive. The default list callbacks offer matches in a pick dialog, and subclasses replace the
 * callbacks to store results. Progress is shown as managed dialog id 1, built in onCreateDialog
 * and closed by dismissProgressDialog or onCancel.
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
import android.os.Bundle;
import android.widget.Toast;

import com.ixrazo.commons.util.AppSetup;
import com.ixrazo.fancywidgets.R;
import com.ixrazo.fancywidgets.data.Settings;
import com.ixrazo.fancywidgets.data.WeatherCache;
import com.ixrazo.fancywidgets.weather.City;
import com.ixrazo.fancywidgets.weather.CityList;
import com.ixrazo.fancywidgets.weather.SimpleLocation;
import com.ixrazo.fancywidgets.weather.SimpleLocationList;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the activities that search for a location.
 * 
 */
public class BaseLocationActivity extends Activity implements DialogInterface.OnCancelListener
{
	protected String location;

	protected String locationName;

	/**
	 * Picks the task in searchLocation: 0 and 1 choose the first and second, and every other value
	 * chooses the third.
	 */
	protected int weatherProvider;

	/**
	 * Null until onCreate runs, so the static helpers and callbacks need onCreate to have
	 * completed.
	 */
	protected WeatherCache settings = null;

	/**
	 * Read by subclasses in their onCreate; when false they hide the provider spinner and use
	 * provider 0.
	 */
	protected boolean showProviderSpinner = true;

	static void dismissProgressDialog(BaseLocationActivity activity)
	{
		// dismissDialog throws IllegalArgumentException when dialog 1 was never shown through
		// showDialog, so that case is ignored.
		try
		{
			activity.dismissDialog(1);
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	// stores the coordinates of the first geocoder match, or NaN when none is found
	static void geocodeLocation(BaseLocationActivity activity, String query)
	{
		if (query != null && query.length() != 0)
		{
			boolean found = false;
			// Only the first match is requested, and its coordinates are narrowed to float. A
			// geocoder failure, such as an unavailable backend, falls through to the NaN write
			// below.
			try
			{
				List<Address> addresses = new Geocoder(activity).getFromLocationName(query, 1);
				if (addresses.size() > 0)
				{
					Address address = addresses.get(0);
					if (address != null && address.hasLatitude() && address.hasLongitude())
					{
						activity.settings.setCoordinates((float) address.getLatitude(), (float) address.getLongitude());
						found = true;
					}
				}
			}
			catch (Exception e)
			{
			}

			if (!found)
			{
				activity.settings.setCoordinates(Float.NaN, Float.NaN);
			}
		}
		else
		{
			activity.settings.setCoordinates(Float.NaN, Float.NaN);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The language is applied before subclasses call setContentView after this super call, so
		// their layouts and strings use the chosen locale.
		AppSetup.applyLanguage(this, new Settings(this).getLanguage());

		settings = new WeatherCache(this);
	}

	// override in UI
	protected void onSimpleLocationResult(SimpleLocation result, String category)
	{
		/* empty */
	}

	// override in UI
	protected void onLocationResult(City result, String category)
	{
		/* empty */
	}

	// override in UI
	protected void onCityListResult(boolean success, final CityList result, String category)
	{
		if (success)
		{
			// values is filled in the same order as items, so the index picked in the dialog is
			// also the index into the items handed to CityPickListener.
			ArrayList<City> items = result.getItems();
			String[] values = new String[items.size()];
			for (int i = 0; i < items.size(); i++)
			{
				values[i] = items.get(i).getName();
			}

			new AlertDialog.Builder(this).setTitle(R.string.select_location_title).setItems(values, new CityPickListener(this, items, category))
					.show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.invalid_location_msg, category), Toast.LENGTH_SHORT).show();
		}
	}

	// override in UI
	protected void onLocationListResult(boolean success, final SimpleLocationList result, String category)
	{
		if (success)
		{
			// Same index-aligned pick dialog as onCityListResult, for SimpleLocation results.
			ArrayList<SimpleLocation> items = result.getItems();
			String[] values = new String[items.size()];
			for (int i = 0; i < items.size(); i++)
			{
				values[i] = items.get(i).getName();
			}

			new AlertDialog.Builder(this).setTitle(R.string.select_location_title).setItems(values, new SimpleLocationPickListener(this, items, category))
					.show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.invalid_location_msg, category), Toast.LENGTH_SHORT).show();
		}
	}

	// override in UI
	protected void onGeocodeResult(boolean success, String result, String category)
	{
		// Only failure is handled here; subclasses call this first and then store a successful
		// result themselves.
		if (!success)
		{
			Toast.makeText(this, getString(R.string.invalid_location_msg, category), Toast.LENGTH_SHORT).show();
		}
	}

	protected final void searchLocation(String query)
	{
		// Any exception while creating or starting the task shows a generic error toast instead of
		// propagating.
		try
		{
			if (weatherProvider == 0)
			{
				new FirstProviderSearchTask(this).execute(query);
			}
			else if (weatherProvider == 1)
			{
				new SecondProviderSearchTask(this).execute(query);
			}
			else
			{
				new ThirdProviderSearchTask(this).execute(query);
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Only id 1 builds a dialog, an indeterminate spinner whose cancel is routed to onCancel;
		// any other id returns null.
		switch (id)
		{
			case 1:
				ProgressDialog subdialog = new ProgressDialog(this);
				subdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				subdialog.setTitle(R.string.please_wait);
				subdialog.setMessage(this.getString(R.string.searching));
				subdialog.setIndeterminate(true);
				subdialog.setOnCancelListener(this);

				dialog = subdialog;
		}
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		try
		{
			// Same guarded dismiss as dismissProgressDialog, used when the user cancels the
			// progress dialog.
			dismissDialog(1);
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
