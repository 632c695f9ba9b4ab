/*
 * Checks SunTimes, built from a GeoLocation and a time zone, against set midsummer clock times
 * within three minutes. It also checks that a site near 69.6° N in polar day reports 0 for sunset.
 */
package com.ixrazo.fancywidgets.sun;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class SunTimesTest {
    private static long at(TimeZone tz, int hour, int minute) {
        Calendar c = Calendar.getInstance(tz);
        // clear() drops the seconds and milliseconds getInstance filled from the current time.
        c.clear();
        c.set(2024, Calendar.JUNE, 21, hour, minute);
        return c.getTimeInMillis();
    }

    private static void assertNear(long expected, long actual) {
        // The tolerance is 180,000 ms, three minutes.
        assertEquals(expected, actual, 3 * 60 * 1000);
    }

    @Test
    public void sunriseAndSunsetOnTheLocalDate() {
        // London, midsummer: 04:43 and 21:21 summer time
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        SunTimes st = new SunTimes(new GeoLocation(51.5074, -0.1278), london);
        Calendar day = Calendar.getInstance(london);
        // Local noon fixes the calendar day, far from either midnight.
        day.setTimeInMillis(at(london, 12, 0));
        assertNear(at(london, 4, 43), st.getSunrise(day));
        assertNear(at(london, 21, 21), st.getSunset(day));

        // Tokyo: sunrise 04:25 falls on the day before in UTC
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        st = new SunTimes(new GeoLocation(35.6895, 139.6917), tokyo);
        day = Calendar.getInstance(tokyo);
        day.setTimeInMillis(at(tokyo, 12, 0));
        // 04:25 in Tokyo is 19:25 UTC on the previous day, so the result must follow the local
        // date.
        assertNear(at(tokyo, 4, 25), st.getSunrise(day));
        assertNear(at(tokyo, 19, 0), st.getSunset(day));
    }

    @Test
    public void noSunsetInPolarDay() {
        TimeZone oslo = TimeZone.getTimeZone("Europe/Oslo");
        Calendar day = Calendar.getInstance(oslo);
        day.setTimeInMillis(at(oslo, 12, 0));
        // 0 stands for no sunset on that day.
        assertEquals(0, new SunTimes(new GeoLocation(69.6492, 18.9553), oslo).getSunset(day));
    }
}
