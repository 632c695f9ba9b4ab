package com.ixrazo.fancywidgets.sun;

import java.util.Calendar;
import java.util.TimeZone;

//SunTime类，用于计算日出、日落时刻（Utility class for the computation of sunset and sunrise times for any given location and date.）
public final class SunTimes {
    private SunTimeCalculator calculator;

    public SunTimes(GeoLocation geoLocation, TimeZone timeZone) {
        this.calculator = new SunTimeCalculator(geoLocation, timeZone);//创建日出、日落时刻计算器
    }

    public final long getSunrise(Calendar calendar)
    {
        return this.calculator.calculate(Zenith.OFFICIAL, calendar, true);
    }

    public final long getSunset(Calendar calendar)
    {
        return this.calculator.calculate(Zenith.OFFICIAL, calendar, false);
    }
}
