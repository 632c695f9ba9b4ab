/*
 * Computes the Moon's phase for an instant from a fixed set of solar and lunar constants, sorts it
 * into one of eight named phases, and finds when the coming phases occur. getMoonPhaseAngle is the
 * single calculation: getPhaseIndex classifies its result, and refinePhaseTime calls it repeatedly
 * to home in on the moment a target angle is reached. collectUpcomingPhases steps forward day by
 * day and refines each step with refinePhaseTime, then appends the results to two caller-supplied
 * lists that stay in step. No state is kept between calls; only constants are shared.
 */
package com.ixrazo.fancywidgets.core;

import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * Compute phase of the Moon.
 */
public final class MoonPhase {

    /**
     * Phase indices 0 to 7 run in cycle order from new moon through full and back to new. They
     * index PHASE_NAME_IDS, and each index times 45 degrees gives the target angle used by
     * collectUpcomingPhases.
     */
    private static final int PHASE_NEW = 0;
    private static final int PHASE_WAXINGCRESCENT = 1;
    private static final int PHASE_FIRSTQUARTER = 2;
    private static final int PHASE_WAXINGGIBBOUS = 3;
    private static final int PHASE_FULL = 4;
    private static final int PHASE_WANINGGIBBOUS = 5;
    private static final int PHASE_LASTQUARTER = 6;
    private static final int PHASE_WANINGCRESCENT = 7;

    /**
     * The order matches the phase index constants, so getPhaseName can look a name up by index; an
     * index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] PHASE_NAME_IDS = new int[] { R.string.moon_phase_new, R.string.moon_phase_waxingcrescent,
            R.string.moon_phase_firstquarter, R.string.moon_phase_waxinggibbous, R.string.moon_phase_full,
            R.string.moon_phase_waninggibbous, R.string.moon_phase_lastquarter, R.string.moon_phase_waningcrescent, };

    /**
     * Elapsed times in getMoonPhaseAngle are measured from this instant. The longitude and offset
     * constants below are in radians, and MOON_PRECESSION_RATE is in radians per millisecond,
     * since it is multiplied by elapsed milliseconds.
     */
    private static final long EPOCH_MILLIS = 631065600000L;

    private static final long YEAR_LENGTH_MILLIS = 31556925302L;

    private static double MEAN_LONGITUDE_AT_EPOCH = 4.876507578;

    private static double PERIGEE_LONGITUDE = 4.935239985;

    private static double EARTH_ECCENTRICITY = 0.01671332;

    private static final long MOON_PERIOD_MILLIS = 2360584684L;

    private static double MOON_MEAN_LONGITUDE_OFFSET = 5.556284437;

    private static double MOON_NODE_OFFSET = 0.634259806;

    private static double MOON_PERIGEE_OFFSET = 5.559050068;

    private static double MOON_PRECESSION_RATE = 2.250426e-11;

    private static double SUN_PRECESSION_RATE = 1.069699e-11;

    /**
     * Periodic terms that describe the influence of the Sun on the Moon.
     */
    private static double EVECTION_COEFFICIENT = 0.0222337;

    private static double ANNUAL_EQUATION_COEFFICIENT = 0.0032428;

    private static double VARIATION_COEFFICIENT = 0.0064577;

    private static double INCLINATION_COEFFICIENT = 0.1097568;

    private static double SECOND_HARMONIC_COEFFICIENT = 0.003735;

    private static double EVECTION_TERM_COEFFICIENT = 0.0114895;

