// Part of the replacement for the app's backend (see BrownServer): the named places of stubs/places.tsv behind the geocoding, Places search and static map stand-ins.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class PlaceBook {
	static final class Entry {
		String id;
		String name;
		String address;
		double lat;
		double lng;
	}

	final List<Entry> entries = new ArrayList<Entry>();

	PlaceBook() throws IOException {
		final String text = read();
		for (final String line : text.split("\r?\n")) {
			final String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 4) {
				continue;
			}
			final Entry e = new Entry();
			e.id = "place" + (entries.size() + 1);
			e.name = f[0].trim();
			e.address = f[1].trim();
			e.lat = Double.parseDouble(f[2].trim());
			e.lng = Double.parseDouble(f[3].trim());
			entries.add(e);
		}
	}

	/** stubs/places.tsv from the working directory or the compiled classes upwards, else from the class path. */
	private static String read() throws IOException {
		final List<File> starts = new ArrayList<File>(Arrays.asList(new File("").getAbsoluteFile()));
		try {
			starts.add(new File(PlaceBook.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (final Exception e) {
			// no code source: the working directory and the class path remain
		}
		for (File dir : starts) {
			for (int i = 0; dir != null && i < 5; i++, dir = dir.getParentFile()) {
				final File f = new File(dir, "stubs/places.tsv");
				if (f.isFile()) {
					return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				}
			}
		}
		try (InputStream in = PlaceBook.class.getResourceAsStream("/places.tsv")) {
			if (in == null) {
				throw new IOException("stubs/places.tsv not found");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static double distance(final double lat1, final double lng1, final double lat2, final double lng2) {
		final double dLat = Math.toRadians(lat2 - lat1);
		final double dLng = Math.toRadians(lng2 - lng1);
		final double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	Entry byId(final String id) {
		for (final Entry e : entries) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** Names or addresses containing text (case-insensitive), nearest to the given centre first; nothing for blank text. */
	List<Entry> search(final String text, final String center) {
		final List<Entry> found = new ArrayList<Entry>();
		if (text == null || text.trim().isEmpty()) {
			return found;
		}
		final String t = text.trim().toLowerCase(Locale.ROOT);
		for (final Entry e : entries) {
			if (e.name.toLowerCase(Locale.ROOT).contains(t) || e.address.toLowerCase(Locale.ROOT).contains(t)) {
				found.add(e);
			}
		}
		final double[] c = latLng(center);
		if (c != null) {
			found.sort(Comparator.comparingDouble(e -> distance(c[0], c[1], e.lat, e.lng)));
		}
		return found;
	}

	static double[] latLng(final String s) {
		try {
			final String[] p = s.split(",");
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (final RuntimeException e) {
			return null;
		}
	}

	/** Reverse geocoding in Google's shape: the nearest named place, then its address parts from the most specific to the country. */
	JsonObject geocode(final String latlng) {
		final JsonObject o = new JsonObject();
		final JsonArray results = new JsonArray();
		final double[] c = latLng(latlng);
		Entry best = null;
		// Only the single nearest named place is returned in this stub, however far away it is,
		// unlike Google's reverse geocoding, which returns several results for one location. An
		// unparsable latlng gives ZERO_RESULTS here, where Google answers INVALID_REQUEST.
		for (final Entry e : c == null ? new ArrayList<Entry>() : entries) {
			if (best == null || distance(c[0], c[1], e.lat, e.lng) < distance(c[0], c[1], best.lat, best.lng)) {
				best = e;
			}
		}
		if (best != null) {
			final JsonArray comps = new JsonArray();
			comps.add(component(best.name, best.name, "point_of_interest"));
			final String[] parts = best.address.split(", ");
			for (int i = 0; i < parts.length; i++) {
				final int fromEnd = parts.length - 1 - i;
				// Each component gets one type in this stub, chosen by its position counted from
				// the end of the address, while Google usually lists several types per component,
				// such as political next to locality.
				final String type = fromEnd == 0 ? "country" : fromEnd == 1 ? "administrative_area_level_1" : fromEnd == 2 ? "locality" : "sublocality_level_" + (fromEnd - 2);
				comps.add(component(parts[i], fromEnd == 0 ? countryCode(parts[i]) : parts[i], type));
			}
			final JsonObject r = new JsonObject();
			r.add("address_components", comps);
			r.addProperty("formatted_address", best.address);
			r.add("geometry", geometry(best));
			r.addProperty("place_id", best.id);
			results.add(r);
		}
		o.add("results", results);
		o.addProperty("status", best == null ? "ZERO_RESULTS" : "OK");
		return o;
	}

	private static JsonObject component(final String longName, final String shortName, final String type) {
		final JsonObject o = new JsonObject();
		o.addProperty("long_name", longName);
		o.addProperty("short_name", shortName);
		final JsonArray types = new JsonArray();
		types.add(type);
		o.add("types", types);
		return o;
	}

	private static String countryCode(final String country) {
		for (final String code : Locale.getISOCountries()) {
			if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country)) {
				return code;
			}
		}
		return country;
	}

	/**
	 * Geometry holds only the location in this stub, while Google's geocoding results also carry
	 * location_type and viewport.
	 */
	private static JsonObject geometry(final Entry e) {
		final JsonObject loc = new JsonObject();
		loc.addProperty("lat", e.lat);
		loc.addProperty("lng", e.lng);
		final JsonObject g = new JsonObject();
		g.add("location", loc);
		return g;
	}

	/**
	 * Every substring match comes back in one response, ordered by distance alone, unlike Google's
	 * Text Search, which ranks by relevance and pages results with a next_page_token.
	 */
	JsonObject textSearch(final String query, final String center) {
		final JsonArray results = new JsonArray();
		for (final Entry e : search(query, center)) {
			results.add(detail(e));
		}
		final JsonObject o = new JsonObject();
		o.add("results", results);
		o.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		return o;
	}

	JsonObject autocomplete(final String input, final String center) {
		final JsonArray predictions = new JsonArray();
		for (final Entry e : search(input, center)) {
			if (predictions.size() == 5) {
				break;
			}
			final JsonObject p = new JsonObject();
			p.addProperty("description", e.name + ", " + e.address);
			p.addProperty("place_id", e.id);
			final JsonArray terms = new JsonArray();
			int offset = 0;
			// Predictions carry only description, place_id and terms in this stub, while Google's
			// also include matched_substrings and structured_formatting.
			for (final String value : (e.name + ", " + e.address).split(", ")) {
				final JsonObject term = new JsonObject();
				term.addProperty("offset", offset);
				term.addProperty("value", value);
				terms.add(term);
				offset += value.length() + 2;
			}
			p.add("terms", terms);
			predictions.add(p);
		}
		final JsonObject o = new JsonObject();
		o.add("predictions", predictions);
		o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
		return o;
	}

	JsonObject details(final String placeId) {
		final Entry e = byId(placeId);
		final JsonObject o = new JsonObject();
		if (e != null) {
			o.add("result", detail(e));
		}
		o.addProperty("status", e == null ? "NOT_FOUND" : "OK");
		return o;
	}

	private static JsonObject detail(final Entry e) {
		final JsonObject o = new JsonObject();
		o.addProperty("place_id", e.id);
		o.addProperty("name", e.name);
		o.addProperty("formatted_address", e.address);
		o.add("geometry", geometry(e));
		return o;
	}

	/** A plain Web Mercator sketch (street grid, named places, centre pin) of size*scale pixels. */
	byte[] staticMap(final double lat, final double lng, final int zoom, final int width, final int height, final int scale) throws IOException {
		// Any size and scale is drawn here, unlike the Google Static Maps API, which caps the size
		// and accepts only a few scale values.
		final int w = width * scale;
		final int h = height * scale;
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xEDE9E1));
		g.fillRect(0, 0, w, h);
		final double world = 256 * Math.pow(2, zoom) * scale;
		final double cx = x(lng, world);
		final double cy = y(lat, world);
		final double step = 64 * scale;
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(3 * scale));
		for (double gx = Math.floor((cx - w / 2.0) / step) * step; gx <= cx + w / 2.0; gx += step) {
			g.drawLine((int) (gx - cx + w / 2.0), 0, (int) (gx - cx + w / 2.0), h);
		}
		for (double gy = Math.floor((cy - h / 2.0) / step) * step; gy <= cy + h / 2.0; gy += step) {
			g.drawLine(0, (int) (gy - cy + h / 2.0), w, (int) (gy - cy + h / 2.0));
		}
		g.setColor(new Color(0x5BA55B));
		for (final Entry e : entries) {
			final int px = (int) (x(e.lng, world) - cx + w / 2.0);
			final int py = (int) (y(e.lat, world) - cy + h / 2.0);
			if (px >= 0 && py >= 0 && px < w && py < h) {
				g.fillOval(px - 5 * scale, py - 5 * scale, 10 * scale, 10 * scale);
			}
		}
		g.setColor(new Color(0xE0433A));
		g.fillOval(w / 2 - 6 * scale, h / 2 - 6 * scale, 12 * scale, 12 * scale);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static double x(final double lng, final double world) {
		return (lng + 180) / 360 * world;
	}

	private static double y(final double lat, final double world) {
		final double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
	}
}
