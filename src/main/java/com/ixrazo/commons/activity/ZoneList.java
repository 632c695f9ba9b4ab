package com.ixrazo.commons.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixrazo.commons.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time zone picker. Lists the zones of R.xml.timezones with their current GMT offset and returns
 * the picked zone's id in EXTRA_TIME_ZONE, together with the EXTRA_LOCATION it was started with.
 */
public class ZoneList extends ListActivity {

	public static final String EXTRA_LOCATION = "extra_location";
	public static final String EXTRA_TIME_ZONE = "extra_time_zone";

	private List<String> zoneIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_timezone_title);
		setResult(RESULT_CANCELED);

		List<String> labels = new ArrayList<String>();
		long now = System.currentTimeMillis();
		XmlResourceParser parser = getResources().getXml(R.xml.timezones);
		try {
			// Each <timezone id="Area/City">Display name</timezone> becomes one row.
			while (parser.next() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG && "timezone".equals(parser.getName())) {
					String id = parser.getAttributeValue(null, "id");
					String name = parser.nextText();
					int minutes = TimeZone.getTimeZone(id).getOffset(now) / 60000;
					zoneIds.add(id);
					labels.add(String.format(Locale.US, "%s (GMT%s%02d:%02d)", name, minutes < 0 ? "-" : "+",
							Math.abs(minutes) / 60, Math.abs(minutes) % 60));
				}
			}
		} catch (Exception e) {
			// keep the zones read so far
		} finally {
			parser.close();
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		result.putExtra(EXTRA_LOCATION, getIntent().getStringExtra(EXTRA_LOCATION));
		result.putExtra(EXTRA_TIME_ZONE, zoneIds.get(position));
		setResult(RESULT_OK, result);
		finish();
	}
}
