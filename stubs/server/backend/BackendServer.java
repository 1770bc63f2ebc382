// Stand-in for the school transport backend the app talks to: answers the app's REST paths and
// serves uploaded files from an in-memory copy of school.json; POSTs change that copy until stop.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

	private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?( \\d\\d:\\d\\d:\\d\\d)?");
	private static final Pattern CLOCK = Pattern.compile("\\d\\d:\\d\\d:\\d\\d");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final List<Map<String, String>> NONE = Collections.emptyList();

	private final HttpServer server;
	private final ExecutorService pool;
	private final Map<String, String> account, settings;
	private final List<Map<String, String>> years, buses, drivers, routes, classes, sections, riders, trips, coords,
			attendance, staffAttendance, breakdowns, petty, messages, misbehaviour, performance, perfLogs, ratings, contracts;

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendServer s = start(port, args.length > 1 ? args[1] : "stubs/server/school.json");
		System.out.println("Backend stand-in listening at http://127.0.0.1:" + s.port() + "/");
	}

	public static BackendServer start(int port, String dataFile) {
		try {
			return new BackendServer(port, dataFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	@SuppressWarnings("unchecked")
	private BackendServer(int port, String dataFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		Map<String, Object> data = (Map<String, Object>) new Json(text).value();
		account = dated((Map<String, String>) data.get("account"));
		settings = dated((Map<String, String>) data.get("settings"));
		years = table(data, "academic_years");
		buses = table(data, "buses");
		drivers = table(data, "drivers");
		routes = table(data, "routes");
		classes = table(data, "classes");
		sections = table(data, "sections");
		riders = table(data, "riders");
		trips = table(data, "trips");
		coords = table(data, "coordinates");
		attendance = table(data, "attendance");
		staffAttendance = table(data, "staff_attendance");
		breakdowns = table(data, "breakdowns");
		petty = table(data, "petty_cash");
		messages = table(data, "messages");
		misbehaviour = table(data, "misbehaviour");
		performance = table(data, "performance");
		perfLogs = table(data, "performance_logs");
		ratings = table(data, "ratings");
		contracts = table(data, "contracts");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", this);
		server.start();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> table(Map<String, Object> data, String name) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Object o : data.containsKey(name) ? (List<Object>) data.get(name) : Collections.emptyList()) {
			rows.add(dated((Map<String, String>) o));
		}
		return rows;
	}

	/** Turns "today", "today-3" or "today+1 07:00:00" into real dates, so the data stays current. */
	private static Map<String, String> dated(Map<String, String> row) {
		for (Map.Entry<String, String> e : row.entrySet()) {
			Matcher m = TODAY.matcher(e.getValue());
			if (m.matches()) {
				LocalDate d = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
				e.setValue(d + (m.group(2) == null ? "" : m.group(2)));
			}
		}
		return row;
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
			for (int i = 0; i < seg.length; i++) {
				seg[i] = decode(seg[i], false);
			}
			if (seg.length == 3 && seg[0].equals("uploads")) {
				upload(ex, seg[1], seg[2]);
				return;
			}
			Object answer = answer(seg, read(ex.getRequestBody()));
			if (answer == null) {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				StringBuilder b = new StringBuilder();
				write(b, answer);
				send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Lenient URL decoding: valid %XX escapes become bytes, others stay; '+' is a space only if asked. */
	private static String decode(String s, boolean plus) {
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
				b.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
				i += 2;
			} else {
				b.write(in[i] == '+' && plus ? ' ' : in[i]);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		return Character.digit((char) c, 16);
	}

	/** Form body "k=v&k=v"; callers that URL-encode their values get '+' decoded as a space. */
	private static Map<String, String> form(String body, boolean encoded) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(decode(pair.substring(0, eq), encoded).trim(), decode(pair.substring(eq + 1), encoded));
			}
		}
		return f;
	}

	private static boolean need(Map<String, String> f, String... keys) {
		for (String k : keys) {
			String v = f.get(k);
			if (v == null || v.trim().isEmpty() || v.equals("null")) {
				return false;
			}
		}
		return true;
	}

	/** Matches path segments against a pattern ("*" = any segment, also empty); returns the captures. */
	private static String[] match(String[] seg, String pattern) {
		String[] pat = pattern.split("/");
		int n = seg.length;
		if (n == pat.length + 1 && seg[n - 1].isEmpty()) {
			n--;
		}
		if (n != pat.length && !(n == pat.length - 1 && pat[n].equals("*"))) {
			return null;
		}
		List<String> out = new ArrayList<>();
		for (int i = 0; i < pat.length; i++) {
			String s = i < n ? seg[i] : "";
			if (pat[i].equals("*")) {
				out.add(s);
			} else if (!pat[i].equals(s)) {
				return null;
			}
		}
		return out.toArray(new String[0]);
	}

	// ---------------------------------------------------------------- routing

	private Object answer(String[] s, String body) {
		String[] p;
		if ((p = match(s, "Transport_Admin_Login_api/Login")) != null) return login(form(body, true));
		if ((p = match(s, "AcademicYear_api/running_year/branch_id/*")) != null) return runningYear(p[0]);
		if ((p = match(s, "Attendance_api/dailyReportByBus/route_bus_ass_id/*/Date/*")) != null) return dailyReport(p[0], p[1]);
		if ((p = match(s, "Attendance_api/studentsByTripType/bus_id/*/trip_type/*")) != null) return studentsByTripType(p[0], p[1]);
		if ((p = match(s, "Attendance_api/MisbehaveByBus/bus_id/*")) != null) return misbehaveByBus(p[0]);
		if ((p = match(s, "Attendance_api/misbehavior_insert")) != null) return misbehaviourInsert(form(body, true));
		if ((p = match(s, "Attendance_api/studentWaitingTime/branch_id/*/from_date/*/to_date/*/class_id/*/section_id/*")) != null)
			return waitingTime(p[0], p[1], p[2], p[3], p[4]);
		if ((p = match(s, "Attendance_api/staffAttendanceHistory/emp_id/*/from_date/*/to_date/*")) != null) return staffHistory(p[0], p[1], p[2]);
		if ((p = match(s, "ArrivalDeparture_api/ArrivalDepartureList/bus_id/*/from_date/*/to_date/*")) != null) return arrivalDeparture(p[0], p[1], p[2]);
		if ((p = match(s, "BusCoordinates_api/getAllBusCoordinates/branch_id/*/division_id/*")) != null) return allBusCoordinates(p[0], p[1]);
		if ((p = match(s, "BusCoordinates_api/getBreakdownBuses/bus_id/*/from_date/*/to_date/*")) != null) return breakdownBuses(p[0], p[1], p[2]);
		if ((p = match(s, "BusCoordinates_api/getCoordinatesByDate/From_Date/*/To_Date/*/route_bus_ass_id/*")) != null) return coordinatesByDate(p[0], p[1], p[2]);
		if ((p = match(s, "BusCoordinates_api/getDriverPerformance/month/*/ac_id/*")) != null) return driverPerformance(p[0], p[1]);
		if ((p = match(s, "BusCoordinates_api/getDriverPerformanceLogs/performance_id/*")) != null) return performanceLogs(p[0]);
		if ((p = match(s, "BusList_api/listBuses/branch_id/*/division_id/*")) != null) return listBuses(p[0], p[1]);
		if ((p = match(s, "BusList_api/listSpareBuses/branch_id/*/division_id/*")) != null) return listSpareBuses(p[0], p[1]);
		if ((p = match(s, "BusList_api/BusListByRouteID/route_id/*")) != null) return busesByRoute(p[0]);
		if ((p = match(s, "BusList_api/VechicleDistanceList/bus_id/*/from_date/*/to_date/*")) != null) return vehicleDistance(p[0], p[1], p[2]);
		if ((p = match(s, "BusList_api/revokeBusByBusID")) != null) return revokeBusByBusId(form(body, false));
		if ((p = match(s, "BusList_api/reassignBus")) != null) return reassignBus(form(body, false));
		if ((p = match(s, "BusList_api/revokeBus")) != null) return revokeBus(form(body, false));
		if ((p = match(s, "Classes_api/classes/branch_id/*/division_id/*")) != null) return classList(p[0], p[1]);
		if ((p = match(s, "Classes_api/sections/class_id/*")) != null) return sectionList(p[0]);
		if ((p = match(s, "DriverList_api/listDrivers/branch_id/*")) != null) return listDrivers(p[0], account.get("division_id"));
		if ((p = match(s, "DriverList_api/listDrivers/branch_id/*/division_id/*")) != null) return listDrivers(p[0], p[1]);
		if ((p = match(s, "DriverList_api/driverMeritSystem/month/*/branch_id/*/division_id/*")) != null) return driverMerit(p[0], p[1], p[2]);
		if ((p = match(s, "GetRouteDetails_api/getDriverStatus/date/*/branch_id/*")) != null) return driverStatus(p[0], p[1]);
		if ((p = match(s, "GetRouteDetails_api/RoutesListStops/branch_id/*")) != null) return routeList(p[0]);
		if ((p = match(s, "GetRouteDetails_api/StopsListByRoute/route_bus_ass_id/*")) != null) return stopList(p[0]);
		if ((p = match(s, "PettyCash_api/listPettycash/from_date/*/to_date/*/driver_id/*/for/*/branch_id/*")) != null)
			return pettyCash(p[0], p[1], p[2], p[3], p[4]);
		if ((p = match(s, "SendMessageFromDriver_api/insert")) != null) return sendMessage(form(body, true));
		if ((p = match(s, "SendMessageFromDriver_api/messageHistory/from_date/*/to_date/*/branch_id/*/division_id/*")) != null)
			return messageHistory(p[0], p[1], p[2], p[3]);
		if ((p = match(s, "Settings_api/listSettings/branch_id/*")) != null) return listSettings(p[0]);
		if ((p = match(s, "Settings_api/UpdateSettings")) != null) return updateSettings(form(body, true));
		if ((p = match(s, "Students_api/studentsAttendanceByRoute/route_bus_ass_id/*/user_type/*")) != null) return attendanceByRoute(p[0], p[1]);
		if ((p = match(s, "Students_api/updateStudentAttendaceByAdmin")) != null) return updateAttendance(form(body, false));
		if ((p = match(s, "Students_api/updateStudentOutbox")) != null) return updateOutbox(form(body, false));
		if ((p = match(s, "Contracts_api/listContracts/branch_id/*/division_id/*")) != null) return listContracts(p[0], p[1]);
		return null;
	}

	// ---------------------------------------------------------------- login, school, settings

	private Object login(Map<String, String> f) {
		if (!need(f, "email", "password") || !f.get("email").trim().equalsIgnoreCase(account.get("email"))
				|| !f.get("password").equals(account.get("password"))) {
			return code(false);
		}
		Map<String, Object> r = code(true);
		r.put("result_arr", row("emp_id", account.get("emp_id"), "name", account.get("name"),
				"school_location", settings.get("school_location"), "speed_limit", settings.get("speed_limit"),
				"branch_id", account.get("branch_id"), "division_id", account.get("division_id"),
				"school_id", account.get("school_id"), "type_id", account.get("type_id"),
				"school_name", settings.get("school_name"), "school_fence", settings.get("school_fence")));
		return r;
	}

	private boolean ours(String branch) {
		return account.get("branch_id").equals(branch);
	}

	private boolean ours(String branch, String division) {
		return ours(branch) && account.get("division_id").equals(division);
	}

	private Object runningYear(String branch) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> y : years) {
			if (ours(branch) && "1".equals(y.get("running"))) out.add(row("ac_id", y.get("ac_id")));
		}
		return list(out);
	}

	private Object listSettings(String branch) {
		return list(copies(ours(branch) ? Collections.singletonList(settings) : NONE, null, null));
	}

	private Object updateSettings(Map<String, String> f) {
		if (!need(f, "school_name", "address", "phone", "location", "speed_limit", "school_fence")) return code(false);
		settings.put("school_name", f.get("school_name"));
		settings.put("address", f.get("address"));
		settings.put("phone", f.get("phone"));
		settings.put("school_location", f.get("location").replace(" ", ""));
		settings.put("speed_limit", f.get("speed_limit").trim());
		settings.put("school_fence", f.get("school_fence").trim());
		return code(true);
	}

	private Object classList(String branch, String division) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> c : classes) {
			if (ours(branch, division)) out.add(row("class_id", c.get("class_id"), "name", c.get("name")));
		}
		return list(out);
	}

	private Object sectionList(String classId) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> c : sections) {
			if (c.get("class_id").equals(classId)) out.add(row("section_id", c.get("section_id"), "name", c.get("name"), "class_id", classId));
		}
		return list(out);
	}

	private Object listContracts(String branch, String division) {
		return list(copies(ours(branch, division) ? contracts : NONE, null, null));
	}

	// ---------------------------------------------------------------- buses and breakdowns

	private Object listBuses(String branch, String division) {
		return list(copies(ours(branch, division) ? buses : NONE, null, null));
	}

	/** Spare: on no route and not standing in for a broken-down bus. */
	private Object listSpareBuses(String branch, String division) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> b : buses) {
			String id = b.get("bus_Id");
			boolean inUse = !find(routes, "bus_id", id).isEmpty();
			for (Map<String, String> k : breakdowns) {
				inUse |= k.get("status").equals("3") && id.equals(k.get("reassigned_bus_id"));
			}
			if (ours(branch, division) && !inUse) {
				out.add(row("bus_Id", id, "name", b.get("name"), "bus_type", b.get("seat_capacity"), "plate_number", b.get("plate_number")));
			}
		}
		return list(out);
	}

	private Object busesByRoute(String routeId) {
		Set<String> seen = new LinkedHashSet<>();
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : routes) {
			Map<String, String> b = bus(r.get("bus_id"));
			if (r.get("route_id").equals(routeId) && !b.isEmpty() && seen.add(r.get("bus_id"))) {
				out.add(row("bus_Id", b.get("bus_Id"), "name", b.get("name"), "seat_capacity", b.get("seat_capacity")));
			}
		}
		return list(out);
	}

	private Object vehicleDistance(String busId, String from, String to) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> t : trips) {
			Map<String, String> r = route(t.get("ass"));
			if (busId.equals(r.get("bus_id")) && between(t.get("date"), from, to)) {
				Map<String, String> b = bus(busId);
				out.add(row("bus_id", busId, "name", b.get("name"), "plate_number", b.get("plate_number"),
						"trip_type", r.get("trip_type"), "date", t.get("date"), "bus_distance", t.get("distance")));
			}
		}
		return list(out);
	}

	private Object breakdownBuses(String busId, String from, String to) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> k : breakdowns) {
			if (k.get("bus_id").equals(busId) && between(k.get("added_on"), from, to)) {
				Map<String, String> b = bus(busId);
				out.add(row("id", k.get("id"), "bus_id", busId, "name", b.get("name"), "plate_number", b.get("plate_number"),
						"status", k.get("status"), "reassigned_bus_name", bus(k.get("reassigned_bus_id")).get("name"),
						"added_on", k.get("added_on")));
			}
		}
		return list(out);
	}

	/** A spare takes over an open breakdown ("2"): the breakdown and its bus become "3" (reassigned). */
	private Object reassignBus(Map<String, String> f) {
		if (!need(f, "from_bus_id", "to_bus_id", "breakdown_id")) return code(false);
		Map<String, String> k = find(breakdowns, "id", f.get("breakdown_id"));
		Map<String, String> spare = bus(f.get("to_bus_id"));
		if (!"2".equals(k.get("status")) || spare.isEmpty() || !k.get("bus_id").equals(f.get("from_bus_id"))
				|| k.get("bus_id").equals(spare.get("bus_Id"))) {
			return code(false);
		}
		k.put("status", "3");
		k.put("reassigned_bus_id", spare.get("bus_Id"));
		bus(k.get("bus_id")).put("status", "3");
		return code(true);
	}

	/** Takes the spare back from a reassigned breakdown: it and its bus are "2" (broken down) again. */
	private Object revokeBus(Map<String, String> f) {
		Map<String, String> k = find(breakdowns, "id", f.get("breakdown_id"), "status", "3");
		if (k.isEmpty()) return code(false);
		k.put("status", "2");
		k.put("reassigned_bus_id", "null");
		Map<String, String> b = bus(k.get("bus_id"));
		if (!b.isEmpty()) b.put("status", "2");
		return code(true);
	}

	/** The bus is back in service: status "1", its open breakdowns closed ("1"). */
	private Object revokeBusByBusId(Map<String, String> f) {
		Map<String, String> b = need(f, "bus_id") ? bus(f.get("bus_id")) : null;
		if (b == null || b.isEmpty()) return code(false);
		b.put("status", "1");
		for (Map<String, String> k : breakdowns) {
			if (k.get("bus_id").equals(b.get("bus_Id")) && !k.get("status").equals("1")) k.put("status", "1");
		}
		return code(true);
	}

	// ---------------------------------------------------------------- trips, coordinates, routes

	private Object allBusCoordinates(String branch, String division) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> b : ours(branch, division) ? buses : NONE) {
			Map<String, String> last = null;
			for (Map<String, String> c : coords) {
				if (b.get("bus_Id").equals(route(c.get("ass")).get("bus_id"))
						&& (last == null || c.get("added_on").compareTo(last.get("added_on")) >= 0)) last = c;
			}
			if (last == null) continue;
			Map<String, String> r = route(last.get("ass"));
			Map<String, String> d = driver(r.get("driver_id"));
			String date = day(last.get("added_on"));
			Map<String, String> t = find(trips, "date", date, "ass", last.get("ass"));
			Map<String, String> pick = find(routes, "bus_id", b.get("bus_Id"), "trip_type", "1");
			Map<String, String> drop = find(routes, "bus_id", b.get("bus_Id"), "trip_type", "2");
			int[] n = counts(date, last.get("ass"));
			out.add(row("id", last.get("id"), "date", date, "bus_id", b.get("bus_Id"), "driver_id", r.get("driver_id"),
					"latitude", last.get("lat"), "langitude", last.get("lng"), "cur_speed", last.get("speed"),
					"status", t.isEmpty() ? "0" : t.get("status"), "trip_type", r.get("trip_type"), "bus_name", b.get("name"),
					"plate_number", b.get("plate_number"), "pickup_route_id", pick.get("route_id"), "drop_route_id", drop.get("route_id"),
					"pickup_route", pick.get("route_name"), "drop_route", drop.get("route_name"),
					"driver_name", d.get("name"), "driver_mobile", d.get("mobile"), "driver_image", d.get("photo"),
					"no_of_students", String.valueOf(n[0]), "no_of_present", String.valueOf(n[1]), "no_of_absent", String.valueOf(n[2]),
					"trip_status", t.isEmpty() ? "0" : t.get("status"), "bus_status", b.get("status")));
		}
		return list(out);
	}

	/** Students on a route assignment, and how many were marked present / absent on that date. */
	private int[] counts(String date, String ass) {
		int[] n = new int[3];
		for (Map<String, String> p : riders) {
			if (p.get("user_type").equals("1") && rides(p, ass)) {
				n[0]++;
				String in = att(date, ass, p.get("id"), "1").get("in_status");
				if ("1".equals(in)) n[1]++;
				if ("2".equals(in)) n[2]++;
			}
		}
		return n;
	}

	private Object coordinatesByDate(String from, String to, String assIds) {
		List<String> ids = Arrays.asList(assIds.split(","));
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> c : coords) {
			if (ids.contains(c.get("ass")) && between(c.get("added_on"), from, to)) {
				Map<String, String> r = route(c.get("ass"));
				out.add(row("cur_speed", c.get("speed"), "added_on", c.get("added_on"), "trip_type", r.get("trip_type"),
						"bus_name", bus(r.get("bus_id")).get("name"), "driver_id", r.get("driver_id"), "route_id", r.get("route_id"),
						"driver_name", driver(r.get("driver_id")).get("name")));
			}
		}
		return list(out);
	}

	private Object arrivalDeparture(String busId, String from, String to) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> t : trips) {
			Map<String, String> r = route(t.get("ass"));
			if (busId.equals(r.get("bus_id")) && between(t.get("date"), from, to)) {
				boolean pickup = r.get("trip_type").equals("1");
				out.add(row("date", t.get("date"), "pickup_start_time", pickup ? t.get("start") : null,
						"pickup_end_time", pickup ? t.get("end") : null, "drop_start_time", pickup ? null : t.get("start"),
						"drop_end_time", pickup ? null : t.get("end"), "trip_type", r.get("trip_type"),
						"route_name", r.get("route_name"), "driver_name", driver(r.get("driver_id")).get("name")));
			}
		}
		return list(out);
	}

	/** One row per route assignment, with that date's trip times when the trip was run. */
	private Object driverStatus(String date, String branch) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : ours(branch) ? routes : NONE) {
			Map<String, String> t = find(trips, "date", date, "ass", r.get("route_bus_ass_id"));
			Map<String, String> b = bus(r.get("bus_id"));
			boolean pickup = r.get("trip_type").equals("1");
			String in = "0", outAtt = "0";
			for (Map<String, String> a : attendance) {
				if (a.get("att_date").equals(date) && a.get("ass").equals(r.get("route_bus_ass_id"))) {
					if (!a.get("in_status").equals("0")) in = "1";
					if (!a.get("out_status").equals("0")) outAtt = "1";
				}
			}
			out.add(row("bus_id", r.get("bus_id"), "emp_id", r.get("driver_id"), "route_id", r.get("route_id"),
					"bus_name", b.get("name"), "emp_name", driver(r.get("driver_id")).get("name"), "route_name", r.get("route_name"),
					"trip_type", r.get("trip_type"), "pickup_start_time", pickup ? t.get("start") : null,
					"pickup_end_time", pickup ? t.get("end") : null, "drop_start_time", pickup ? null : t.get("start"),
					"drop_end_time", pickup ? null : t.get("end"), "trip_status", t.get("status"),
					"qr_status", t.isEmpty() ? "0" : t.get("qr"), "status", b.get("status"), "in_att", in, "out_att", outAtt));
		}
		return list(out);
	}

	private Object routeList(String branch) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : ours(branch) ? routes : NONE) {
			int stops = 0;
			for (Map<String, String> p : riders) {
				if (rides(p, r.get("route_bus_ass_id"))) stops++;
			}
			out.add(row("route_id", r.get("route_id"), "trip_type", r.get("trip_type"), "route_name", r.get("route_name"),
					"start_time", r.get("start_time"), "end_time", r.get("end_time"), "route_bus_ass_id", r.get("route_bus_ass_id"),
					"stop_count", String.valueOf(stops), "route_distance", r.get("route_distance"),
					"bus_name", bus(r.get("bus_id")).get("name"), "driver_name", driver(r.get("driver_id")).get("name")));
		}
		return list(out);
	}

	private Object stopList(String ass) {
		List<Map<String, String>> out = new ArrayList<>();
		Map<String, String> r = route(ass);
		for (Map<String, String> p : riders) {
			if (rides(p, ass)) {
				out.add(row("assigned_id", p.get("id"), "stop_name", p.get("name"), "latitude", p.get("lat"), "langitude", p.get("lng"),
						"assigned_type", p.get("user_type").equals("1") ? "student" : "teacher", "contact_num", p.get("contact"),
						"bus_name", bus(r.get("bus_id")).get("name"), "driver_name", driver(r.get("driver_id")).get("name")));
			}
		}
		return list(out);
	}

	// ---------------------------------------------------------------- attendance and students

	private Object dailyReport(String ass, String date) {
		List<Map<String, String>> out = new ArrayList<>();
		Map<String, String> r = route(ass);
		for (Map<String, String> a : attendance) {
			if (a.get("ass").equals(ass) && a.get("att_date").equals(date)) {
				Map<String, String> p = rider(a.get("student_id"), a.get("user_type"));
				out.add(row("att_id", a.get("att_id"), "att_date", date, "student_id", a.get("student_id"), "student_name", p.get("name"),
						"photo", p.get("photo"), "user_type", a.get("user_type"), "in_status", a.get("in_status"),
						"out_status", a.get("out_status"), "parent_contact", p.get("contact"),
						"driver_name", driver(r.get("driver_id")).get("name"), "trip_type", r.get("trip_type")));
			}
		}
		return list(out);
	}

	private Object attendanceByRoute(String ass, String userType) {
		List<Map<String, String>> out = new ArrayList<>();
		Map<String, String> r = route(ass);
		for (Map<String, String> p : riders) {
			if (p.get("user_type").equals(userType) && rides(p, ass)) {
				Map<String, String> a = att(today(), ass, p.get("id"), userType);
				out.add(row("student_id", p.get("id"), "name", p.get("name"), "photo", p.get("photo"), "student_code", p.get("code"),
						"student_iqama", p.get("iqama"), "trip_type", r.get("trip_type"), "bus_name", bus(r.get("bus_id")).get("name"),
						"driver_name", driver(r.get("driver_id")).get("name"),
						"in_status", a.isEmpty() ? "0" : a.get("in_status"), "out_status", a.isEmpty() ? "0" : a.get("out_status")));
			}
		}
		return list(out);
	}

	/** Today's attendance record of a rider on a route assignment, created when missing. */
	private Map<String, String> todaysRecord(Map<String, String> f) {
		String ass = f.get("routebus_ass_id"), id = f.get("student_id"), type = f.get("user_type");
		if (route(ass).isEmpty() || rider(id, type).isEmpty()) return null;
		Map<String, String> a = att(today(), ass, id, type);
		if (a.isEmpty()) {
			a = row("att_id", nextId(attendance, "att_id"), "att_date", today(), "ass", ass, "student_id", id, "user_type", type,
					"in_status", "0", "out_status", "0", "in_time", null, "out_time", null, "fence_in", null);
			attendance.add(a);
		}
		return a;
	}

	private Object updateAttendance(Map<String, String> f) {
		if (!need(f, "trip_type", "routebus_ass_id", "student_id", "user_type", "in_status", "out_status")) return code(false);
		Map<String, String> a = todaysRecord(f);
		if (a == null) return code(false);
		a.put("in_status", f.get("in_status").trim());
		a.put("out_status", f.get("out_status").trim());
		a.put("in_time", a.get("in_status").equals("0") ? "null" : clock(f.get("in_status_time")));
		a.put("out_time", a.get("out_status").equals("0") ? "null" : clock(f.get("out_status_time")));
		return code(true);
	}

	/** Out-box: the rider is checked out (got off) now. */
	private Object updateOutbox(Map<String, String> f) {
		if (!need(f, "trip_type", "routebus_ass_id", "student_id", "user_type")) return code(false);
		Map<String, String> a = todaysRecord(f);
		if (a == null) return code(false);
		a.put("out_status", "1");
		a.put("out_time", clock(null));
		return code(true);
	}

	private Object studentsByTripType(String busId, String tripType) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> p : riders) {
			boolean on = false;
			for (Map<String, String> r : routes) {
				on |= r.get("bus_id").equals(busId) && r.get("trip_type").equals(tripType) && rides(p, r.get("route_bus_ass_id"));
			}
			if (on && p.get("user_type").equals("1")) out.add(row("bus_id", busId, "student_id", p.get("id"), "name", p.get("name")));
		}
		return list(out);
	}

	private Object misbehaveByBus(String busId) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : misbehaviour) {
			if (m.get("bus_id").equals(busId)) {
				Map<String, String> p = rider(m.get("student_id"), "1");
				Map<String, String> r = find(routes, "bus_id", busId);
				out.add(row("date", m.get("date"), "name", p.isEmpty() ? m.get("name") : p.get("name"), "details", m.get("details"),
						"student_code", p.get("code"), "bus_name", bus(busId).get("name"), "driver_name", driver(r.get("driver_id")).get("name"),
						"class_name", find(classes, "class_id", p.get("class_id")).get("name"),
						"section_name", find(sections, "section_id", p.get("section_id")).get("name")));
			}
		}
		return list(out);
	}

	private Object misbehaviourInsert(Map<String, String> f) {
		if (!need(f, "date", "bus_id", "student_id", "name", "details")) return code(false);
		misbehaviour.add(row("id", nextId(misbehaviour, "id"), "date", f.get("date").trim(), "bus_id", f.get("bus_id").trim(),
				"student_id", f.get("student_id").trim(), "name", f.get("name"), "details", f.get("details")));
		return code(true);
	}

	private Object waitingTime(String branch, String from, String to, String classId, String sectionId) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> a : attendance) {
			Map<String, String> p = rider(a.get("student_id"), a.get("user_type"));
			if (ours(branch) && a.get("user_type").equals("1") && classId.equals(p.get("class_id"))
					&& sectionId.equals(p.get("section_id")) && between(a.get("att_date"), from, to)) {
				String date = a.get("att_date");
				out.add(row("student_id", p.get("id"), "in_status", a.get("in_status"), "att_date", date, "out_status", a.get("out_status"),
						"student_name", p.get("name"), "trip_type", route(a.get("ass")).get("trip_type"),
						"in_status_time", stamp(date, a.get("in_time")), "out_status_time", stamp(date, a.get("out_time")),
						"fence_in_time", stamp(date, a.get("fence_in"))));
			}
		}
		return list(out);
	}

	private Object staffHistory(String empId, String from, String to) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> a : staffAttendance) {
			if (a.get("emp_id").equals(empId) && between(a.get("att_date"), from, to)) {
				String date = a.get("att_date");
				out.add(row("att_id", a.get("att_id"), "att_date", date, "emp_id", empId, "in_status", a.get("in_status"),
						"out_status", a.get("out_status"), "in_time", a.get("in_time"), "out_time", a.get("out_time"),
						"updated_on", date + " " + (a.get("out_time").equals("00:00:00") ? a.get("in_time") : a.get("out_time")),
						"added_on", date + " " + a.get("in_time")));
			}
		}
		return list(out);
	}

	// ---------------------------------------------------------------- drivers, fuel, messages

	private Object listDrivers(String branch, String division) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> d : drivers) {
			if (ours(branch, division)) out.add(row("driver_id", d.get("driver_id"), "name", d.get("name"), "mobile", d.get("mobile"), "photo", d.get("photo")));
		}
		return list(out);
	}

	private Object driverMerit(String month, String branch, String division) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> g : ratings) {
			Map<String, String> d = driver(g.get("driver_id"));
			if (ours(branch, division) && g.get("month").equalsIgnoreCase(month) && !d.isEmpty()) {
				out.add(row("driver_id", d.get("driver_id"), "name", d.get("name"), "photo", d.get("photo"), "mobile", d.get("mobile"),
						"speed_limit", g.get("speed_limit"), "rash_driving", g.get("rash_driving"), "time_maitanance", g.get("time_maitanance")));
			}
		}
		return list(out);
	}

	private Object driverPerformance(String month, String acId) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> g : performance) {
			if (g.get("month").equalsIgnoreCase(month) && g.get("ac_id").equals(acId)) {
				out.add(row("performance_id", g.get("performance_id"), "driver_id", g.get("driver_id"),
						"driver_name", driver(g.get("driver_id")).get("name"), "over_speed", g.get("over_speed"),
						"sudden_break", g.get("sudden_break"), "driver_punctuality", g.get("driver_punctuality"),
						"driver_attendance", g.get("driver_attendance"), "feedback", g.get("feedback")));
			}
		}
		return list(out);
	}

	private Object performanceLogs(String performanceId) {
		return list(copies(perfLogs, "performance_id", performanceId));
	}

	/** Petty cash of one driver, or of all drivers when the driver id is empty, for one purpose. */
	private Object pettyCash(String from, String to, String driverId, String purpose, String branch) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> c : petty) {
			if (ours(branch) && between(c.get("date"), from, to) && c.get("amount_for").equalsIgnoreCase(purpose)
					&& (driverId.isEmpty() || driverId.equals(c.get("driver_id")))) {
				out.add(row("id", c.get("id"), "date", c.get("date"), "driver_id", c.get("driver_id"), "amount_given", c.get("amount_given"),
						"amount_spend", c.get("amount_spend"), "balance", c.get("balance"), "invoice_doc", c.get("invoice_doc"),
						"amount_for", c.get("amount_for"), "driver_name", driver(c.get("driver_id")).get("name"),
						"bus_name", bus(c.get("bus_id")).get("name")));
			}
		}
		return list(out);
	}

	/** One history row per sent message; recipients by name ("parent" = a student's, "teacher" = a teacher). */
	private Object sendMessage(Map<String, String> f) {
		if (!need(f, "Msg", "MsgTo", "Type", "branch_id", "division_id") || !ours(f.get("branch_id").trim(), f.get("division_id").trim())) {
			return code(false);
		}
		String[] to = f.get("MsgTo").split(","), type = f.get("Type").split(",");
		if (to.length != type.length) return code(false);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < to.length; i++) {
			Map<String, String> p = rider(to[i].trim(), type[i].trim().equals("teacher") ? "2" : "1");
			names.add(p.isEmpty() ? to[i].trim() : p.get("name"));
		}
		messages.add(row("message_id", nextId(messages, "message_id"), "msg_to", String.join(", ", names), "msg_type", f.get("Type"),
				"role_type", "admin", "comment", f.get("Msg"), "updated_at", LocalDateTime.now().format(STAMP)));
		return code(true);
	}

	private Object messageHistory(String from, String to, String branch, String division) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : messages) {
			if (ours(branch, division) && between(m.get("updated_at"), from, to)) out.add(new LinkedHashMap<>(m));
		}
		return list(out);
	}

	// ---------------------------------------------------------------- uploaded files

	/** Serves a placeholder for a file name the data refers to: a small solid PNG, or a one-page PDF. */
	private void upload(HttpExchange ex, String dir, String name) throws IOException {
		List<Map<String, String>> t = dir.equals("driver") ? drivers : dir.equals("student") ? riders
				: dir.equals("petty_invoice") ? petty : dir.equals("contract") ? contracts : NONE;
		String key = dir.equals("petty_invoice") ? "invoice_doc" : dir.equals("contract") ? "document" : "photo";
		boolean known = false;
		for (Map<String, String> r : t) {
			known |= name.equals(v(r, key).trim()) && !name.isEmpty() && !name.equals("null");
		}
		if (!known) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else if (name.toLowerCase().matches(".*\\.(png|jpe?g|gif)")) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) img.setRGB(x, y, rgb);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(ex, 200, "image/png", png.toByteArray());
		} else {
			send(ex, 200, "application/pdf", pdf());
		}
	}

	private static byte[] pdf() {
		String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>"};
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
		}
		int start = b.length();
		b.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	// ---------------------------------------------------------------- lookups and helpers

	/** First row whose fields equal the given key/value pairs, else an empty (read-only) row. */
	private static Map<String, String> find(List<Map<String, String>> t, String... kv) {
		for (Map<String, String> r : t) {
			boolean all = true;
			for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1] != null && kv[i + 1].equals(r.get(kv[i]));
			if (all) return r;
		}
		return Collections.emptyMap();
	}

	/** Copies of the rows whose field equals value (all rows when key is null). */
	private static List<Map<String, String>> copies(List<Map<String, String>> t, String key, String value) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : t) {
			if (key == null || value.equals(r.get(key))) out.add(new LinkedHashMap<>(r));
		}
		return out;
	}

	private Map<String, String> bus(String id) {
		return find(buses, "bus_Id", id);
	}

	private Map<String, String> driver(String id) {
		return find(drivers, "driver_id", id);
	}

	private Map<String, String> route(String ass) {
		return find(routes, "route_bus_ass_id", ass);
	}

	private Map<String, String> rider(String id, String userType) {
		return find(riders, "id", id, "user_type", userType);
	}

	private static boolean rides(Map<String, String> rider, String ass) {
		return Arrays.asList(rider.get("ass").split(",")).contains(ass);
	}

	private Map<String, String> att(String date, String ass, String id, String userType) {
		return find(attendance, "att_date", date, "ass", ass, "student_id", id, "user_type", userType);
	}

	private static String nextId(List<Map<String, String>> t, String key) {
		int max = 0;
		for (Map<String, String> r : t) {
			try {
				max = Math.max(max, Integer.parseInt(r.get(key)));
			} catch (NumberFormatException e) {
				// non-numeric ids are skipped
			}
		}
		return String.valueOf(max + 1);
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	private static String day(String stamp) {
		return stamp.length() >= 10 ? stamp.substring(0, 10) : stamp;
	}

	/** Inclusive date range on the yyyy-MM-dd part of a date or timestamp. */
	private static boolean between(String date, String from, String to) {
		return date != null && day(date).compareTo(from) >= 0 && day(date).compareTo(to) <= 0;
	}

	private static String stamp(String date, String time) {
		return time == null || time.equals("null") || time.isEmpty() ? "null" : date + " " + time;
	}

	/** The HH:mm:ss part of a posted "yyyy-MM-dd HH:mm:ss", else the current time. */
	private static String clock(String posted) {
		String[] parts = posted == null ? new String[0] : posted.trim().split(" ");
		if (parts.length == 2 && CLOCK.matcher(parts[1]).matches()) return parts[1];
		return LocalDateTime.now().format(STAMP).substring(11);
	}

	private static String v(Map<String, String> r, String key) {
		String s = r.get(key);
		return s == null ? "null" : s;
	}

	private static Map<String, String> row(String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put(kv[i], kv[i + 1] == null ? "null" : kv[i + 1]);
		}
		return r;
	}

	private static Map<String, Object> code(boolean ok) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("responsecode", ok ? "1" : "0");
		return r;
	}

	private static Map<String, Object> list(List<Map<String, String>> rows) {
		Map<String, Object> r = code(!rows.isEmpty());
		r.put("result_arr", rows);
		return r;
	}

	// ---------------------------------------------------------------- JSON

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			String sep = "";
			for (Object e : (List<?>) o) {
				b.append(sep);
				write(b, e);
				sep = ",";
			}
			b.append(']');
		} else {
			quote(b, o == null ? "null" : String.valueOf(o));
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c == '\r') b.append("\\r");
			else if (c == '\t') b.append("\\t");
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}

	/** Minimal JSON reader: objects, arrays and strings; numbers, true, false and null become their text. */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				char close = c == '{' ? '}' : ']';
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == close) i++;
				else do {
					skip();
					if (close == '}') {
						String k = string();
						skip();
						expect(':');
						m.put(k, value());
					} else {
						l.add(value());
					}
					skip();
				} while (next(',', close));
				return close == '}' ? m : l;
			}
			if (c == '"') return string();
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			if (start == i) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
			return s.substring(start, i);
		}

		/** Consumes a separator (true) or the closing bracket (false). */
		private boolean next(char sep, char close) {
			char c = s.charAt(i++);
			if (c != sep && c != close) throw new IllegalArgumentException("JSON: expected '" + close + "' at " + (i - 1));
			return c == sep;
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					char e = s.charAt(i++);
					if (e == 'u') {
						b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
					} else {
						b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + (i - 1));
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