    /**
     * Returns the computed Moon longitude minus the Sun longitude, wrapped into [0, 2π): 0 means
     * new and π means full, as getPhaseIndex reads it. The Sun is worked out first because the
     * Moon's corrections depend on the Sun's true longitude and mean anomaly.
     */
    private static double getMoonPhaseAngle(long millis) {
        long elapsedMillis = millis - EPOCH_MILLIS;
        // Only the position within the cycle matters, so the remainder keeps the angle small.
        // Before the epoch the remainder is negative, which still yields the same sines and
        // cosines.
        long timeFraction = elapsedMillis % YEAR_LENGTH_MILLIS;
        double sunMeanLongitude = MEAN_LONGITUDE_AT_EPOCH + (2 * Math.PI) * timeFraction / YEAR_LENGTH_MILLIS;
        double sunMeanAnomaly = sunMeanLongitude - PERIGEE_LONGITUDE;
        // Converts between eccentric and true anomaly through tan(true/2) = ratio *
        // tan(eccentric/2).
        double eccentricityRatio = Math.sqrt((1 + EARTH_ECCENTRICITY) / (1 - EARTH_ECCENTRICITY));
        double eccentricityTerm = 2 * EARTH_ECCENTRICITY * Math.sin(sunMeanAnomaly);
        double sunMeanAnomalyCorrected = sunMeanAnomaly + eccentricityTerm;
        // When the sine of the anomaly is near zero, the anomaly is near a multiple of π and the
        // first-order value is kept without iterating.
        if (!(Math.abs(eccentricityTerm) < 1e-12)) {
            // Solve Kepler's equation by Newton iteration
            double eccentricAnomaly = Math.atan(Math.tan(sunMeanAnomalyCorrected / 2) / eccentricityRatio) * 2;
            double diff;
            do {
                // Newton step on E - e·sin E - M = 0, starting from the first-order estimate
                // converted to an eccentric anomaly. The loop stops once the residual is at most
                // 1e-12 radians.
                diff = eccentricAnomaly - EARTH_ECCENTRICITY * Math.sin(eccentricAnomaly) - sunMeanAnomaly;
                eccentricAnomaly -= diff / (1 - EARTH_ECCENTRICITY * Math.cos(eccentricAnomaly));
            } while (Math.abs(diff) > 1e-12);
            // atan returns a value within ±π/2, so the doubled result lies in (-π, π); negative
            // values are then shifted into [0, 2π).
            sunMeanAnomalyCorrected = Math.atan(Math.tan(eccentricAnomaly / 2) * eccentricityRatio) * 2;
            if (sunMeanAnomalyCorrected < 0) {
                sunMeanAnomalyCorrected += 2 * Math.PI;
            }
        }
        double sunTrueLongitude = sunMeanAnomalyCorrected + PERIGEE_LONGITUDE;
        // Uses the same remainder approach as the Sun, this time over MOON_PERIOD_MILLIS.
        double moonTimeFraction = elapsedMillis % MOON_PERIOD_MILLIS;
        double moonMeanLongitude = MOON_MEAN_LONGITUDE_OFFSET + (2 * Math.PI) * moonTimeFraction / MOON_PERIOD_MILLIS;
        double moonMeanAnomaly = moonMeanLongitude - elapsedMillis * MOON_PRECESSION_RATE - MOON_NODE_OFFSET;
        double evection = EVECTION_COEFFICIENT * Math.sin(2 * (moonMeanLongitude - sunTrueLongitude) - moonMeanAnomaly);
        double annualEquationTerm = ANNUAL_EQUATION_COEFFICIENT * Math.sin(sunMeanAnomaly);
        double correctedMoonAnomaly =
                moonMeanAnomaly + evection - annualEquationTerm - VARIATION_COEFFICIENT * Math.sin(sunMeanAnomaly);
        double inclinationTerm = INCLINATION_COEFFICIENT * Math.sin(correctedMoonAnomaly);
        double moonTrueLongitude = SECOND_HARMONIC_COEFFICIENT * Math.sin(2 * correctedMoonAnomaly)
                + (inclinationTerm + (moonMeanLongitude + evection) - annualEquationTerm);
        double centerEquation = Math.sin(2 * (moonTrueLongitude - sunTrueLongitude));
        moonTrueLongitude += EVECTION_TERM_COEFFICIENT * centerEquation;
        // Example: a difference of -π/2 gives a fraction of -0.25, floor subtracts -1 to leave
        // 0.75, and the returned angle is 3π/2.
        double phaseFraction = ((moonTrueLongitude - sunTrueLongitude) / (2 * Math.PI));
        phaseFraction -= Math.floor(phaseFraction);
        double phase = phaseFraction * 2 * Math.PI;
        return phase;
    }

