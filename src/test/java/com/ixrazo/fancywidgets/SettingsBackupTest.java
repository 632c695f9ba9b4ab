/*
 * Round-trips settings through ConfiguredWidgetProvider under Robolectric. Export writes the
 * places registered in ProviderList to an XML backup on external storage. Import reads preference
 * elements back into WidgetPreferences and clamps them. Results are checked only through the
 * written file and freshly built preference objects.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ixrazo.fancywidgets.core.R;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.SettingsBackup;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers the profile in ProviderList before writing its WeatherPreferences, so that export
     * can find it. Provider "2", location and query are all set here; coordinates are left to the
     * caller.
     */
    private WeatherPreferences place(String profile, String name) {
        ProviderList.addProvider(context, profile);
        WeatherPreferences wp = new WeatherPreferences(context, profile);
        wp.setProvider("2");
        wp.setLocation(name);
        wp.setQuery(name);
        return wp;
    }

    @Test
    public void backupWritesEachPlaceWithItsOwnCoordinates() throws Exception {
        place("backup-a", "Alpha").setCoordinates(10.5f, 20.5f);
        place("backup-b", "Beta");

        // Widget id 7 only builds the provider. The assertions below look at the places, not at
        // this widget.
        new ConfiguredWidgetProvider(context, 7).exportSettings();
        // The backup path is the external storage root plus SettingsBackup's folder and file name,
        // joined as they are given.
        File file = new File(Environment.getExternalStorageDirectory(), SettingsBackup.storageDir + SettingsBackup.backupFileName);
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(xml.contains("name=\"Alpha\" provider=\"2\" query=\"Alpha\" latitude=\"10.5\" longitude=\"20.5\""));
        // a place without coordinates is written without them, not with the place before it's
        assertTrue(xml.contains("name=\"Beta\" provider=\"2\" query=\"Beta\" latitude=\"\" longitude=\"\""));
    }

    @Test
    public void importClampsToTheListsAndWithoutBackupResetsToDefaults() throws Exception {
        String xml = "<preferences><preference name=\"date_format\" value=\"99\"/>"
                + "<preference name=\"widget_alpha\" value=\"-5\"/></preferences>";
        new ConfiguredWidgetProvider(context, 7).importSettings(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
        WidgetPreferences read = new WidgetPreferences(context);
        // A date format of 99 lies past the entries list, so it becomes the last index. For
        // example, with 20 entries it would read back as 19.
        assertEquals(context.getResources().getStringArray(R.array.date_format_entries).length - 1, read.getDateFormat());
        // An alpha of -5 is raised to the lower bound, 0.
        assertEquals(0, read.getWidgetAlpha());

        // A null stream means there is no backup, and the settings reset to their defaults: date
        // format 15, alpha 100 and 12-hour time.
        new ConfiguredWidgetProvider(context, 7).importSettings(null);
        read = new WidgetPreferences(context);
        assertEquals(15, read.getDateFormat());
        assertEquals(100, read.getWidgetAlpha());
        assertFalse(read.is24HourFormat());
    }
}
