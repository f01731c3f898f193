/*
 * Holds per-brand state in maps keyed by strings such as bid:device, plus counters that bump()
 * raises from 1 upward. Every entry point is synchronized on the one store, so the server's
 * handler threads take turns with these maps and the seed. api() maps the path to a kind and
 * returns null when no kind matches. Otherwise it records the query, answers logs before any brand
 * check, rejects a bid or bid_e that differs from the seed, and then dispatches by kind. reset()
 * clears all state and, only when asked, rereads the seed file. setSection() replaces one seed
 * section and converts sent_minutes_ago in a notifications array.
 */
package com.welmetix.stub;

import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in back end's memory and endpoint logic (see {@link StubBackend}). It keeps what the
 * library tells it (subscriptions, events, users, sessions, stop-push status, scheduled pushes,
 * stats, logs, ratings) and answers from that and from the seed file of its one brand. Every
 * request is also recorded under a kind, as its query parameters plus host and path.
 */
class StubStore {

    private static final List<String> LIFECYCLE_EVENTS = Arrays.asList("install", "update", "app_launch");

    private final String seedFile;
    private JSONObject seed;
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private final Map<String, JSONObject> subscriptions = new HashMap<>(); // by bid:device
    private final Map<String, JSONObject> users = new HashMap<>();         // by bid:device
    private final Map<String, String> stopStatus = new HashMap<>();        // by bid:device
    private final List<JSONObject> schedules = new ArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();

    StubStore(String seedFile) throws Exception {
        this.seedFile = seedFile;
        loadSeed();
    }

    private void loadSeed() throws Exception {
        seed = new JSONObject(new String(StubBackend.readAll(new FileInputStream(seedFile)), "UTF-8"));
        stampSendTimes(seed.getJSONArray("notifications"));
    }

    /** Turns each item's "sent_minutes_ago" into a fixed send_time and time, local clock. */
    private static void stampSendTimes(JSONArray items) throws JSONException {
        long now = new Date().getTime();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("sent_minutes_ago")) {
                String sent = format(new Date(now - item.getLong("sent_minutes_ago") * 60000L));
                item.remove("sent_minutes_ago");
                item.put("send_time", sent);
                item.put("time", sent);
            }
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    // ---- admin ----