    /**
     * The rounded illuminated percentage, 50·(1 − cos phase), is checked first: 2 or less stays
     * PHASE_NEW and 98 or more is PHASE_FULL. Otherwise the angle in whole degrees picks a band,
     * with ±5 degrees around 90, 180 and 270 for the quarters and full. Example: a phase of π/2
     * gives 50 percent and 90 degrees, so PHASE_FIRSTQUARTER.
     */
    public static int getPhaseIndex(Date datetime) {
        double phase = getMoonPhaseAngle(datetime.getTime());
        int iphase = (int) (50 * (1 - Math.cos(phase)) + 0.5);
        int intPhaseName = PHASE_NEW;
        if (iphase >= 98) {
            intPhaseName = PHASE_FULL;
        }
        else if (iphase > 2) {
            int dphase = (int) (180 * phase / Math.PI);
            if (dphase > 5 && dphase < 355) {
                if (dphase > 5 && dphase < 85) {
                    intPhaseName = PHASE_WAXINGCRESCENT;
                }
                else if (dphase >= 85 && dphase <= 95) {
                    intPhaseName = PHASE_FIRSTQUARTER;
                }
                else if (dphase > 95 && dphase < 175) {
                    intPhaseName = PHASE_WAXINGGIBBOUS;
                }
                else if (dphase >= 175 && dphase <= 185) {
                    intPhaseName = PHASE_FULL;
                }
                else if (dphase > 185 && dphase < 265) {
                    intPhaseName = PHASE_WANINGGIBBOUS;
                }
                else if (dphase >= 265 && dphase <= 275) {
                    intPhaseName = PHASE_LASTQUARTER;
                }
                else if (dphase > 275) {
                    intPhaseName = PHASE_WANINGCRESCENT;
                }
            }
        }

        return intPhaseName;
    }

    /** Moves the guess towards the target phase until it is within a minute of it. */
    private static long refinePhaseTime(double targetPhase, long approximatePhaseTime) {
        long guess = approximatePhaseTime;
        long adjustment;
        do {
            double phaseAtGuess = getMoonPhaseAngle(guess);
            double phaseDifference = targetPhase - phaseAtGuess;
            phaseDifference = phaseDifference / (2 * Math.PI);
            // The remaining angle becomes a fraction of a cycle in [0, 1). Under half a cycle the
            // guess moves forward, otherwise it moves back by the rest, so each step takes the
            // nearer direction. Example: a target of π/2 at a guess whose phase is π/4 gives
            // 0.125, which moves the guess forward by 295,073,086 ms.
            phaseDifference -= Math.floor(phaseDifference);
            long adjustmentMillis;
            if (phaseDifference < 0.5) {
                adjustmentMillis = Math.round(phaseDifference * MOON_PERIOD_MILLIS);
                guess += adjustmentMillis;
            } else {
                adjustmentMillis = Math.round((1 - phaseDifference) * MOON_PERIOD_MILLIS);
                guess -= adjustmentMillis;
            }

            adjustment = adjustmentMillis;
        } while (adjustment > 60000);
        return guess;
    }

    public static String getPhaseName(int phaseIndex, Context context) {
        int phaseNameId = PHASE_NAME_IDS[phaseIndex];
        return context.getString(phaseNameId);
    }

    /**
     * Adds the upcoming eight phases of moon from the moon phase date given to
     * the skinContent specified.
     */
    public static void collectUpcomingPhases(List<Integer> skinContent, List<Date> occurenceDates, int phase, Date base) {
        // Add eight entries corresponding to future phases of the moon.
        Date date = base;
        // Each pass advances to the next phase index, wrapping 7 to 0. The search starts from the
        // time found for the previous phase, so the dates come out in non-decreasing order.
        for (int i = 0; i < 8; ++i) {
            phase++;
            if (phase == 8) {
                phase = 0;
            }

            long baseMillis = date.getTime();
            Date candidate = new Date(baseMillis);
            // Targets are spaced 45 degrees apart; for example, index 2 gives π/2.
            double targetPhase = Math.PI * phase / 4.0;
            int daysInFuture = 0;

            // Start points are tried one day apart, up to 30 of them, and each is refined toward
            // the target. The first result not earlier than the base is kept. If none qualifies,
            // date stays at the previous phase's time, or at base on the first pass.
            while (daysInFuture < 30) {
                candidate = new Date(candidate.getTime() + (1000 * 60 * 60 * 24));

                long phaseMoment = refinePhaseTime(targetPhase, candidate.getTime());
                if (phaseMoment >= baseMillis) {
                    date = new Date(phaseMoment);
                    break;
                }

                daysInFuture++;
            }

            // Both lists are appended together, so entries at the same position describe the same
            // phase.
            skinContent.add(phase);
            occurenceDates.add(date);
        }
    }

}
