/*
 * Serves every path under /api/ from one handler. handle matches the bearer header against the
 * drivers' access tokens, and answer dispatches on the path after /api/, building JSON from the
 * in-memory data. Both steps run under the instance lock, so concurrent requests apply their
 * reports and booking changes one at a time. Any exception, such as an unknown action or a booking
 * that belongs to another driver, becomes a 500 whose body is the quoted exception text.
 * bookingAnswer and tanAnswer work on copies, while unlock, partial-lock and lock reports change
 * the stored booking that later syncs return; InvalidStateDetected is only recorded.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the car sharing back end (the API hosts in the app's request classes), on
 * 127.0.0.1. It answers from its own data file (backend-data.json beside this class: drivers with
 * their access tokens, bookings with their contract type groups and TAN codes) in the JSON shapes
 * that the app's parsers read, refuses a request without a known bearer token with 401, and keeps
 * each vehicle report, which changes that booking's state for the next sync.
 *
 * In the data file, booking times are given in minutes from now ("startInMinutes",
 * "endInMinutes") and TAN code periods in half-hour periods from now ("periodOffset").
 *
 * Start: mvn -q exec:java -Dexec.mainClass=standin.backend.BackendStandIn -Dexec.classpathScope=test
 * [-Dexec.args="PORT [DATA_FILE]"]; the port defaults to 8089.
 */
public class BackendStandIn {

    private final HttpServer server;
    private final JSONObject data;
    /** Each vehicle report received, in order: {"action": path, "body": the posted JSON}. */
    public final List<JSONObject> reports = new ArrayList<>();

    public BackendStandIn(int port, String dataJson) throws IOException, JSONException {
        data = new JSONObject(dataJson);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static String defaultData() throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("backend-data.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String json = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : defaultData();
        new BackendStandIn(port, json);
        System.out.println("Back-end stand-in on http://127.0.0.1:" + port + "/api/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                String driver = driverFor(exchange.getRequestHeaders().getFirst("Authorization"));
                if (driver == null) {
                    status = 401;
                    answer = "{\"message\":\"Authorization has been denied for this request.\"}";
                } else {
                    answer = answer(driver, exchange).toString();
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = JSONObject.quote(String.valueOf(e));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String driverFor(String authorization) throws JSONException {
        JSONArray drivers = data.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            if (("Bearer " + driver.getString("accessToken")).equals(authorization)) {
                return driver.getString("driverHashId");
            }
        }
        return null;
    }

    private Object answer(String driver, HttpExchange exchange) throws Exception {
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (action) {
            case "DriverMaster/GetBookingForDriver":
                JSONArray bookings = new JSONArray();
                for (JSONObject booking : bookings()) {
                    if (booking.getString("driverHashId").equals(query.get("driverHashId"))) {
                        bookings.put(bookingAnswer(booking));
                    }
                }
                return new JSONObject().put("data", bookings).put("totalRecords", bookings.length());
            case "VTS/GetHelpDeskNo":
                return new JSONObject().put("data", data.getString("helpDeskNo"));
            case "VTS/GetAllContactTypeGroupInfromation":
                return new JSONObject().put("data", booking(driver, query.get("bookingHashId")).getJSONArray("contractTypeGroups"));
            case "BookingMaster/GetTanCodes":
                return new JSONObject().put("data", tanAnswer(booking(driver, query.get("bookingHashId")), null));
            case "BookingMaster/GetTanCodesOutsideOfBooking":
                return new JSONObject().put("data", tanAnswer(booking(driver, query.get("bookingHashId")), Integer.valueOf(query.get("HalfHourPeriod"))));
            case "VTS/UnLockVehicle":
            case "VTS/PartialLockVehicle":
            case "VTS/LockVehicle":
            case "VTS/InvalidStateDetected":
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String bookingHashId = body.has("BookingMasterHashId") ? body.getString("BookingMasterHashId") : body.getString("BookingHashId");
                JSONObject booking = booking(driver, bookingHashId);
                reports.add(new JSONObject().put("action", action).put("query", exchange.getRequestURI().getRawQuery()).put("body", body));
                if (action.equals("VTS/UnLockVehicle")) {
                    booking.put("isUnlock", true).put("isLock", false).put("bookingStatus", "RUNNING").put("isBookingRunning", true);
                } else if (action.equals("VTS/PartialLockVehicle")) {
                    booking.put("isLock", true).put("isUnlock", false);
                } else if (action.equals("VTS/LockVehicle")) {
                    booking.put("isLock", true).put("isUnlock", false).put("bookingStatus", "FINISHED")
                            .put("isBookingRunning", false).put("isBookingFinished", true);
                }
                return new JSONObject().put("success", true);
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private List<JSONObject> bookings() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("bookings");
        for (int i = 0; i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        return list;
    }

    private JSONObject booking(String driver, String bookingHashId) throws JSONException {
        for (JSONObject booking : bookings()) {
            if (booking.getString("bookingIdHashId").equals(bookingHashId) && booking.getString("driverHashId").equals(driver)) {
                return booking;
            }
        }
        throw new IllegalArgumentException("no booking " + bookingHashId);
    }

    /** The booking as the app reads it: times in CET "dd-MM-yyyy HH:mm", without the stand-in's own keys. */
    private static JSONObject bookingAnswer(JSONObject booking) throws JSONException {
        JSONObject answer = new JSONObject(booking.toString());
        answer.remove("driverHashId");
        answer.remove("contractTypeGroups");
        answer.remove("tan");
        answer.put("bookingStartDateTime", cetFromNow(answer.remove("startInMinutes")));
        answer.put("bookingEndDateTime", cetFromNow(answer.remove("endInMinutes")));
        return answer;
    }

    private static String cetFromNow(Object minutes) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("CET"));
        return format.format(new Date(System.currentTimeMillis() + ((Number) minutes).longValue() * 60000L));
    }

    /** The booking's TAN data; with a period, only the codes of that half-hour period. */
    private static JSONObject tanAnswer(JSONObject booking, Integer period) throws JSONException {
        JSONObject tan = booking.getJSONObject("tan");
        JSONObject answer = new JSONObject(tan.toString());
        JSONArray codes = new JSONArray();
        JSONArray given = tan.getJSONArray("tanCodes");
        long now = System.currentTimeMillis() / 1000 / 1800;
        for (int i = 0; i < given.length(); i++) {
            JSONObject code = new JSONObject(given.getJSONObject(i).toString());
            int timeSequenceId = (int) (now + code.getInt("periodOffset"));
            code.remove("periodOffset");
            if (period == null || period == timeSequenceId) {
                codes.put(code.put("timeSequenceId", timeSequenceId));
            }
        }
        return answer.put("tanCodes", codes);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
