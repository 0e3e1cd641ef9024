/*
 * Turns downloaded XML strings into lists with Android's pull parser. Each parse opens a fresh
 * parser over the string and walks events until END_DOCUMENT: categories, locations and the
 * impressum collect element texts, tags read attributes, and appointments read attributes and then
 * child elements up to their own end tag. Malformed XML, a bad time or a non-numeric or missing id
 * throws, so a caller never gets a partly filled list.
 */
package de.torvorio;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads the cloud's XML files: appointments, categories, locations, tags and the impressum.
 */
final class XmlDataParser {
	private XmlDataParser() {
	}

	private static XmlPullParser open(String xml) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	// Local time, as "2026-12-20T14:00"; null for a missing attribute.
	private static GregorianCalendar parseTime(String value) throws XmlPullParserException {
		// A missing or empty attribute gives null.
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			// A new SimpleDateFormat on every call because instances are not thread-safe; the time
			// is read in the default time zone.
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(value));
			return c;
		} catch (ParseException e) {
			// Wrapped so callers handle a single XML exception type.
			throw new XmlPullParserException("Bad time " + value);
		}
	}

	private static String attribute(XmlPullParser parser, String name, String fallback) {
		// A null namespace matches the plain attribute name.
		String value = parser.getAttributeValue(null, name);
		return value != null ? value : fallback;
	}

	// The texts of all elements with the given name.
	private static List<String> texts(String xml, String element) throws XmlPullParserException, IOException {
		XmlPullParser parser = open(xml);
		List<String> result = new ArrayList<String>();
		// nextText reads an element's text and moves to its end tag; it throws if the element has
		// child elements.
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals(element)) {
				result.add(parser.nextText().trim());
			}
		}
		return result;
	}

	static List parseCategories(String xml) throws XmlPullParserException, IOException {
		return texts(xml, "category");
	}

	static List parseLocations(String xml) throws XmlPullParserException, IOException {
		return texts(xml, "location");
	}

	static void parseImpressum(String xml, AppSettings settings) throws XmlPullParserException, IOException {
		List<String> impressum = texts(xml, "impressum");
		// Only the first impressum element is stored; with none, the saved impressum stays
		// unchanged.
		if (!impressum.isEmpty()) {
			settings.setImpressum(impressum.get(0));
		}
	}

	static List parseTags(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = open(xml);
		List<Tag> tags = new ArrayList<Tag>();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("tag")) {
				// A missing id throws NumberFormatException; name and value fall back to "", so a
				// tag with only an id of 4 becomes Tag(4, "", "").
				tags.add(new Tag(Integer.parseInt(parser.getAttributeValue(null, "id")),
						attribute(parser, "name", ""), attribute(parser, "value", "")));
			}
		}
		return tags;
	}

	static List parseData(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = open(xml);
		List<Appointment> appointments = new ArrayList<Appointment>();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Skips every event that is not the start of an appointment.
			if (event != XmlPullParser.START_TAG || !parser.getName().equals("appointment")) {
				continue;
			}
			int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
			GregorianCalendar start = parseTime(parser.getAttributeValue(null, "start"));
			GregorianCalendar end = parseTime(parser.getAttributeValue(null, "end"));
			String category = attribute(parser, "category", "");
			// A missing attribute reads as false; only "true", in any case, gives true.
			boolean starred = Boolean.parseBoolean(parser.getAttributeValue(null, "starred"));
			String summary = "";
			String details = "";
			List<String> locations = new ArrayList<String>();
			List<String> tagIds = new ArrayList<String>();
			// The first clause is true for text events, so getName is called only on end tags.
			for (int inner = parser.next(); inner != XmlPullParser.END_TAG || !parser.getName().equals("appointment"); inner = parser.next()) {
				if (inner == XmlPullParser.END_DOCUMENT) {
					// Needed because next keeps returning END_DOCUMENT on truncated input, which
					// would otherwise loop forever.
					throw new XmlPullParserException("Unclosed appointment " + id);
				}
				if (inner != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Every child's text is read, even for unknown names, so unknown children are
				// skipped whole; a repeated summary or details keeps the last one.
				String text = parser.nextText().trim();
				if (name.equals("summary")) {
					summary = text;
				} else if (name.equals("details")) {
					details = text;
				} else if (name.equals("location")) {
					locations.add(text);
				} else if (name.equals("tag")) {
					tagIds.add(text);
				}
			}
			appointments.add(new Appointment(id, start, end, summary, details, category,
					locations.toArray(new String[0]), tagIds.toArray(new String[0]), starred));
		}
		return appointments;
	}
}
