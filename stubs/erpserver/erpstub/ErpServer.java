/*
 * Stand-in for the coaching institute's ERP server: the adminMobile calls the admin app makes, each
 * answered from the data file beside this folder (erp-data.txt) and the request. JDK alone:
 *     java stubs/erpserver/erpstub/ErpServer.java [port]      (no port, or 0: a free one)
 * It listens on 127.0.0.1 only and prints its address; the app reaches it through "serverUrl".
 */
package erpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ErpServer {

    static final List<String> KINDS = Arrays.asList("Admission", "Enquiry", "Billing", "Collection",
            "CurrentDue", "TotalDue", "Lecture", "Exam");
    static final List<String> COUNTED = Arrays.asList("Admission", "Enquiry", "Lecture", "Exam");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    /** A dated record: kind, days before today, branch, course, session, count or amount. */
    static class Record {
        String kind;
        LocalDate date;
        long branch, course, session;
        double value;
    }

    private final Map<String, String[]> users = new HashMap<>();
    private final Map<Long, String> branches = new LinkedHashMap<>();
    private final Map<Long, String> courses = new LinkedHashMap<>();
    private final Map<Long, String> academicSessions = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final List<String[]> batches = new ArrayList<>();
    private final Map<String, String[]> loggedIn = new ConcurrentHashMap<>();
    private final byte[] photo;
    private final HttpServer server;

    public ErpServer(int port, Path dataDir) throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("erp-data.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("user")) {
                users.put(f[1], new String[]{f[2], f[3], f[4], f[5], tail(f, 6)});
            } else if (f[0].equals("branch")) {
                branches.put(Long.parseLong(f[1]), tail(f, 2));
            } else if (f[0].equals("course")) {
                courses.put(Long.parseLong(f[1]), tail(f, 2));
            } else if (f[0].equals("session")) {
                academicSessions.put(Long.parseLong(f[1]), tail(f, 2));
            } else if (f[0].equals("batch")) {
                f[13] = tail(f, 13);
                batches.add(f);
            } else {
                Record r = new Record();
                r.kind = f[0];
                r.date = LocalDate.now().minusDays(Long.parseLong(f[1]));
                r.branch = Long.parseLong(f[2]);
                r.course = Long.parseLong(f[3]);
                r.session = Long.parseLong(f[4]);
                r.value = Double.parseDouble(f[5]);
                records.add(r);
            }
        }
        photo = Files.readAllBytes(dataDir.resolve("photo.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adminMobile/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/adminMobile/".length()).split(";jsessionid=", 2);
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        byte[] reply;
        String type = "application/json; charset=utf-8";
        if (path[0].equals("photo") && path.length == 2 && loggedIn.containsKey(path[1])) {
            reply = photo;
            type = "image/png";
        } else {
            String answer = answer(path[0], path.length == 2 ? path[1] : "", params);
            reply = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    /**
     * The JSON reply to one call, or null for a name the server doesn't know.
     */
    public String answer(String name, String jsessionId, Map<String, String> params) {
        if (name.equals("login")) {
            String[] user = users.get(params.getOrDefault("userName", ""));
            if (user == null || !user[0].equals(params.get("password"))) {
                return error("1", "Invalid username or password");
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            loggedIn.put(session, user);
            return "{\"firstName\":" + quote(user[2]) + ",\"lastName\":" + quote(user[3]) + ",\"photoUrl\":\"/adminMobile/photo\",\"id\":"
                    + quote(user[1]) + ",\"jsessionId\":" + quote(session) + ",\"firstLogin\":false,\"instituteName\":" + quote(user[4]) + "}";
        }
        if (!loggedIn.containsKey(jsessionId)) {
            return error("2", "Your session has ended, please log in again");
        }
        String kind = name.replaceFirst("^Secondary", "").replaceFirst("Filter$", "");
        if (KINDS.contains(kind) && (name.equals(kind) || name.equals(kind + "Filter") || name.equals("Secondary" + kind))) {
            return rows(kind, name.startsWith("Secondary"), params);
        }
        switch (name) {
            case "logout":
                loggedIn.remove(jsessionId);
                return "{\"message\":\"Logged out\"}";
            case "fragment_dashboard":
                StringBuilder figures = new StringBuilder("{");
                for (String k : KINDS) {
                    double sum = 0;
                    for (Record r : select(k, params)) {
                        sum += r.value;
                    }
                    figures.append(quote(k.substring(0, 1).toLowerCase() + k.substring(1))).append(':').append(number(k, sum)).append(',');
                }
                return figures.append("\"batch\":").append(batches.size()).append('}').toString();
            case "filterData":
                return "{\"branchList\":" + list(branches, "branch") + ",\"courseList\":" + list(courses, "course")
                        + ",\"academicSessionList\":" + list(academicSessions, "academicSession") + "}";
            case "batchList":
                List<String> counts = new ArrayList<>();
                for (Map.Entry<Long, String> branch : branches.entrySet()) {
                    long n = batches.stream().filter(b -> Long.parseLong(b[2]) == branch.getKey()).count();
                    counts.add("{\"id\":" + branch.getKey() + ",\"name\":" + quote(branch.getValue()) + ",\"count\":" + n + "}");
                }
                return "[" + String.join(",", counts) + "]";
            case "SecondaryBatchList":
                List<String> rows = new ArrayList<>();
                for (String[] b : batches) {
                    if (b[2].equals(params.get("ID"))) {
                        double payable = Double.parseDouble(b[11]), paid = Double.parseDouble(b[12]);
                        long scheduled = Long.parseLong(b[5]), conducted = Long.parseLong(b[6]);
                        rows.add("{\"id\":" + b[1] + ",\"name\":" + quote(b[13]) + ",\"capacity\":" + b[3] + ",\"totalStudents\":" + b[4]
                                + ",\"lectureScheduled\":" + scheduled + ",\"lectureConducted\":" + conducted + ",\"lecturePeding\":" + (scheduled - conducted)
                                + ",\"examScheduled\":" + b[7] + ",\"examConducted\":" + b[8] + ",\"startDate\":" + quote(b[9]) + ",\"endDate\":" + quote(b[10])
                                + ",\"payableAmount\":" + payable + ",\"paidAmount\":" + paid + ",\"dueAmount\":" + (payable - paid) + "}");
                    }
                }
                return "[" + String.join(",", rows) + "]";
            default:
                return null;
        }
    }

    /**
     * One row per branch, or per course when BRANCH_OR_COURSE is "false"; a secondary call breaks
     * the branch (or course) with the given ID down the other way.
     */
    private String rows(String kind, boolean secondary, Map<String, String> params) {
        boolean byBranch = !"false".equals(params.get("BRANCH_OR_COURSE"));
        boolean groupByBranch = byBranch != secondary;
        Set<Long> chosen = ids(params.get(groupByBranch ? "BRANCHES" : "COURSES"));
        List<Record> selected = select(kind, params);
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Long, String> group : (groupByBranch ? branches : courses).entrySet()) {
            if (chosen != null && !chosen.contains(group.getKey())) {
                continue;
            }
            double sum = 0;
            for (Record r : selected) {
                boolean inGroup = (groupByBranch ? r.branch : r.course) == group.getKey();
                boolean inParent = !secondary || (byBranch ? r.branch : r.course) == Long.parseLong(params.get("ID"));
                if (inGroup && inParent) {
                    sum += r.value;
                }
            }
            rows.add("{\"id\":" + group.getKey() + ",\"name\":" + quote(group.getValue()) + ","
                    + quote(COUNTED.contains(kind) ? "count" : "amount") + ":" + number(kind, sum) + "}");
        }
        return "[" + String.join(",", rows) + "]";
    }

    /**
     * The records of a kind within the call's dates (DURATION, or S_DATES to E_DATES, or all when
     * neither is sent) and its branch, course and session ids (all when none are sent).
     */
    private List<Record> select(String kind, Map<String, String> params) {
        LocalDate today = LocalDate.now(), from = LocalDate.MIN, to = LocalDate.MAX;
        if (params.containsKey("DURATION")) {
            String duration = params.get("DURATION");
            from = duration.equals("2") ? today.withDayOfMonth(1) : duration.equals("3") ? today.withDayOfYear(1) : today;
            to = today;
        } else if (params.containsKey("S_DATES")) {
            from = LocalDate.parse(params.get("S_DATES"), DATE);
            to = LocalDate.parse(params.get("E_DATES"), DATE);
        }
        Set<Long> branchIds = ids(params.get("BRANCHES")), courseIds = ids(params.get("COURSES")),
                sessionIds = ids(params.get("ACADEMIC_SESSIONS"));
        List<Record> selected = new ArrayList<>();
        for (Record r : records) {
            if (r.kind.equals(kind) && !r.date.isBefore(from) && !r.date.isAfter(to)
                    && (branchIds == null || branchIds.contains(r.branch))
                    && (courseIds == null || courseIds.contains(r.course))
                    && (sessionIds == null || sessionIds.contains(r.session))) {
                selected.add(r);
            }
        }
        return selected;
    }

    /** The words from index n on: the names, which may hold spaces, stand last on their lines. */
    private static String tail(String[] words, int n) {
        return String.join(" ", Arrays.copyOfRange(words, n, words.length));
    }

    private static Set<Long> ids(String joined) {
        if (joined == null || joined.isEmpty()) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        for (String id : joined.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        return ids;
    }

    private static String number(String kind, double sum) {
        return COUNTED.contains(kind) ? String.valueOf((long) sum) : String.valueOf(sum);
    }

    private static String list(Map<Long, String> items, String type) {
        List<String> out = new ArrayList<>();
        items.forEach((id, name) -> out.add("{\"id\":" + id + ",\"name\":" + quote(name) + ",\"type\":" + quote(type) + "}"));
        return "[" + String.join(",", out) + "]";
    }

    private static String error(String errorId, String message) {
        return "{\"errorId\":" + quote(errorId) + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        ErpServer server = new ErpServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, Paths.get("stubs/erpserver"));
        System.out.println("ERP stand-in at " + server.url());
    }
}
