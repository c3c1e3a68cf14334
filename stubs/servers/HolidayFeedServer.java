/*
 * HolidayFeedServer: a stand-in for the Google Calendar holiday feed server
 * (http://www.google.com/calendar/feeds/...), which can't be had here. HolidayLoadTask
 * reaches it through the JVM's http.proxyHost/http.proxyPort setting pointed at this
 * machine, so requests arrive in proxy form (absolute URI in the request line).
 *
 * Run: java -cp <classes dir> servers.HolidayFeedServer <port>
 * Answers GET /calendar/feeds/<calendar id>/public/full-noattendees?start-min=YYYY-MM-DD
 * &start-max=YYYY-MM-DD&callback=NAME with NAME({"feed":{"entry":[{"title":"...",
 * "gd$when":[{"startTime":"YYYY-MM-DD"}]},...]}}); a few fixed-date holidays per year,
 * only those inside start-min..start-max. An unknown calendar id answers 404.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HolidayFeedServer {
	private static final String PREFIX = "/calendar/feeds/";
	private static final String SUFFIX = "/public/full-noattendees";
	/** calendar id -> ("MM-DD" -> title) */
	private static final Map<String, Map<String, String>> CALENDARS = new HashMap<String, Map<String, String>>();

	static {
		Map<String, String> ja = holidays("01-01", "New Year's Day", "02-11", "National Foundation Day",
				"04-29", "Showa Day", "05-03", "Constitution Memorial Day", "05-04", "Greenery Day",
				"05-05", "Children's Day", "11-03", "Culture Day", "11-23", "Labour Thanksgiving Day");
		Map<String, String> us = holidays("01-01", "New Year's Day", "07-04", "Independence Day",
				"11-11", "Veterans Day", "12-25", "Christmas Day");
		Map<String, String> uk = holidays("01-01", "New Year's Day", "12-25", "Christmas Day",
				"12-26", "Boxing Day");
		// the ids of res/values/arrays.xml holiday_urls
		CALENDARS.put("japanese@holiday.calendar.google.com", ja);
		CALENDARS.put("usa@holiday.calendar.google.com", us);
		CALENDARS.put("uk@holiday.calendar.google.com", uk);
	}

	private static Map<String, String> holidays(String... pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					answer(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(ex, 400, "text/plain", "bad request\n");
				}
			}
		});
		server.start();
		System.out.println("HolidayFeedServer listening on " + port);
		System.out.flush();
	}

	private static void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> calendar = null;
		if (path != null && path.startsWith(PREFIX) && path.endsWith(SUFFIX)) {
			String id = URLDecoder.decode(path.substring(PREFIX.length(), path.length() - SUFFIX.length()), "UTF-8");
			calendar = CALENDARS.get(id);
		}
		if (!"GET".equals(ex.getRequestMethod()) || calendar == null) {
			send(ex, 404, "text/plain", "not found\n");
			return;
		}
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		int year = LocalDate.now().getYear();
		LocalDate min = query.containsKey("start-min") ? LocalDate.parse(query.get("start-min").substring(0, 10))
				: LocalDate.of(year - 1, 1, 1);
		LocalDate max = query.containsKey("start-max") ? LocalDate.parse(query.get("start-max").substring(0, 10))
				: LocalDate.of(year + 1, 12, 31);
		StringBuilder json = new StringBuilder("{\"feed\":{\"entry\":[");
		boolean first = true;
		for (int y = min.getYear(); y <= max.getYear(); y++) {
			for (Map.Entry<String, String> h : calendar.entrySet()) {
				LocalDate date = LocalDate.parse(y + "-" + h.getKey());
				if (date.isBefore(min) || date.isAfter(max)) {
					continue;
				}
				json.append(first ? "" : ",").append("{\"title\":\"")
						.append(h.getValue().replace("\\", "\\\\").replace("\"", "\\\""))
						.append("\",\"gd$when\":[{\"startTime\":\"").append(date).append("\"}]}");
				first = false;
			}
		}
		json.append("]}}");
		String callback = query.get("callback");
		String body = callback == null || callback.isEmpty() ? json.toString() : callback + "(" + json + ");";
		send(ex, 200, "text/javascript; charset=UTF-8", body + "\n");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
