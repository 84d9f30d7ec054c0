// A replacement of the app's API server for local runs and tests: the in-memory data it answers
// from (agents, clients, options, notifications, referral requests, leaves), seeded from
// stubs/agent-data.json, plus a log of everything the app sent.
package com.jalvivex.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state of the server. Every public method is synchronized on the store; the server also
 * holds the store's lock while it computes a reply, so tests may change the data between requests.
 */
public class AgentStore {
    /** Seed file, relative to the project root. */
    public static final String SEED_FILE = "stubs/agent-data.json";
    /** The date-time format the app sends and reads: "2015-06-01 20:00:00 -0700". */
    public static final DateTimeFormatter ZONED =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    /** Format of a client's referral_time (sorts as text). */
    public static final DateTimeFormatter REFERRAL_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    /** Urgency key that returns the client instead of rating it. */
    public static final int RETURN_URGENCY = 8;
    /** The client fields the app reads from a ClientList item. */
    public static final String[] CLIENT_KEYS = {"user_id", "first_name", "last_name",
            "urgency_name", "urgency_index", "lead_address", "lead_price", "lead_mls_num", "email",
            "alt_email", "main_phone", "home_phone", "office_phone", "cell_phone", "lead_content",
            "referral_time"};

    public static class Agent {
        public String id, email, password, phone, name, photo = "", photo50 = "";
        public boolean isAgent = true;
        /** A locked account can't sign in (-203). */
        public boolean locked;
        public String deviceToken;
        public Leave recurringLeave, futureLeave;
        /** When the agent last came back early (end/leave); it ends the leave window holding it. */
        public Instant returnedAt;
    }

    public static class Client {
        public String id, agentId;
        /** The string fields by their wire keys (see CLIENT_KEYS), plus zip and property_link. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        public int urgencyIndex = -1;
        /** Last action key logged with update/event; -99 = none. */
        public int currentStatus = -99;
        /** Year → notes, newest first; each note is a list of lines. */
        public final TreeMap<Integer, List<List<String>>> notes = new TreeMap<>();
        public final List<Instant> reminders = new ArrayList<>();
        public boolean autoReminder;

        public String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }

