// A replacement of the app's API server for local runs and tests: an in-process HTTP server on
// 127.0.0.1 that answers every services/agentappapi/... path from the data in an AgentStore.
package com.jalvivex.server;

import com.jalvivex.server.AgentStore.Agent;
import com.jalvivex.server.AgentStore.Client;
import com.jalvivex.server.AgentStore.Leave;
import com.jalvivex.server.AgentStore.Notification;
import com.jalvivex.server.AgentStore.Referral;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(AgentStore)}, point the app at {@link #baseUrl()}, {@link #stop()} at
 * the end. POST bodies and GET query strings are read as form data whatever the Content-Type.
 * Replies are JSON in the envelope the matching app task reads; unknown paths get a 404.
 */
public class AgentApiServer {
    public static final String PREFIX = "/services/agentappapi/";

    /** Paths whose task reads a top-level Code/Message; the others read Response.Code. */
    private static final Set<String> FLAT = new HashSet<>(Arrays.asList("register/device",
            "forgetpwd/v2", "track/notification/time", "rerefer/client", "update/event",
            "update/action/v2", "add/reminder/v2", "track/calls/v2",
            "reserve/aftercall/notification", "track/email", "track/sms", "add/leave",
            "end/leave", "cancel/leave"));
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter US_DATE_TIME =
            DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");

    private final HttpServer http;
    private final ExecutorService executor;
    private volatile AgentStore store;

    /** An API failure: the code and message go into the path's envelope. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private AgentApiServer(AgentStore store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "agent-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 on a free port, answering from the store. */
    public static AgentApiServer start(AgentStore store) throws IOException {
        AgentApiServer s = new AgentApiServer(store);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the base the app's endpoint paths hang off. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public AgentStore store() {
        return store;
    }

    /** Answers from now on from another store, e.g. a fresh copy of the seed. */
    public void setStore(AgentStore store) {
        this.store = store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server on the seed (or the data file given as the first argument). */
    public static void main(String[] args) throws Exception {
        AgentStore store = args.length > 0 ? AgentStore.load(Paths.get(args[0]))
                : AgentStore.seed();
        AgentApiServer server = start(store);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), bodyCharset(ex)), params);
            String path = ex.getRequestURI().getPath();
            Object out = null;
            if (path.startsWith(PREFIX)) {
                String name = path.substring(PREFIX.length());
                store.recordRequest(name, params);
                synchronized (store) {
                    out = dispatch(name, params);
                }
            }
            if (out == null) {
                status = 404;
                out = obj("Code", 404, "Message", "No such API: " + path);
            }
            reply = out.toString();
        } catch (RuntimeException | JSONException e) {
            status = 500;
            reply = "{\"Code\":-500,\"Message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The charset the Content-Type names, else ISO-8859-1 (what the app's text/plain uses). */
    private static Charset bodyCharset(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int i = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
        if (i >= 0) {
            try {
                return Charset.forName(type.substring(i + 8).split(";")[0].trim());
            } catch (RuntimeException ignored) {
                // fall through
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /** Decodes "a=1&b=x+y%2B" into the map: %XX as UTF-8, + as a space. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)),
                    decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s.replace('+', ' ');
        }
    }

    /** Runs the endpoint and wraps its payload in the path's envelope; null = unknown path. */
    private Object dispatch(String path, Map<String, String> p) throws JSONException {
        if (path.equals("unregister")) {
            return unregister(p);
        }
        JSONObject out;
        int code = 0;
        String message = "";
        try {
            out = endpoint(path, p);
            if (out == null) {
                return null;
            }
            message = out.optString("Message", "");
        } catch (ApiError e) {
            out = new JSONObject();
            code = e.code;
            message = e.getMessage();
        }
        if (FLAT.contains(path) || path.equals("update/ar/status")) {
            out.put("Code", code);
            out.put("Message", message);
        }
        if (!FLAT.contains(path)) {
            out.put("Response", obj("Code", code, "Message", code == 0 ? "" : message));
        }
        return out;
    }

    private JSONObject endpoint(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "login/v2": return login(store.agentByEmail(p.get("email")), p.get("pwd"));
            case "smartlogin/v2": return login(store.agentByPhone(p.get("phone")), null);
            case "register/device": return registerDevice(p);
            case "forgetpwd/v2": return forgetPassword(p);
            case "get/token/v2": return obj("Key", "tok-" + agent(p).id + "-"
                    + store.now().getEpochSecond());
            case "check/agentapp/update": return versionCheck(p);
            case "get/pending/notification": return pendingNotifications(p);
            case "get/pendingtime": return pendingTime(p);
            case "track/notification/time": return trackNotification(p);
            case "get/ar/notification": return referralDetail(p);
            case "update/ar/status": return referralReply(p);
            case "get/client/information": return obj("Client", clientInfo(ownClient(p)));
            case "rerefer/client": return rerefer(p);
            case "get/clientlist": return pagedClients(p);
            case "getbyname/clientlist": return searchClients(p);
            case "get/clientprofile": return clientList(List.of(ownClient(p)), 1);
            case "get/relation": return relation(p);
            case "get/client/list": return lastWeekClients(p);
            case "get/sortoptions/v2": return obj("SortOptions", options(store.sortOptions));
            case "get/urgency/v2": return obj("UrgencyList", options(store.urgencies));
            case "get/rtmcategory/v2": return obj("CategoryList", options(store.categories));
            case "update/urgency": return updateUrgency(p);
            case "get/action/v2": return actionList(p);
            case "update/event": return updateEvent(p);
            case "get/notes": return notes(p);
            case "update/action/v2": return saveNote(p);
            case "add/reminder/v2": return addReminder(p);
            case "get/reminder/status/v2": return reminderStatus(p);
            case "track/calls/v2":
            case "reserve/aftercall/notification":
            case "track/email":
            case "track/sms":
                agent(p);
                store.record(path, p);
                return new JSONObject();
            case "add/leave": return addLeave(p);
            case "get/leave/status": return leaveStatus(p);
            case "end/leave": return endLeave(p);
            case "cancel/leave": return cancelLeave(p);
            case "get/last/leaves": return lastLeaves(p);
            default: return null;
        }
    }

    // ---- helpers

    /** {"k1": v1, "k2": v2, ...}. */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        }
        return o;
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(str(p, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Agent agent(Map<String, String> p) {
        Agent a = store.agent(str(p, "agentid"));
        if (a == null) {
            throw new ApiError(-1, "Unknown agent.");
        }
        return a;
    }

    /** The client named by clientid, if it is the agent's; else Code 93. */
    private Client ownClient(Map<String, String> p) {
        Agent a = agent(p);
        Client c = store.client(str(p, "clientid"));
        if (c == null || !a.id.equals(c.agentId)) {
            throw new ApiError(93, "This client is no longer assigned to you.");
        }
        return c;
    }

    private static JSONArray options(Map<Integer, String> map) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            arr.put(obj("Key", e.getKey(), "Value", e.getValue()));
        }
        return arr;
    }

    private String nowText(DateTimeFormatter f) {
        return LocalDateTime.now(store.clock()).format(f);
    }

    // ---- account

    private JSONObject login(Agent a, String password) throws JSONException {
        if (a == null) {
            throw new ApiError(-201, password == null ? "No agent has this phone number."
                    : "The email address does not exist.");
        }
        if (password != null && !a.password.equals(password)) {
            throw new ApiError(-202, "The email and password do not match our records.");
        }
        if (!a.isAgent) {
            throw new ApiError(-200, "You are not an agent.");
        }
        if (a.locked) {
            throw new ApiError(-203, "This account is locked.");
        }
        return obj("AgentID", a.id, "AgentLogin", a.email, "AgentPhoto", a.photo,
                "AgentPhoto50X50", a.photo50, "AgentFullName", a.name);
    }

    private JSONObject registerDevice(Map<String, String> p) {
        Agent a = store.agentByEmail(p.get("email"));
        if (a == null) {
            throw new ApiError(-201, "The email address does not exist.");
        }
        if (str(p, "devicetoken").isEmpty()) {
            throw new ApiError(-1, "The device token is missing.");
        }
        a.deviceToken = str(p, "devicetoken");
        store.record("register/device", p);
        return new JSONObject();
    }

    private JSONArray unregister(Map<String, String> p) {
        Agent a = store.agentByEmail(p.get("email"));
        JSONArray out = new JSONArray();
        if (a != null && a.deviceToken != null && a.deviceToken.equals(str(p, "devicetoken"))) {
            a.deviceToken = null;
            store.record("unregister", p);
            return out.put("The device was unregistered.").put(51).put(0);
        }
        return out.put("This device is not registered for that email.").put(50).put(0);
    }

    private JSONObject forgetPassword(Map<String, String> p) throws JSONException {
        Agent a = store.agentByEmail(p.get("email"));
        if (a == null) {
            throw new ApiError(-201, "The email address does not exist.");
        }
        store.record("forgetpwd/v2", p);
        return obj("Message", "Instructions to reset your password were sent to " + a.email
                + ".");
    }

    private JSONObject versionCheck(Map<String, String> p) throws JSONException {
        int version = intParam(p, "appversion", Integer.MIN_VALUE);
        if (version == Integer.MIN_VALUE) {
            throw new ApiError(-1, "appversion is missing.");
        }
        int status = version < store.oldestVersion ? 1 : version < store.newestVersion ? 2 : 0;
        String msg = status == 1 ? store.forceMessage : status == 2 ? store.suggestMessage
                : "You have the newest version.";
        return obj("UpdateCheck", obj("UpdateStatus", status, "UpdateMessage", msg));
    }

    // ---- notifications and referral requests

    private JSONObject pendingNotifications(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        Instant now = store.now();
        List<Notification> list = new ArrayList<>();
        for (Notification n : store.notifications) {
            if (n.agentId.equals(a.id)) {
                list.add(n);
            }
        }
        list.sort(Comparator.comparing((Notification n) -> AgentStore.parseZoned(n.requestTime))
                .reversed());
        int unread = 0;
        int live = 0;
        JSONArray items = new JSONArray();
        for (Notification n : list) {
            boolean expired = n.expires != null && !now.isBefore(n.expires);
            live += expired ? 0 : 1;
            unread += expired || n.read ? 0 : 1;
            Client c = store.client(n.clientId);
            OffsetDateTime at = OffsetDateTime.parse(n.requestTime, AgentStore.ZONED);
            items.put(obj("ClientName", c == null ? "" : c.name(), "MessageContent", n.content,
                    "MessageID", n.messageId, "MessageType", n.type, "ClientID", n.clientId,
                    "AgentID", n.agentId, "MessageTitle", n.title,
                    "RequestDate", at.toLocalDate().format(US_DATE),
                    "RequestTime", at.toLocalTime().toString(), "RequestDateTimeZone",
                    n.requestTime, "Expired", expired, "Email", c == null ? null : c.get("email"),
                    "Phone", c == null ? null : phone(c), "HasRead", n.read ? 1 : 0));
        }
        JSONObject out = obj("CounterIncludeExpired", list.size(), "CounterExcludeExpired", live,
                "CounterTotal", list.size(), "CounterUnread", unread, "IsActiveAgent", a.isAgent);
        if (!"1".equals(str(p, "countonly"))) {
            out.put("PendingNotificationList", items);
        }
        return out;
    }

    private JSONObject pendingTime(Map<String, String> p) throws JSONException {
        Referral r = store.referral(str(p, "messageid"));
        Notification n = store.notification(str(p, "messageid"));
        Instant expires = r != null ? r.expires : n != null ? n.expires : null;
        if (expires == null) {
            throw new ApiError(-1, "Unknown message.");
        }
        Instant now = store.now();
        return obj("PendingTime", now.isBefore(expires) ? AgentStore.minutesUntil(now, expires)
                : 0);
    }

    private JSONObject trackNotification(Map<String, String> p) {
        Agent a = store.agentByEmail(p.get("email"));
        if (a == null) {
            throw new ApiError(-201, "The email address does not exist.");
        }
        Notification n = store.notification(str(p, "messageid"));
        if (n != null && n.agentId.equals(a.id) && intParam(p, "status", 0) >= 2) {
            n.read = true;
        }
        store.record("track/notification/time", p);
        return new JSONObject();
    }

    private JSONObject referralDetail(Map<String, String> p) throws JSONException {
        Referral r = store.referral(str(p, "messageid"));
        if (r == null || (!str(p, "clientid").isEmpty() && !r.clientId.equals(str(p, "clientid")))) {
            throw new ApiError(-1, "The referral request was not found.");
        }
        Instant now = store.now();
        boolean open = "open".equals(r.status) && now.isBefore(r.expires);
        return obj("Notification", obj("Price", r.price, "Zip", r.zip, "City", r.city,
                "IsAvailable", open, "Timeout",
                open ? r.expires.getEpochSecond() - now.getEpochSecond() : 0));
    }

    private JSONObject referralReply(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        Referral r = store.referral(str(p, "messageid"));
        if (r == null || !r.agentId.equals(a.id) || !r.clientId.equals(str(p, "clientid"))) {
            throw new ApiError(93, "This referral is not yours.");
        }
        String reply = str(p, "replystatus");
        if (!reply.equals("3") && !reply.equals("4")) {
            throw new ApiError(-1, "replystatus must be 3 (yes) or 4 (no).");
        }
        int code;
        String type = str(p, "messagetype").toLowerCase(Locale.US);
        boolean open = "open".equals(r.status) && store.now().isBefore(r.expires);
        if (reply.equals("3") && type.startsWith("test_arrequest_client_")) {
            code = type.endsWith("accepted") ? 1 : type.endsWith("pending") ? 2 : 4;
        } else if (reply.equals("4")) {
            code = open ? 3 : 4;
            r.status = open ? "declined" : r.status;
        } else if ("pending".equals(r.status)) {
            code = 2;
        } else if (!open) {
            code = 4;
        } else if (r.needsApproval) {
            r.status = "pending";
            code = 2;
        } else {
            r.status = "accepted";
            Client c = store.client(r.clientId);
            if (c != null) {
                c.agentId = a.id;
                c.fields.put("referral_time", nowText(AgentStore.REFERRAL_TIME));
            }
            code = 1;
        }
        store.record("update/ar/status", p);
        return obj("UpdatedStatusCode", code);
    }

    // ---- clients

    private static String phone(Client c) {
        for (String k : new String[] {"cell_phone", "main_phone", "office_phone", "home_phone"}) {
            if (!c.get(k).isEmpty()) {
                return c.get(k);
            }
        }
        return "";
    }

    private static JSONObject clientItem(Client c) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : AgentStore.CLIENT_KEYS) {
            o.put(k, k.equals("urgency_index") ? (Object) c.urgencyIndex : c.get(k));
        }
        return o;
    }

    private static JSONObject clientInfo(Client c) throws JSONException {
        return obj("Price", c.get("lead_price"), "Zip", c.get("zip"), "ClientID", c.id,
                "Email", c.get("email"), "Name", c.name(), "Phone", phone(c),
                "PropertyAddress", c.get("lead_address"), "PropertyLink", c.get("property_link"),
                "ReferralTimeString", c.get("referral_time"), "Message", c.get("lead_content"));
    }

    private static JSONObject clientList(List<Client> page, int total) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Client c : page) {
            arr.put(clientItem(c));
        }
        return obj("ClientListObject", obj("ClientCount", total, "ClientList", arr));
    }

    private static final Comparator<Client> NEWEST =
            Comparator.comparing((Client c) -> c.get("referral_time")).reversed();
    private static final Comparator<Client> BY_NAME = Comparator
            .comparing((Client c) -> c.get("last_name").toLowerCase(Locale.US))
            .thenComparing(c -> c.get("first_name").toLowerCase(Locale.US));
    /** Urgency 1 first; unrated (-1) last. */
    private static final Comparator<Client> BY_URGENCY = Comparator
            .comparingInt((Client c) -> c.urgencyIndex < 0 ? Integer.MAX_VALUE : c.urgencyIndex)
            .thenComparing(NEWEST);

    private JSONObject pagedClients(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        int page = intParam(p, "page", 1);
        int size = intParam(p, "size", 10);
        int sort = intParam(p, "sort", 0);
        if (page < 1 || size < 1) {
            throw new ApiError(-1, "page and size must be 1 or more.");
        }
        if (!store.sortOptions.isEmpty() && !store.sortOptions.containsKey(sort)) {
            throw new ApiError(-1, "Unknown sort option " + sort + ".");
        }
        List<Client> list = store.clientsOf(a.id);
        if (sort == 11) {
            LocalDate today = LocalDate.now(store.clock());
            list.removeIf(c -> c.urgencyIndex != 1 && c.reminders.stream().noneMatch(
                    t -> t.atZone(store.clock().getZone()).toLocalDate().equals(today)));
        }
        list.sort(sort == 1 ? NEWEST.reversed() : sort == 2 || sort == 11 ? BY_URGENCY
                : sort == 3 ? BY_NAME : NEWEST);
        int from = Math.min(list.size(), (page - 1) * size);
        return clientList(list.subList(from, Math.min(list.size(), from + size)), list.size());
    }

    private JSONObject searchClients(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        String q = str(p, "input").toLowerCase(Locale.US);
        List<Client> hits = new ArrayList<>();
        for (Client c : store.clientsOf(a.id)) {
            if (!q.isEmpty() && (c.get("first_name").toLowerCase(Locale.US).contains(q)
                    || c.get("last_name").toLowerCase(Locale.US).contains(q)
                    || c.name().toLowerCase(Locale.US).contains(q))) {
                hits.add(c);
            }
        }
        hits.sort(BY_NAME);
        return clientList(hits, hits.size());
    }

    private JSONObject relation(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        Client c = store.client(str(p, "clientid"));
        return obj("Result", c != null && a.id.equals(c.agentId) ? 1 : 0);
    }

    private JSONObject lastWeekClients(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        String since = LocalDateTime.now(store.clock()).minusDays(7)
                .format(AgentStore.REFERRAL_TIME);
        JSONArray arr = new JSONArray();
        for (Client c : store.clientsOf(a.id)) {
            if (c.get("referral_time").compareTo(since) >= 0) {
                arr.put(clientInfo(c));
            }
        }
        return obj("Clients", arr);
    }

    private JSONObject rerefer(Map<String, String> p) {
        ownClient(p).agentId = null;
        store.record("rerefer/client", p);
        return new JSONObject();
    }

    // ---- urgency, actions, notes

    private JSONObject updateUrgency(Map<String, String> p) throws JSONException {
        Client c = ownClient(p);
        int index = intParam(p, "index", Integer.MIN_VALUE);
        String name = store.urgencies.get(index);
        if (name == null) {
            throw new ApiError(-603, "Pick an urgency from the list.");
        }
        if (index == AgentStore.RETURN_URGENCY) {
            if (!store.categories.containsKey(intParam(p, "category", Integer.MIN_VALUE))
                    || str(p, "reason").isEmpty()) {
                throw new ApiError(-603, "Returning a client needs a category and a reason.");
            }
            c.agentId = null;
        } else {
            c.urgencyIndex = index;
            c.fields.put("urgency_name", name);
        }
        store.record("update/urgency", p);
        return obj("UrgencyName", name, "UrgencyIndex", index);
    }

    private JSONObject actionList(Map<String, String> p) throws JSONException {
        Client c = ownClient(p);
        Map<Integer, String> list = store.actions.get(str(p, "messagetype").toLowerCase(Locale.US));
        if (list == null) {
            list = store.actionList("");
        }
        return obj("ActionList", options(list), "CurrentStatus", c.currentStatus);
    }

    /** The name of an action key in any of the action lists, or null. */
    private String actionName(int key) {
        for (Map<Integer, String> list : store.actions.values()) {
            if (list.containsKey(key)) {
                return list.get(key);
            }
        }
        return null;
    }

    private JSONObject updateEvent(Map<String, String> p) {
        Client c = ownClient(p);
        int index = intParam(p, "index", Integer.MIN_VALUE);
        String action = actionName(index);
        String note = str(p, "note");
        if (action == null) {
            throw new ApiError(-1, "Unknown action " + str(p, "index") + ".");
        }
        if (note.isEmpty() && (index == -1 || index == 8)) {
            throw new ApiError(-1, index == 8 ? "A reason is required." : "A note is required.");
        }
        if (index != -1) {
            c.currentStatus = index;
        }
        List<String> lines = new ArrayList<>(List.of(nowText(US_DATE) + " " + action));
        if (!note.isEmpty()) {
            lines.add(note);
        }
        store.addNote(c, lines);
        store.record("update/event", p);
        return new JSONObject();
    }

    private JSONObject saveNote(Map<String, String> p) {
        Client c = ownClient(p);
        int code = intParam(p, "eventcode", 0);
        if (code != 1 && code != 3) {
            throw new ApiError(-1, "eventcode must be 1 (left voicemail) or 3 (talked).");
        }
        List<String> lines = new ArrayList<>(List.of(nowText(US_DATE) + " "
                + (code == 3 ? "Talked to client" : "Left voicemail")));
        if (!str(p, "note").isEmpty()) {
            lines.add(str(p, "note"));
        }
        store.addNote(c, lines);
        store.record("update/action/v2", p);
        return new JSONObject();
    }

    /** One year of notes per request (newest year when year is empty), plus each older year
     * as a key with an empty value: the app queues those from the newest page for "more". */
    private JSONObject notes(Map<String, String> p) throws JSONException {
        Client c = ownClient(p);
        List<Integer> years = new ArrayList<>();
        for (Map.Entry<Integer, List<List<String>>> e : c.notes.descendingMap().entrySet()) {
            if (!e.getValue().isEmpty()) {
                years.add(e.getKey());
            }
        }
        JSONArray out = new JSONArray();
        int i = str(p, "year").isEmpty() ? 0 : years.indexOf(intParam(p, "year", -1));
        if (i >= 0 && i < years.size()) {
            JSONArray notes = new JSONArray();
            for (List<String> note : c.notes.get(years.get(i))) {
                notes.put(new JSONArray(note));
            }
            out.put(obj("Key", String.valueOf(years.get(i)), "Value", notes));
            for (int j = i + 1; j < years.size(); j++) {
                out.put(obj("Key", String.valueOf(years.get(j)), "Value", new JSONArray()));
            }
        }
        return obj("NotesByYears", out);
    }

    // ---- reminders

    private JSONObject addReminder(Map<String, String> p) {
        Client c = ownClient(p);
        String date = str(p, "reminderdate");
        boolean auto = "1".equals(str(p, "isauto"));
        Instant at = null;
        if (date.isEmpty()) {
            if (!auto) {
                throw new ApiError(-112, "The reminder date is missing.");
            }
        } else {
            at = parseReminderDate(date);
            if (at == null) {
                throw new ApiError(-112, "The reminder date is not a valid date.");
            }
            if (!at.isAfter(store.now())) {
                throw new ApiError(-112, "The reminder date must be a future date.");
            }
            String end = str(p, "endtime");
            if (!end.isEmpty()) {
                Instant endAt = parseReminderDate(end);
                if (endAt == null || !endAt.isAfter(at)) {
                    throw new ApiError(-112, "The end time must be after the start time.");
                }
            }
            c.reminders.add(at);
        }
        c.autoReminder |= auto;
        store.record("add/reminder/v2", p);
        return new JSONObject();
    }

    /** "yyyy-MM-dd HH:mm:ss Z", or "MM/dd/yyyy HH:mm" in the server's zone; null if neither. */
    private Instant parseReminderDate(String s) {
        try {
            return AgentStore.parseZoned(s);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(s, US_DATE_TIME).atZone(store.clock().getZone())
                        .toInstant();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private JSONObject reminderStatus(Map<String, String> p) throws JSONException {
        Client c = ownClient(p);
        return obj("Status", obj("DisableRecurring", c.autoReminder, "Today",
                nowText(US_DATE), "Emails", new JSONArray().put(agent(p).email)));
    }

    // ---- leave

    private JSONObject addLeave(Map<String, String> p) {
        Agent a = agent(p);
        Leave l = new Leave();
        try {
            l.startAt = OffsetDateTime.parse(str(p, "starttime"), AgentStore.ZONED);
            l.endAt = OffsetDateTime.parse(str(p, "endtime"), AgentStore.ZONED);
        } catch (DateTimeParseException e) {
            throw new ApiError(-900, "Start and end must look like 2015-06-01 20:00:00 -0700.");
        }
        l.start = str(p, "starttime");
        l.end = str(p, "endtime");
        for (String d : str(p, "days").split(",")) {
            if (!d.trim().isEmpty()) {
                int day = d.trim().matches("[0-6]") ? Integer.parseInt(d.trim()) : -1;
                if (day < 0) {
                    throw new ApiError(-901, "Days must be 0 (Sunday) to 6 (Saturday).");
                }
                l.days.add(day);
            }
        }
        l.recurring = !l.days.isEmpty();
        boolean ordered = l.recurring
                ? l.endAt.withOffsetSameInstant(l.startAt.getOffset()).toLocalTime()
                        .isAfter(l.startAt.toLocalTime())
                : l.endAt.isAfter(l.startAt);
        if (!ordered) {
            throw new ApiError(-900, "The end time must be after the start time.");
        }
        if (!l.recurring && !l.endAt.toInstant().isAfter(store.now())) {
            throw new ApiError(-901, "That leave is already over.");
        }
        a.returnedAt = null;
        if (l.recurring) {
            a.recurringLeave = l;
        } else {
            a.futureLeave = l;
        }
        store.record("add/leave", p);
        return new JSONObject();
    }

    private JSONObject leaveStatus(Map<String, String> p) throws JSONException {
        int[] s = store.leaveStatus(agent(p));
        return obj("LeaveStatus", s[0], "LeftMinutes", s[1]);
    }

    private JSONObject endLeave(Map<String, String> p) {
        Agent a = agent(p);
        Instant now = store.now();
        a.returnedAt = now;
        if (a.futureLeave != null && !a.futureLeave.startAt.toInstant().isAfter(now)) {
            a.futureLeave = null;
        }
        store.record("end/leave", p);
        return new JSONObject();
    }

    private JSONObject cancelLeave(Map<String, String> p) {
        Agent a = agent(p);
        switch (str(p, "leavetype")) {
            case "1": a.recurringLeave = null; break;
            case "0": a.futureLeave = null; break;
            default: throw new ApiError(-1, "leavetype must be 1 (recurring) or 0 (future).");
        }
        store.record("cancel/leave", p);
        return new JSONObject();
    }

    private JSONObject lastLeaves(Map<String, String> p) throws JSONException {
        Agent a = agent(p);
        JSONArray out = new JSONArray();
        for (Leave l : new Leave[] {a.recurringLeave, a.futureLeave}) {
            if (l != null) {
                JSONArray days = new JSONArray();
                for (int d : l.days) {
                    days.put(String.valueOf(d));
                }
                out.put(obj("AgentID", a.id, "PreviousAgentStatus", "0", "StartTime", l.start,
                        "EndTime", l.end, "RecurringDays", days));
            }
        }
        return obj("Leaves", out);
    }
}