    synchronized void record(String kind, String host, String path, Map<String, String> q) throws JSONException {
        JSONObject r = new JSONObject();
        for (Map.Entry<String, String> e : q.entrySet()) {
            r.put(e.getKey(), e.getValue());
        }
        r.put("host", host);
        r.put("path", path);
        List<JSONObject> list = records.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            records.put(kind, list);
        }
        list.add(r);
    }

    synchronized JSONArray records(String kind) {
        List<JSONObject> list = records.get(kind);
        return list == null ? new JSONArray() : new JSONArray(list);
    }

    synchronized void reset(boolean reloadSeed) throws Exception {
        records.clear();
        subscriptions.clear();
        users.clear();
        stopStatus.clear();
        schedules.clear();
        counters.clear();
        if (reloadSeed) {
            loadSeed();
        }
    }

    synchronized void setSection(String section, Object value) throws JSONException {
        if (section.equals("notifications") && value instanceof JSONArray) {
            stampSendTimes((JSONArray) value);
        }
        seed.put(section, value);
    }

    // ---- the library's endpoints ----

    /** Records the request and answers it, or returns null for an unknown path. */
    synchronized JSONObject api(String host, String path, Map<String, String> q) throws JSONException {
        String kind = KINDS.get(path);
        if (kind == null) {
            return null;
        }
        record(kind, host, path, q);
        if (kind.equals("logs")) {
            return logs(q);
        }
        if (!knownBrand(q)) {
            return new JSONObject().put("Authentication", "failed").put("message", "Unknown brand or wrong bid_e");
        }
        String device = brand() + ":" + first(q, "device_id", "deviceID");
        switch (kind) {
            case "settings": return settings();
            case "clicks": return click(q);
            case "subscriptions": return subscribe(device, q);
            case "events": return event(device, q);
            case "users": return user(device, q);
            case "sessions": return session(device, q);
            case "notifications": return inbox(q);
            case "schedules": return schedule(q);
            case "stop": return stop(device, q);
            case "stats": return stats(q);
            default: return ratings(q);
        }
    }

    private static final Map<String, String> KINDS = new HashMap<>();
    static {
        KINDS.put("/mobile/api_v2/settings", "settings");
        KINDS.put("/mobile/api/fetch_click", "clicks");
        KINDS.put("/mobile/api/android_subscribe", "subscriptions");
        KINDS.put("/mobile/api/event", "events");
        KINDS.put("/mobile/api/user", "users");
        KINDS.put("/mobile/api/userSessions", "sessions");
        KINDS.put("/mobile/api/notifications", "notifications");
        KINDS.put("/mobile/api/schedule", "schedules");
        KINDS.put("/mobile/api/demoAppPush", "schedules");
        KINDS.put("/mobile/api/stopReceivingPushApp", "stop");
        KINDS.put("/mobile/api/stats", "stats");
        KINDS.put("/mobile/api/rating", "ratings");
        KINDS.put("/brand/device_logs/show_log", "logs");
    }

    private int brand() throws JSONException {
        return seed.getJSONObject("brand").getInt("bid");
    }

    private boolean knownBrand(Map<String, String> q) throws JSONException {
        JSONObject b = seed.getJSONObject("brand");
        return String.valueOf(b.getInt("bid")).equals(q.get("bid")) && b.getString("bid_e").equals(q.get("bid_e"));
    }

    private static String first(Map<String, String> q, String... keys) {
        for (String k : keys) {
            if (q.get(k) != null && !q.get(k).isEmpty() && !q.get(k).equals("null")) {
                return q.get(k);
            }
        }
        return "";
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("Authentication", "success");
    }

    private static JSONObject section(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data.put("Authentication", "success"));
    }

    /** The sections as SettingsFetchTask applies them; chat_window goes out as JSON text. */
    private JSONObject settings() throws JSONException {
        JSONArray campaigns = new JSONArray(seed.getJSONArray("banner").toString());
        for (int i = 0; i < campaigns.length(); i++) {
            campaigns.getJSONObject(i).put("brandID", String.valueOf(brand()));
        }
        JSONObject bot = new JSONObject(seed.getJSONObject("bot").toString());
        bot.put("chat_window", bot.get("chat_window").toString());
        return new JSONObject()
                .put("banner", section(new JSONObject().put("notifications", campaigns)))
                .put("push", section(new JSONObject().put("push_details", seed.getJSONObject("push"))))
                .put("events", section(new JSONObject().put("status", seed.getJSONObject("events").getString("status"))))
                .put("bot", section(new JSONObject().put("settings", bot)))
                .put("logs", new JSONObject().put("status", seed.getJSONObject("logs").getInt("status")));
    }

    /** The seed's click for this advertising id or package; an empty id when there is none. */
    private JSONObject click(Map<String, String> q) throws JSONException {
        JSONArray clicks = seed.optJSONArray("clicks");
        for (int i = 0; clicks != null && i < clicks.length(); i++) {
            JSONObject c = clicks.getJSONObject(i);
            boolean byGaId = !c.optString("ga_id").isEmpty() && c.optString("ga_id").equals(q.get("ga_id"));
            if (byGaId || c.optString("package").equals(q.get("package"))) {
                return success().put("nv_anal_id", c.getString("nv_anal_id"));
            }
        }
        return success().put("nv_anal_id", "");
    }

    private JSONObject subscribe(String device, Map<String, String> q) throws JSONException {
        String token = first(q, "subscriptionId");
        if (token.isEmpty()) {
            return new JSONObject().put("Authentication", "failed").put("message", "subscriptionId missing");
        }
        JSONObject old = subscriptions.put(device, new JSONObject().put("token", token)
                .put("userID", first(q, "userID")).put("device_id", first(q, "device_id")).put("clickID", first(q, "clickID")));
        String message = old == null ? "Subscribed" : old.getString("token").equals(token) ? "Subscription updated" : "Token replaced";
        return success().put("message", message).put("subscribers", subscriptions.size());
    }

    /** Account reflects the brand's events switches; event_count is this device's tally. */
    private JSONObject event(String device, Map<String, String> q) throws JSONException {
        JSONObject events = seed.getJSONObject("events");
        String name = first(q, "event_name");
        String account = "success";
        if (name.isEmpty()) {
            account = "Event name missing";
        } else if (!"1".equals(events.optString("status"))) {
            account = "Events inactive.";
        } else if (LIFECYCLE_EVENTS.contains(name) && !"1".equals(events.optString("lifecycle_events", "1"))) {
            account = "Life cycle events inactive. Upgrade now.";
        }
        int count = 0;
        if (account.equals("success")) {
            count = bump("event:" + device + ":" + name);
        }
        return success().put("Account", account).put("event_count", count);
    }

    private JSONObject user(String device, Map<String, String> q) throws JSONException {
        String userId = first(q, "userID");
        if (userId.isEmpty()) {
            return success().put("Account", "User ID missing");
        }
        JSONObject old = users.put(device, new JSONObject().put("userID", userId).put("userParams", first(q, "userParams")));
        JSONObject sub = subscriptions.get(device);
        if (sub != null) {
            sub.put("userID", userId);
        }
        return success().put("Account", "success").put("message", old == null ? "User created" : "User updated");
    }

    private JSONObject session(String device, Map<String, String> q) throws JSONException {
        JSONObject user = users.get(device);
        if (user == null || !user.getString("userID").equals(first(q, "userID"))) {
            return success().put("Account", "User not found");
        }
        return success().put("Account", "success").put("sessions", bump("session:" + device + ":" + user.getString("userID")));
    }

    /** The brand's items plus this subscription's scheduled pushes that are due, newest first. */
    private JSONObject inbox(Map<String, String> q) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray seeded = seed.getJSONArray("notifications");
        for (int i = 0; i < seeded.length(); i++) {
            items.add(seeded.getJSONObject(i));
        }
        String token = first(q, "subscriptionId");
        Date now = new Date();
        for (JSONObject s : schedules) {
            Date due = parse(s.getString("time"));
            if (!token.isEmpty() && token.equals(s.getString("subscriptionID")) && due != null && !due.after(now)) {
                items.add(new JSONObject().put("nid", s.getString("notificationID")).put("type", "1")
                        .put("title", s.optString("title")).put("message", s.optString("message"))
                        .put("url", s.optString("url")).put("icon", s.optString("icon")).put("target", "1")
                        .put("send_time", format(due)).put("time", format(due)).put("actionParams", new JSONArray()));
            }
        }
        JSONObject[] sorted = items.toArray(new JSONObject[0]);
        Arrays.sort(sorted, (a, b) -> b.optString("send_time").compareTo(a.optString("send_time")));
        return success().put("data", new JSONArray(Arrays.asList(sorted)));
    }

    private static Date parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    private JSONObject schedule(Map<String, String> q) throws JSONException {
        String token = first(q, "subscriptionID");
        String nid = first(q, "notificationID");
        String time = first(q, "time");
        if (token.isEmpty() || nid.isEmpty() || time.isEmpty()) {
            return new JSONObject().put("Authentication", "failed").put("message", "subscriptionID, notificationID and time are required");
        }
        boolean replaced = false;
        for (int i = 0; i < schedules.size(); i++) {
            if (schedules.get(i).getString("subscriptionID").equals(token) && schedules.get(i).getString("notificationID").equals(nid)) {
                schedules.remove(i);
                replaced = true;
                break;
            }
        }
        schedules.add(new JSONObject(q));
        return success().put("message", "Notification " + nid + (replaced ? " rescheduled for " : " scheduled for ") + time)
                .put("responseType", replaced ? "rescheduled" : "scheduled").put("status_code", "200");
    }

    /** status 1 stops pushes for the device, 0 resumes them; the message says what changed. */
    private JSONObject stop(String device, Map<String, String> q) throws JSONException {
        String status = first(q, "status");
        if (!status.equals("0") && !status.equals("1") || first(q, "device_id").isEmpty()) {
            return new JSONObject().put("Authentication", "failed").put("message", "device_id and status 0/1 are required");
        }
        String before = stopStatus.containsKey(device) ? stopStatus.get(device) : "0";
        stopStatus.put(device, status);
        String message = status.equals(before)
                ? (status.equals("1") ? "Push notifications already stopped" : "Push notifications already active")
                : (status.equals("1") ? "Push notifications stopped" : "Push notifications resumed");
        return success().put("message", message).put("status", status);
    }

    /** Push stats carry "type" (views, clicks, inbox_click), in-app stats "action". */
    private JSONObject stats(Map<String, String> q) throws JSONException {
        String stat = first(q, "type", "action");
        String nid = first(q, "notificationID");
        if (stat.isEmpty() || nid.isEmpty()) {
            return new JSONObject().put("Authentication", "failed").put("message", "type/action and notificationID are required");
        }
        return success().put("notificationID", nid).put("stat", stat).put("total", bump("stat:" + nid + ":" + stat));
    }

    private JSONObject ratings(Map<String, String> q) throws JSONException {
        String rating = first(q, "rating");
        return rating.isEmpty() ? new JSONObject().put("Authentication", "failed").put("message", "rating missing")
                : success().put("rating", rating);
    }

    /** Logs carry no key; they are taken for the seed's brand while its logs switch is 0. */
    private JSONObject logs(Map<String, String> q) throws JSONException {
        JSONObject error;
        try {
            error = new JSONObject(first(q, "error"));
        } catch (JSONException e) {
            return new JSONObject().put("response", "failed").put("message", "error is not a JSON object");
        }
        if (error.optInt("bid") != brand() || seed.getJSONObject("logs").getInt("status") != 0) {
            return new JSONObject().put("response", "rejected");
        }
        return new JSONObject().put("response", "success").put("logged", bump("logs"));
    }

    private int bump(String key) {
        Integer n = counters.get(key);
        counters.put(key, n == null ? 1 : n + 1);
        return counters.get(key);
    }

    // ---- web pages ----

    /** The chat page for the brand's story; null (a 404) for another brand or story. */
    synchronized String chatPage(Map<String, String> q) throws JSONException {
        JSONObject bot = seed.getJSONObject("bot");
        if (!String.valueOf(brand()).equals(q.get("brandID")) || !bot.getString("chat_app_id").equals(q.get("storyID"))) {
            return null;
        }
        String name = bot.getJSONObject("chat_window").optString("bot_name", "Chat");
        return "<!DOCTYPE html><html><head><title>" + name + "</title></head><body>"
                + "<div id='log'><p class='bot'>Hi, I am " + name + ". How can I help?</p></div>"
                + "<input id='say'><button onclick=\"var t=document.getElementById('say').value;"
                + "document.getElementById('log').innerHTML+='<p class=me>'+t+'</p><p class=bot>Thanks, an agent will reply soon.</p>'\">Send</button>"
                + "</body></html>";
    }

    /** The survey for a campaign of the brand; its question is the campaign's description. */
    synchronized String surveyPage(Map<String, String> q) throws JSONException {
        if (!String.valueOf(brand()).equals(q.get("brandid"))) {
            return null;
        }
        JSONArray banner = seed.getJSONArray("banner");
        for (int i = 0; i < banner.length(); i++) {
            JSONObject c = banner.getJSONObject(i);
            if (c.getString("notificationID").equals(q.get("notificationid"))) {
                return "<!DOCTYPE html><html><head><title>Survey</title></head><body>"
                        + "<h3>" + c.getString("description") + "</h3>"
                        + "<button onclick=\"NV.stopShowAgain('rated-5')\">Great</button>"
                        + "<button onclick=\"NV.stopShowAgain('rated-1')\">Poor</button>"
                        + "<a href=\"#\" onclick=\"NV.openWeb('" + c.getString("actionUrl") + "')\">" + c.getString("actionText") + "</a>"
                        + "</body></html>";
            }
        }
        return null;
    }
}
