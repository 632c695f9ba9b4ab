/*
 * Plain JUnit tests of MoonPhase: getPhaseIndex at the instants of the four main phases, and
 * collectUpcomingPhases, which fills parallel lists of phase indices and dates.
 */
package com.ixrazo.fancywidgets.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class MoonPhaseTest {

    /**
     * Parses an ISO-8601 instant in UTC, so results do not depend on the machine's time zone.
     */
    private static Date utc(String iso) {
        return Date.from(java.time.Instant.parse(iso));
    }

    @Test
    public void phaseIndexOfKnownDates() {
        // The main phases land on the even indices 0, 2, 4 and 6, with the odd indices between
        // them.
        assertEquals(0, MoonPhase.getPhaseIndex(utc("2024-01-11T11:57:00Z"))); // new moon
        assertEquals(2, MoonPhase.getPhaseIndex(utc("2024-01-18T03:52:00Z"))); // first quarter
        assertEquals(4, MoonPhase.getPhaseIndex(utc("2024-01-25T17:54:00Z"))); // full moon
        assertEquals(6, MoonPhase.getPhaseIndex(utc("2024-02-02T23:18:00Z"))); // last quarter
    }

    @Test
    public void upcomingPhasesFollowInOrder() {
        List<Integer> phases = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        // Starting just after a new moon, the eight entries run 1 to 7 and then 0, so entry 3 is
        // the full moon and entry 7 the next new moon; the full moon's date may be off by up to 3
        // × 3600 × 1000 ms.
        MoonPhase.collectUpcomingPhases(phases, dates, 0, utc("2024-01-11T12:00:00Z"));
        assertEquals(8, phases.size());
        assertEquals(Integer.valueOf(4), phases.get(3));
        // the full moon after 11 Jan 2024 fell on 25 Jan 2024, 17:54 UTC
        assertEquals(utc("2024-01-25T17:54:00Z").getTime(), dates.get(3).getTime(), 3 * 3600 * 1000L);
        assertEquals(Integer.valueOf(0), phases.get(7));
    }
}
