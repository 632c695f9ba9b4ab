/*
 * Stand-in data (not part of the app): the places, conditions and GeoIP networks of places.txt,
 * which the stand-in web server answers from. It finds places by name or postal code, the nearest
 * place to coordinates and the place of an IP address, and computes sun times and GMT offsets.
 */
package standin.web;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Places {

	/** A weather condition: its text and the AccuWeather icon number. */
	static final class Condition {
		String text;
		String accuIcon;
	}

	static final class Day {
		Condition condition;
		int high;
		int low;
	}

	static final class Place {
		String name, admin, adminCode, countryCode, countryName, postalCode, zone;
		double latitude, longitude;
		Condition now;
		int temperature, feelsLike, humidity, windSpeed, uvIndex;
		String windDirection;
		final List<Day> days = new ArrayList<Day>();

		TimeZone timeZone() {
			return TimeZone.getTimeZone(zone);
		}

		/** Offset from GMT in hours at the given time, e.g. "-6" or "5.5". */
		String gmtOffset(long when) {
			double hours = timeZone().getOffset(when) / 3600000.0;
			return hours == Math.rint(hours) ? String.valueOf((long) hours) : String.valueOf(hours);
		}

		/** Today in the place's time zone. */
		LocalDate today() {
			return Instant.now().atZone(timeZone().toZoneId()).toLocalDate();
		}

		/**
		 * Sunrise and sunset of a day in UTC millis (NOAA's approximation); at polar day or night
		 * the sun stays up or down all day, given as noon.
		 */
		long[] sunTimes(LocalDate date) {
			double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
			double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
				- 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
			double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
				+ 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
			double lat = Math.toRadians(latitude);
			double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
			double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
			long midnight = date.toEpochDay() * 86400000L;
			return new long[] {
				midnight + Math.round((720 - 4 * (longitude + ha) - eqTime) * 60000),
				midnight + Math.round((720 - 4 * (longitude - ha) - eqTime) * 60000) };
		}
	}

	private static List<Place> places;
	private static Map<String, Condition> conditions;
	private static List<String[]> networks;

	private Places() {
	}

	/** Reads the data file stubs/standin/web/places.txt once. */
	static synchronized List<Place> all() {
		if (places == null) {
			File file = new File("stubs/standin/web/places.txt");
			List<Place> read = new ArrayList<Place>();
			conditions = new HashMap<String, Condition>();
			networks = new ArrayList<String[]>();
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().isEmpty() || line.startsWith("#")) continue;
					String[] f = line.split("\\|", -1);
					if (f[0].equals("cond")) {
						Condition c = new Condition();
						c.text = f[2];
						c.accuIcon = f[3];
						conditions.put(f[1], c);
					} else if (f[0].equals("geoip")) {
						networks.add(new String[] { f[1], f[2] });
					} else if (f[0].equals("place")) {
						read.add(parsePlace(f));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("stand-in data " + file.getAbsolutePath() + ": " + e, e);
			}
			places = read;
		}
		return places;
	}

	private static Place parsePlace(String[] f) {
		Place p = new Place();
		p.name = f[1];
		p.admin = f[2];
		p.adminCode = f[3];
		p.countryCode = f[4];
		p.countryName = f[5];
		p.postalCode = f[6];
		p.latitude = Double.parseDouble(f[7]);
		p.longitude = Double.parseDouble(f[8]);
		p.zone = f[9];
		String[] now = f[10].trim().split("\\s+");
		p.now = condition(now[0]);
		p.temperature = Integer.parseInt(now[1]);
		p.feelsLike = Integer.parseInt(now[2]);
		p.humidity = Integer.parseInt(now[3]);
		p.windSpeed = Integer.parseInt(now[4]);
		p.windDirection = now[5];
		p.uvIndex = Integer.parseInt(now[6]);
		for (String d : f[11].trim().split("\\s+")) {
			String[] parts = d.split("/");
			Day day = new Day();
			day.condition = condition(parts[0]);
			day.high = Integer.parseInt(parts[1]);
			day.low = Integer.parseInt(parts[2]);
			p.days.add(day);
		}
		return p;
	}

	private static Condition condition(String key) {
		Condition c = conditions.get(key);
		if (c == null) throw new IllegalArgumentException("no condition " + key);
		return c;
	}

	/**
	 * Places that a search names: "name", "name, admin area or country" or a postal code; a name
	 * matches from its start, ignoring case.
	 */
	static List<Place> find(String query) {
		List<Place> found = new ArrayList<Place>();
		if (query == null || query.trim().isEmpty()) return found;
		String[] parts = query.split(",");
		String first = parts[0].trim().toLowerCase();
		for (Place p : all()) {
			boolean match = p.postalCode.equalsIgnoreCase(first) || p.name.toLowerCase().startsWith(first);
			for (int i = 1; i < parts.length && match; i++) {
				String part = parts[i].trim();
				match = part.equalsIgnoreCase(p.admin) || part.equalsIgnoreCase(p.adminCode)
					|| part.equalsIgnoreCase(p.countryCode) || part.equalsIgnoreCase(p.countryName);
			}
			if (match) found.add(p);
		}
		return found;
	}

	/** The place nearest to the coordinates within maxKm, or null. */
	static Place nearest(double latitude, double longitude, double maxKm) {
		Place best = null;
		double bestKm = maxKm;
		for (Place p : all()) {
			double km = distanceKm(latitude, longitude, p.latitude, p.longitude);
			if (km <= bestKm) {
				best = p;
				bestKm = km;
			}
		}
		return best;
	}

	/** The place whose GeoIP network ("a.b.c.d/bits") holds the address, or null. */
	static Place ofAddress(String address) {
		all();
		long ip = ipv4(address);
		if (ip < 0) return null;
		for (String[] n : networks) {
			String[] net = n[0].split("/");
			int bits = Integer.parseInt(net[1]);
			long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
			if ((ip & mask) == (ipv4(net[0]) & mask)) {
				List<Place> named = find(n[1]);
				return named.isEmpty() ? null : named.get(0);
			}
		}
		return null;
	}

	private static long ipv4(String address) {
		String[] b = address.split("\\.");
		if (b.length != 4) return -1;
		long ip = 0;
		for (String part : b) {
			ip = ip * 256 + Integer.parseInt(part);
		}
		return ip;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