        public String name() {
            return (get("first_name") + " " + get("last_name")).trim();
        }
    }

    public static class Notification {
        public String agentId, messageId, type, clientId, title, content;
        /** "yyyy-MM-dd HH:mm:ss Z". */
        public String requestTime;
        public Instant expires;
        public boolean read;
    }

    public static class Referral {
        public String agentId, messageId, clientId, zip, city, price;
        public Instant expires;
        /** open, pending, accepted, declined or taken. */
        public String status = "open";
        /** Accepting answers 2 (pending) instead of 1 when set. */
        public boolean needsApproval;
    }

    public static class Leave {
        public boolean recurring;
        /** As the app sent them, "yyyy-MM-dd HH:mm:ss Z". */
        public String start, end;
        /** 0 = Sunday … 6 = Saturday; empty for a future leave. */
        public final Set<Integer> days = new TreeSet<>();
        public OffsetDateTime startAt, endAt;
    }

    /** One request the app sent: the path under services/agentappapi/ and its decoded form. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    public final Map<String, Agent> agents = new LinkedHashMap<>();
    public final Map<String, Client> clients = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Referral> referrals = new ArrayList<>();
    public final Map<Integer, String> sortOptions = new LinkedHashMap<>();
    public final Map<Integer, String> urgencies = new LinkedHashMap<>();
    public final Map<Integer, String> categories = new LinkedHashMap<>();
    /** Action lists by message type ("n5", …); "" is the default list. */
    public final Map<String, Map<Integer, String>> actions = new LinkedHashMap<>();
    public int newestVersion, oldestVersion;
    public String forceMessage = "This version is no longer supported. Please update.";
    public String suggestMessage = "A new version is available.";

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
    private Clock clock = Clock.systemDefaultZone();

    // ---- loading

    /** The seed file: system property agentstub.data, else stubs/agent-data.json from the cwd. */
    public static AgentStore seed() throws IOException {
        String prop = System.getProperty("agentstub.data");
        Path path = Paths.get(prop != null ? prop : SEED_FILE);
        if (prop == null && !Files.exists(path)) {
            path = Paths.get("..", SEED_FILE);
        }
        return load(path);
    }

    public static AgentStore load(Path file) throws IOException {
        return fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static AgentStore fromJson(String json) {
        try {
            AgentStore s = new AgentStore();
            JSONObject root = new JSONObject(json);
            JSONObject v = root.optJSONObject("versions");
            if (v != null) {
                s.setVersions(v.optInt("newest"), v.optInt("oldest"));
                s.forceMessage = v.optString("forceMessage", s.forceMessage);
                s.suggestMessage = v.optString("suggestMessage", s.suggestMessage);
            }
            readOptions(root.optJSONArray("sortOptions"), s.sortOptions);
            readOptions(root.optJSONArray("urgencies"), s.urgencies);
            readOptions(root.optJSONArray("categories"), s.categories);
            JSONObject acts = root.optJSONObject("actions");
            if (acts != null) {
                for (Iterator<String> it = acts.keys(); it.hasNext(); ) {
                    String type = it.next();
                    readOptions(acts.getJSONArray(type), s.actionList(type));
                }
            }
            JSONArray arr = root.optJSONArray("agents");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Agent a = s.addAgent(o.getString("id"), o.getString("email"),
                        o.getString("password"), o.optString("phone"), o.optString("name"),
                        o.optBoolean("isAgent", true));
                a.photo = o.optString("photo");
                a.photo50 = o.optString("photo50", a.photo);
            }
            arr = root.optJSONArray("clients");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Map<String, String> f = new LinkedHashMap<>();
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals("notes") && !k.equals("agent_id")) {
                        f.put(k, o.getString(k));
                    }
                }
                Client c = s.addClient(o.optString("agent_id", null), f);
                JSONObject notes = o.optJSONObject("notes");
                for (Iterator<String> it = notes == null ? null : notes.keys();
                        it != null && it.hasNext(); ) {
                    String year = it.next();
                    JSONArray list = notes.getJSONArray(year);
                    List<List<String>> yearNotes = new ArrayList<>();
                    for (int j = 0; j < list.length(); j++) {
                        JSONArray lines = list.getJSONArray(j);
                        List<String> note = new ArrayList<>();
                        for (int k = 0; k < lines.length(); k++) {
                            note.add(lines.getString(k));
                        }
                        yearNotes.add(note);
                    }
                    c.notes.put(Integer.valueOf(year), yearNotes);
                }
            }
            arr = root.optJSONArray("notifications");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Notification n = s.addNotification(o.getString("agent_id"),
                        o.getString("MessageID"), o.getString("MessageType"),
                        o.optString("ClientID"), o.optString("MessageTitle"),
                        o.optString("MessageContent"), o.getString("RequestDateTimeZone"),
                        parseZoned(o.getString("expires")));
                n.read = o.optInt("HasRead") == 1;
            }
            arr = root.optJSONArray("referralRequests");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Referral r = s.addReferral(o.getString("agent_id"), o.getString("message_id"),
                        o.getString("client_id"), o.optString("zip"), o.optString("city"),
                        o.optString("price"), parseZoned(o.getString("expires")));
                r.status = o.optString("status", "open");
                r.needsApproval = o.optBoolean("needsApproval");
            }
            return s;
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad agent data: " + e.getMessage(), e);
        }
    }

    private static void readOptions(JSONArray arr, Map<Integer, String> into)
            throws JSONException {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            into.put(o.getInt("Key"), o.getString("Value"));
        }
    }

    public static Instant parseZoned(String s) {
        return OffsetDateTime.parse(s, ZONED).toInstant();
    }

    // ---- clock

    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized Clock clock() {
        return clock;
    }

    public synchronized Instant now() {
        return clock.instant();
    }

    // ---- agents and clients

    public synchronized Agent addAgent(String id, String email, String password, String phone,
            String name, boolean isAgent) {
        Agent a = new Agent();
        a.id = id;
        a.email = email;
        a.password = password;
        a.phone = phone;
        a.name = name;
        a.isAgent = isAgent;
        agents.put(id, a);
        return a;
    }

    public synchronized Agent agent(String id) {
        return id == null ? null : agents.get(id);
    }

    public synchronized Agent agentByEmail(String email) {
        for (Agent a : agents.values()) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** Matches on the last 10 digits, so "+1 (555) 123-4567" finds 5551234567. */
    public synchronized Agent agentByPhone(String phone) {
        String want = lastDigits(phone);
        for (Agent a : agents.values()) {
            if (!want.isEmpty() && want.equals(lastDigits(a.phone))) {
                return a;
            }
        }
        return null;
    }

    private static String lastDigits(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /**
     * Adds (or replaces) a client of the agent (null agentId = unassigned, e.g. a referral not yet
     * accepted). fields uses the wire keys; user_id is required, urgency_index is read from it.
     */
    public synchronized Client addClient(String agentId, Map<String, String> fields) {
        Client c = new Client();
        c.agentId = agentId;
        c.fields.putAll(fields);
        c.id = fields.get("user_id");
        String u = fields.get("urgency_index");
        c.urgencyIndex = u == null || u.isEmpty() ? -1 : Integer.parseInt(u);
        c.fields.remove("urgency_index");
        clients.put(c.id, c);
        return c;
    }

    public synchronized Client client(String id) {
        return id == null ? null : clients.get(id);
    }

    public synchronized List<Client> clientsOf(String agentId) {
        List<Client> out = new ArrayList<>();
        for (Client c : clients.values()) {
            if (agentId != null && agentId.equals(c.agentId)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Adds a note (lines) to the client's notes of the year of now, as the newest one. */
    public synchronized void addNote(Client c, List<String> lines) {
        int year = LocalDate.now(clock).getYear();
        c.notes.computeIfAbsent(year, y -> new ArrayList<>()).add(0, new ArrayList<>(lines));
    }

    // ---- options and versions

    public synchronized void setVersions(int newest, int oldestSupported) {
        newestVersion = newest;
        oldestVersion = oldestSupported;
    }

    public synchronized Map<Integer, String> actionList(String messageType) {
        return actions.computeIfAbsent(messageType.toLowerCase(Locale.US),
                t -> new LinkedHashMap<>());
    }

    // ---- notifications and referral requests

    public synchronized Notification addNotification(String agentId, String messageId,
            String type, String clientId, String title, String content, String requestTime,
            Instant expires) {
        Notification n = new Notification();
        n.agentId = agentId;
        n.messageId = messageId;
        n.type = type;
        n.clientId = clientId;
        n.title = title;
        n.content = content;
        n.requestTime = requestTime;
        n.expires = expires;
        notifications.add(n);
        return n;
    }

    public synchronized Notification notification(String messageId) {
        for (Notification n : notifications) {
            if (n.messageId.equals(messageId)) {
                return n;
            }
        }
        return null;
    }

    public synchronized Referral addReferral(String agentId, String messageId, String clientId,
            String zip, String city, String price, Instant expires) {
        Referral r = new Referral();
        r.agentId = agentId;
        r.messageId = messageId;
        r.clientId = clientId;
        r.zip = zip;
        r.city = city;
        r.price = price;
        r.expires = expires;
        referrals.add(r);
        return r;
    }

    public synchronized Referral referral(String messageId) {
        for (Referral r : referrals) {
            if (r.messageId.equals(messageId)) {
                return r;
            }
        }
        return null;
    }

    // ---- leave

    /** {LeaveStatus, LeftMinutes} at the store's clock; LeftMinutes is -1 with nothing planned. */
    public synchronized int[] leaveStatus(Agent a) {
        Instant now = now();
        Instant activeEnd = null;
        Instant nextStart = null;
        for (Instant[] w : leaveWindows(a, now)) {
            if (a.returnedAt != null && !a.returnedAt.isBefore(w[0])
                    && a.returnedAt.isBefore(w[1])) {
                continue;
            }
            if (!w[0].isAfter(now)) {
                activeEnd = activeEnd == null || w[1].isAfter(activeEnd) ? w[1] : activeEnd;
            } else if (nextStart == null || w[0].isBefore(nextStart)) {
                nextStart = w[0];
            }
        }
        if (activeEnd != null) {
            return new int[] {1, minutesUntil(now, activeEnd)};
        }
        return new int[] {0, nextStart == null ? -1 : minutesUntil(now, nextStart)};
    }

    /** The leave windows of the agent that have not ended yet (recurring: the next 8 days). */
    private List<Instant[]> leaveWindows(Agent a, Instant now) {
        List<Instant[]> out = new ArrayList<>();
        Leave f = a.futureLeave;
        if (f != null && f.endAt.toInstant().isAfter(now)) {
            out.add(new Instant[] {f.startAt.toInstant(), f.endAt.toInstant()});
        }
        Leave r = a.recurringLeave;
        if (r != null) {
            ZoneOffset off = r.startAt.getOffset();
            LocalDate today = now.atOffset(off).toLocalDate();
            for (int d = -1; d <= 7; d++) {
                LocalDate day = today.plusDays(d);
                if (r.days.contains(day.getDayOfWeek().getValue() % 7)) {
                    Instant s = day.atTime(r.startAt.toLocalTime()).atOffset(off).toInstant();
                    Instant e = day.atTime(r.endAt.withOffsetSameInstant(off).toLocalTime())
                            .atOffset(off).toInstant();
                    if (e.isAfter(now)) {
                        out.add(new Instant[] {s, e});
                    }
                }
            }
        }
        return out;
    }

    static int minutesUntil(Instant now, Instant t) {
        long s = Duration.between(now, t).getSeconds();
        return (int) Math.max(1, (s + 59) / 60);
    }

    // ---- what the app sent

    public void recordRequest(String path, Map<String, String> params) {
        requests.add(new Request(path, params));
    }

    /** Every request received, in order. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The decoded forms of the requests sent to one path (e.g. "get/clientlist"), in order. */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) {
                out.add(r.params);
            }
        }
        return out;
    }

    /** The last request sent to the path, or null. */
    public Map<String, String> lastRequest(String path) {
        List<Map<String, String>> l = requests(path);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    public void clearRequests() {
        requests.clear();
    }

    /** Keeps an accepted action (a tracked call, a reminder, …) under its path. */
    public synchronized void record(String path, Map<String, String> params) {
        records.computeIfAbsent(path, p -> new ArrayList<>())
                .add(Collections.unmodifiableMap(new LinkedHashMap<>(params)));
    }

    /** The actions the server accepted on a path (requests answered with Code 0 only). */
    public synchronized List<Map<String, String>> recorded(String path) {
        List<Map<String, String>> l = records.get(path);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    public List<Map<String, String>> trackedCalls() {
        return recorded("track/calls/v2");
    }

    public List<Map<String, String>> trackedSms() {
        return recorded("track/sms");
    }

    public List<Map<String, String>> trackedEmails() {
        return recorded("track/email");
    }

    public List<Map<String, String>> reservedAfterCalls() {
        return recorded("reserve/aftercall/notification");
    }

    public List<Map<String, String>> events() {
        return recorded("update/event");
    }

    public List<Map<String, String>> reminders() {
        return recorded("add/reminder/v2");
    }

    /** The device token registered for the account with that email, or null. */
    public synchronized String deviceToken(String email) {
        Agent a = agentByEmail(email);
        return a == null ? null : a.deviceToken;
    }
}
