package com.ixrazo.fancywidgets.sun;

import java.util.Calendar;
import java.util.TimeZone;

//日出、日落时刻计算器：按日期的日序、经纬度和天顶角求出太阳升起或落下的时刻（毫秒）
final class SunTimeCalculator {
    private GeoLocation location;
    private TimeZone timeZone;

    SunTimeCalculator(GeoLocation location, TimeZone timeZone) {
        this.location = location;
        this.timeZone = timeZone;
    }

    /**
     * The sunrise or sunset on the calendar's date, in milliseconds, or 0 when the sun does not
     * rise or set that day at this place.
     */
    final long calculate(Zenith zenith, Calendar calendar, boolean isSunrise) {
        double latitude = location.latitude.doubleValue();
        double lngHour = location.longitude.doubleValue() / 15.0;
        // approximate time of the event, in days of the year
        double t = calendar.get(Calendar.DAY_OF_YEAR) + ((isSunrise ? 6.0 : 18.0) - lngHour) / 24.0;
        // the sun's mean anomaly, true longitude and right ascension (in hours)
        double m = 0.9856 * t - 3.289;
        double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360.0);
        double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360.0);
        ra = (ra + Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0) / 15.0;
        // the sun's declination and local hour angle
        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(zenith.zenith.doubleValue())) - sinDec * sin(latitude)) / (cosDec * Math.cos(Math.toRadians(latitude)));
        if (cosH > 1.0 || cosH < -1.0) {
            return 0;
        }
        double h = Math.toDegrees(Math.acos(cosH));
        if (isSunrise) {
            h = 360.0 - h;
        }
        double localMeanTime = h / 15.0 + ra - 0.06571 * t - 6.622;
        double utcHours = normalize(localMeanTime - lngHour, 24.0);

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        long time = utc.getTimeInMillis() + Math.round(utcHours * 3600000.0);
        // keep the event on the calendar's local date
        double localHours = utcHours + timeZone.getOffset(time) / 3600000.0;
        if (localHours < 0) {
            time += 86400000L;
        } else if (localHours >= 24.0) {
            time -= 86400000L;
        }
        return time;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double max) {
        double v = value % max;
        return v < 0 ? v + max : v;
    }
}
