package standin;

import com.google.gson.*;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in's whole state (seeded, then changed by the requests) and the JSON views the app's models read.
 * Keys starting with "_" are the stand-in's own and never leave it.
 */
final class State {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String TOKEN_PUSH = "App\\Events\\TokenPush", USER_PUSH = "App\\Events\\UserPush";

    final JsonObject cfg, terms, csa;
    final List<JsonObject> users, contracts, tariffs, groups, services, extraServices, news, tickets, surveys, feed,
            records, hotSpots, centers, expressCards, orders = new ArrayList<>();
    final Map<String, String> tokens = new HashMap<>();      // token -> user id
    final Map<String, String> codes = new HashMap<>();       // phone or e-mail -> last code sent there
    final Map<String, JsonObject> pending = new HashMap<>(); // "kind:key" -> a step waiting for its code or key
    final Map<String, JsonElement> reports = new HashMap<>(); // usage / available-services key -> result
    private final Socket socket;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-later");
        t.setDaemon(true);
        return t;
    });
    final Random rnd = new SecureRandom();
    String baseUrl = "http://127.0.0.1/";
    private int seq = 100000;

    State(JsonObject seed, Socket socket) {
        this.socket = socket;
        cfg = seed.getAsJsonObject("config");
        terms = seed.getAsJsonObject("terms");
        csa = seed.getAsJsonObject("csa");
        users = list(seed, "users");
        contracts = list(seed, "contracts");
        tariffs = list(seed, "tariffs");
        groups = list(seed, "tariff_groups");
        services = list(seed, "services");
        extraServices = list(seed, "extra_services");
        news = list(seed, "news");
        tickets = list(seed, "tickets");
        surveys = list(seed, "surveys");
        feed = list(seed, "feed");
        records = list(seed, "records");
        hotSpots = list(seed, "hot_spots");
        centers = list(seed, "service_centers");
        expressCards = list(seed, "express_cards");
        for (JsonObject c : contracts) if (isNull(c, "_charged_at")) c.addProperty("_charged_at", now());
        for (JsonObject f : feed) if (!f.has("id")) f.addProperty("id", nextId());
        later.scheduleWithFixedDelay(() -> {
            synchronized (this) {
                try { tick(); } catch (Exception e) { e.printStackTrace(); }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    // ---- small JSON helpers ----

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static boolean isNull(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull(); }

    static String s(JsonObject o, String k) {
        if (isNull(o, k)) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        try { return isNull(o, k) ? 0 : Double.parseDouble(s(o, k).replace(',', '.')); } catch (NumberFormatException e) { return 0; }
    }

    static int i(JsonObject o, String k) { return (int) d(o, k); }

    static boolean b(JsonObject o, String k) {
        if (isNull(o, k)) return false;
        String v = s(o, k);
        return v.equals("true") || v.equals("1");
    }

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String str) return new JsonPrimitive(str);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean bool) return new JsonPrimitive(bool);
        if (v instanceof Collection<?> c) {
            JsonArray a = new JsonArray();
            for (Object x : c) a.add(j(x));
            return a;
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }

    /** A JSON object from key/value pairs. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], j(kv[k + 1]));
        return o;
    }

    /** Keys of the app's own models that start with "_" (DataAssomiOrder). */
    private static final Set<String> MODEL_KEYS = Set.of("_srvcode", "_contract_application_id");

    /** A deep copy without the stand-in's own "_" keys. */
    static JsonElement pub(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(pub(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
            if (!en.getKey().startsWith("_") || MODEL_KEYS.contains(en.getKey())) o.add(en.getKey(), pub(en.getValue()));
        return o;
    }

    static JsonObject pubObj(JsonObject o) { return pub(o).getAsJsonObject(); }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    static double round2(double v) { return Math.round(v * 100) / 100.0; }

    int cfgInt(String k, int def) { return cfg.has(k) ? i(cfg, k) : def; }

    // ---- time, ids, codes ----

    static String now() { return LocalDateTime.now().format(DATE); }

    static LocalDateTime parse(String s) {
        if (s == null) return null;
        return s.length() == 10 ? LocalDateTime.parse(s + " 00:00:00", DATE) : LocalDateTime.parse(s, DATE);
    }

    String nextId() { return String.valueOf(++seq); }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) sb.append(rnd.nextInt(10));
        return sb.toString();
    }

    /** "Sends" a code to a phone or e-mail: it goes to the log (for a person) and to lastCode (for tests). */
    String sendCode(String to, String how, int length) {
        String code = digits(length);
        codes.put(to, code);
        System.out.println("standin: " + how + " to " + to + ": code " + code);
        return code;
    }

    // ---- users, tokens ----

    JsonObject userByToken(String token) { return tokens.containsKey(token) ? userById(tokens.get(token)) : null; }

    JsonObject userById(String id) {
        for (JsonObject u : users) if (id.equals(s(u, "id"))) return u;
        return null;
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject u : users) if (phone != null && phone.equals(s(u, "phone"))) return u;
        return null;
    }

    String issueToken(JsonObject u) {
        String t = hex(20);
        tokens.put(t, s(u, "id"));
        return t;
    }

    void revokeTokens(JsonObject u) { tokens.values().removeIf(id -> id.equals(s(u, "id"))); }

    List<String> contractIds(JsonObject u) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : arr(u, "_contracts")) ids.add(e.getAsString());
        return ids;
    }

    List<JsonObject> userContracts(JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : contractIds(u)) { JsonObject c = contract(id); if (c != null) out.add(c); }
        return out;
    }

    List<JsonObject> owners(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : users) if (contractIds(u).contains(s(c, "id"))) out.add(u);
        return out;
    }

    JsonObject pendingSurvey(JsonObject u) {
        for (JsonObject sv : surveys) {
            boolean done = false;
            for (JsonElement e : arr(u, "_surveys_done")) done |= e.getAsString().equals(s(sv, "id"));
            if (!done) return sv;
        }
        return null;
    }

    JsonObject userView(JsonObject u) {
        JsonObject v = pubObj(u);
        Set<String> channels = new LinkedHashSet<>();
        for (JsonObject c : userContracts(u)) if (!isNull(c, "_region")) channels.add(s(c, "_region"));
        v.add("public_channels", j(new ArrayList<>(channels)));
        v.addProperty("contracts_count", contractIds(u).size());
        v.addProperty("is_sms_2fa_enabled", 0);
        JsonObject survey = pendingSurvey(u);
        v.add("survey", survey == null ? JsonNull.INSTANCE : pub(survey));
        return v;
    }

    void addFeed(JsonObject u, String type, String title, String body) {
        String t = now();
        feed.add(o("id", nextId(), "user_id", s(u, "id"), "type", type, "created_at", t, "updated_at", t,
                "pretty_info", o("title", title, "body", body)));
    }

    // ---- catalogue ----

    JsonObject contract(String id) {
        for (JsonObject c : contracts) if (s(c, "id").equals(id)) return c;
        return null;
    }

    JsonObject tariff(int id) {
        for (JsonObject t : tariffs) if (i(t, "id") == id) return t;
        return null;
    }

    JsonObject tariffByBtk(String btk) {
        for (JsonObject t : tariffs) if (s(t, "btk_id").equals(btk)) return t;
        return null;
    }

    JsonObject group(int id) {
        for (JsonObject g : groups) if (i(g, "id") == id) return g;
        return null;
    }

    String groupName(JsonObject t) { return t == null ? "" : s(group(i(t, "group_id")), "name"); }

    JsonObject service(String srvcode) {
        for (JsonObject sv : services) if (s(sv, "srvcode").equals(srvcode)) return sv;
        return null;
    }

    List<JsonObject> apps(JsonObject c) { return list(c, "applications"); }

    JsonObject appTariff(JsonObject a) { return tariff(i(a, "_tariff")); }

    JsonObject connected(JsonObject a, String srvcode) {
        for (JsonElement e : arr(a, "_services")) if (s(e.getAsJsonObject(), "srvcode").equals(srvcode)) return e.getAsJsonObject();
        return null;
    }

    /** Services of the catalogue this application's tariff group may have and does not have yet. */
    List<JsonObject> availableServices(JsonObject a) {
        List<JsonObject> out = new ArrayList<>();
        String g = groupName(appTariff(a));
        for (JsonObject sv : services)
            if (connected(a, s(sv, "srvcode")) == null && arr(sv, "groups").contains(new JsonPrimitive(g))) out.add(sv);
        return out;
    }

    /** Tariffs the application may change to: same group, same client kind, still sold. */
    List<JsonObject> availableTariffs(JsonObject c, JsonObject a) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject cur = appTariff(a);
        int corporate = i(c, "client_type") == 0 ? 0 : 1;
        for (JsonObject t : tariffs)
            if (cur != null && t != cur && i(t, "group_id") == i(cur, "group_id") && b(t, "orderable")
                    && i(t, "is_archival") == 0 && i(t, "is_corporate") == corporate) out.add(t);
        return out;
    }

    /** The date from which the next tariff change is allowed, or null when it is allowed now. */
    LocalDateTime tariffChangeSince(JsonObject a) {
        if (isNull(a, "_tariff_changed_at")) return null;
        LocalDateTime since = parse(s(a, "_tariff_changed_at")).plusDays(cfgInt("tariff_change_days", 30));
        return since.isAfter(LocalDateTime.now()) ? since : null;
    }

    JsonObject pendingDelayed(JsonObject a, String flow, String target) {
        for (JsonElement e : arr(a, "delayed_actions")) {
            JsonObject da = e.getAsJsonObject();
            if (flow.equals(s(da, "flow")) && target.equals(s(da, "_target"))) return da;
        }
        return null;
    }

    // ---- balance ----

    /** Charges the daily share of the monthly price for every whole day since the last charge. */
    void charge(JsonObject c) {
        LocalDateTime last = parse(s(c, "_charged_at"));
        long days = java.time.Duration.between(last, LocalDateTime.now()).toDays();
        if (days <= 0) return;
        c.addProperty("balance", round2(d(c, "balance") - days * d(c, "price") / 30));
        c.addProperty("_charged_at", last.plusDays(days).format(DATE));
    }

    Integer terminateIn(JsonObject c) {
        double daily = d(c, "price") / 30;
        if (daily <= 0) return null;
        return (int) Math.max(0, Math.floor(d(c, "balance") / daily));
    }

    /** Adds money to the balance, records the payment and settles promised payments the balance now covers. */
    JsonObject pay(JsonObject c, String appId, double amount, String type) {
        c.addProperty("balance", round2(d(c, "balance") + amount));
        String t = now();
        JsonObject p = o("id", nextId(), "contract_application_id", appId, "amount", money(amount), "type", type, "created_at", t, "updated_at", t);
        arr(c, "_payments").add(p);
        if (!type.equals("promised") && d(c, "balance") >= 0)
            for (JsonElement e : arr(c, "_promised")) e.getAsJsonObject().addProperty("status", "closed");
        return p;
    }

    String promiseStatus(JsonObject p) {
        if ("closed".equals(s(p, "status"))) return "Погашен";
        boolean overdue = parse(s(p, "created_at")).plusDays(cfgInt("promise_days", 5)).isBefore(LocalDateTime.now());
        return overdue ? "Просрочен" : "Активен";
    }

    JsonObject balancePush(JsonObject c) {
        return o("id", s(c, "id"), "login", s(c, "login"), "balance", d(c, "balance"), "terminate_in", terminateIn(c));
    }

    // ---- views the app's models read ----

    JsonObject contractView(JsonObject c, JsonObject u) {
        JsonObject v = pubObj(c);
        JsonArray apps = new JsonArray();
        boolean delayed = false, blocking = false;
        for (JsonObject a : apps(c)) {
            apps.add(appView(c, a, u));
            delayed |= arr(a, "delayed_actions").size() > 0;
            blocking |= !isNull(a, "blocking");
        }
        v.add("applications", apps);
        v.addProperty("has_delayed_actions", delayed);
        v.addProperty("has_blocking", blocking);
        v.addProperty("user_id", s(u, "id"));
        v.add("terminate_in", j(terminateIn(c)));
        JsonArray bills = new JsonArray();
        for (JsonObject bill : list(c, "bills")) {
            double sum = 0;
            for (JsonObject item : list(bill, "_items")) sum += d(item, "amount");
            bills.add(o("amount", money(sum), "date", s(bill, "date")));
        }
        v.add("bills", bills);
        v.add("tags", new JsonArray());
        JsonElement cctv = JsonNull.INSTANCE; // the CCTV service (set up with a password) the contract may enable
        for (JsonObject a : apps(c)) for (JsonObject sv : availableServices(a)) if ("cctv_set_password".equals(s(sv, "action"))) cctv = o("btk_id", s(sv, "srvcode"));
        v.add("cctv_available", cctv);
        if (!v.has("name")) v.add("name", JsonNull.INSTANCE);
        v.add("error", contractError(c));
        return v;
    }

    /** The contract's "error" (ErrorContract) as the list and the UpdateContract push carry it: null without one. */
    JsonElement contractError(JsonObject c) {
        return b(c, "_auth_error")
                ? o("message", "Пароль договора " + s(c, "login") + " изменён. Введите новый пароль.", "is_error", true, "is_auth_error", true)
                : JsonNull.INSTANCE;
    }

    JsonObject appView(JsonObject c, JsonObject a, JsonObject u) {
        JsonObject v = pubObj(a);
        JsonObject t = appTariff(a);
        v.add("tariff", t == null ? JsonNull.INSTANCE : tariffView(t, a));
        JsonArray opts = new JsonArray();
        for (JsonElement e : arr(a, "_services")) opts.add(optionView(a, e.getAsJsonObject(), u));
        v.add("services", opts);
        JsonArray avail = new JsonArray();
        for (JsonObject at : availableTariffs(c, a)) avail.add(tariffView(at, a));
        v.add("available_tariffs", avail);
        // The day a tariff change is (or was) open from: the last change, or the contract's start, plus the lock.
        LocalDateTime open = parse(isNull(a, "_tariff_changed_at") ? s(c, "created_at") : s(a, "_tariff_changed_at")).plusDays(cfgInt("tariff_change_days", 30));
        v.addProperty("can_change_tariff", !open.isAfter(LocalDateTime.now()));
        v.add("change_tariff_available_since", j(open.format(DATE)));
        for (String k : new String[]{"assomi_orders", "blocking_histories", "delayed_actions"}) if (!v.has(k)) v.add(k, new JsonArray());
        if (!v.has("blocking")) v.add("blocking", JsonNull.INSTANCE);
        if (!v.has("is_cctv")) v.addProperty("is_cctv", 0);
        if (!v.has("is_cctv_available")) v.addProperty("is_cctv_available", 0);
        return v;
    }

    /** A tariff in the keys of both tariff models (rest.models.Tariff and rest.models.response.Tariff). */
    JsonObject tariffView(JsonObject t, JsonObject a) {
        JsonObject v = pubObj(t);
        v.remove("orderable");
        String name = s(t, "name");
        v.add("group", o("name", groupName(t)));
        for (String k : new String[]{"is_ims", "is_cctv", "is_iptv", "is_smart", "is_smart_house", "is_corporate", "is_archival"})
            if (!v.has(k)) v.addProperty(k, 0);
        v.addProperty("assomi_tariff_group_id", i(t, "group_id"));
        v.add("descriptions", j(s(t, "description")));
        v.add("descriptions_corporate", j(s(t, "description")));
        v.add("names", o("ru", name));
        v.addProperty("order", i(t, "id"));
        v.addProperty("weight", i(t, "id"));
        v.addProperty("created_at", "2020-01-01 00:00:00");
        v.addProperty("updated_at", "2020-01-01 00:00:00");
        JsonArray termList = new JsonArray();
        int n = 0;
        for (JsonElement k : arr(t, "terms")) {
            JsonObject term = terms.getAsJsonObject(k.getAsString());
            if (term == null) continue;
            termList.add(o("id", ++n, "key", k.getAsString(), "title", s(term, "title"), "titles", o("ru", s(term, "title"), "by", s(term, "title")),
                    "text", s(term, "text"), "texts", o("ru", s(term, "text"), "by", s(term, "text")), "termsable_id", i(t, "id"),
                    "termsable_type", "tariff", "created_at", "2020-01-01 00:00:00", "updated_at", "2020-01-01 00:00:00"));
        }
        v.add("terms", termList);
        JsonObject da = a == null ? null : pendingDelayed(a, "ChangeApplicationTariff", s(t, "btk_id"));
        v.add("delayed", da == null ? JsonNull.INSTANCE : pub(da));
        return v;
    }

    /** A connected service (ApplicationOptions; isEnabled and appId are sent because Gson skips its initialisers). */
    JsonObject optionView(JsonObject a, JsonObject entry, JsonObject u) {
        JsonObject sv = service(s(entry, "srvcode"));
        String start = s(entry, "start_at");
        Integer verification = isNull(entry, "phone_verification_id") ? null : i(entry, "phone_verification_id");
        return o("id", s(sv, "srvcode"), "name", s(sv, "name"), "period", s(sv, "period"), "removable", i(sv, "removable"),
                "remove_delay", 0, "addable", 1, "btk_id", s(sv, "srvcode"), "absolute_date", null,
                "individual_price", s(sv, "price"), "description", s(sv, "description"),
                "pivot", o("service_id", s(sv, "srvcode"), "contract_application_id", s(a, "id"), "type", 1, "start_at", start,
                        "end_at", null, "extra", entry.has("extra") ? entry.get("extra") : new JsonArray(),
                        "data", o("phone_verification_id", verification, "price", s(sv, "price"), "can_remove_date", null)),
                "created_at", start, "updated_at", start, "extra", extraView(sv, u), "isEnabled", true, "appId", s(a, "id"));
    }

    /** An available service (ApplicationOptionPush). */
    JsonObject offerView(JsonObject a, JsonObject sv, JsonObject u) {
        JsonObject da = pendingDelayed(a, "AddService", s(sv, "srvcode"));
        return o("srvcode", s(sv, "srvcode"), "name", s(sv, "name"), "description", s(sv, "description"), "price", s(sv, "price"),
                "period", s(sv, "period"), "end_date", null, "class", "service", "srv_grp", s(sv, "srv_grp"),
                "type_code", s(sv, "type_code"), "terms", arr(sv, "terms"), "delayed", da == null ? null : pub(da),
                "extra", extraView(sv, u), "isEnabled", false, "appId", s(a, "id"));
    }

    JsonElement extraView(JsonObject sv, JsonObject u) {
        if (isNull(sv, "action")) return JsonNull.INSTANCE;
        JsonArray verified = new JsonArray();
        for (JsonObject pv : list(u, "_verifications")) if (i(pv, "is_verified") == 1) verified.add(pub(pv));
        return o("action", o("type", s(sv, "action"), "phone_verifications", verified));
    }

    /** The seed names its pictures by path; they are served by this stand-in (Server.image). */
    JsonObject newsView(JsonObject n) {
        JsonObject v = pubObj(n);
        for (JsonElement img : arr(v, "images")) img.getAsJsonObject().addProperty("src", baseUrl + s(img.getAsJsonObject(), "src"));
        return v;
    }

    // ---- delayed actions come due ----

    /** Runs the delayed actions whose start time has come (called before every request). */
    void tick() {
        LocalDateTime now = LocalDateTime.now();
        for (JsonObject c : contracts)
            for (JsonObject a : apps(c)) {
                JsonArray list = arr(a, "delayed_actions");
                for (int k = list.size() - 1; k >= 0; k--) {
                    JsonObject da = list.get(k).getAsJsonObject();
                    if (parse(s(da, "start_at")).isAfter(now)) continue;
                    list.remove(k);
                    String flow = s(da, "flow");
                    String status = flow.equals("AddService") ? addService(c, a, s(da, "_target"), null, null) : changeTariff(c, a, s(da, "_target"));
                    System.out.println("standin: delayed " + flow + " on " + s(a, "id") + " -> " + status);
                    for (JsonObject u : owners(c)) {
                        JsonObject data = flow.equals("AddService")
                                ? o("application_id", s(a, "id"), "contract_id", s(c, "id"), "status", status)
                                : o("status", status);
                        pushUser(u, flow, "Отложенное действие", status.equals("success") ? "Выполнено" : status, data);
                    }
                }
            }
    }

    /** Connects a service; returns "success" or the reason it was refused. */
    String addService(JsonObject c, JsonObject a, String srvcode, Integer verification, String value) {
        JsonObject sv = service(srvcode);
        if (sv == null || !availableServices(a).contains(sv)) return "error";
        if (d(c, "balance") < d(sv, "price")) return "error";
        JsonObject entry = o("srvcode", srvcode, "start_at", now());
        if ("sms_phone_verification".equals(s(sv, "action"))) {
            if (verification == null) return "error";
            entry.addProperty("phone_verification_id", verification);
        }
        if ("cctv_set_password".equals(s(sv, "action"))) {
            if (value == null || value.length() < 6) return "error";
            entry.add("extra", j(List.of(s(a, "btk_login"), value))); // the CCTV login and password
        }
        if (!isNull(sv, "pivot_extra")) entry.add("extra", j(List.of(s(sv, "pivot_extra"), "10.10." + rnd.nextInt(256) + "." + (1 + rnd.nextInt(254)))));
        arr(a, "_services").add(entry);
        return "success";
    }

    String changeTariff(JsonObject c, JsonObject a, String btk) {
        JsonObject t = tariffByBtk(btk);
        if (t == null || !availableTariffs(c, a).contains(t) || tariffChangeSince(a) != null) return "error";
        a.addProperty("_tariff", i(t, "id"));
        a.addProperty("_tariff_changed_at", now());
        c.addProperty("price", d(t, i(c, "client_type") == 0 ? "individual_price" : "business_price"));
        return "success";
    }

    // ---- pushes ----

    void pushUser(JsonObject u, String type, String subject, String message, JsonObject data) {
        push("private-user." + s(u, "id"), USER_PUSH, type, subject, message, data);
    }

    void pushToken(String token, String type, String subject, String message, JsonObject data) {
        push("private-token." + token, TOKEN_PUSH, type, subject, message, data);
    }

    private void push(String channel, String event, String type, String subject, String message, JsonObject data) {
        JsonObject d = o("type", type);
        data.entrySet().forEach(en -> d.add(en.getKey(), en.getValue()));
        String payload = Server.GSON.toJson(o("subject", subject, "message", message, "data", d));
        int n = socket.publish(channel, event, payload);
        System.out.println("standin: push " + type + " on " + channel + " (" + n + " listening)");
    }

    /** Runs a step a moment after the reply, as the operator's back office would. */
    void later(Runnable r) {
        later.schedule(() -> {
            synchronized (this) {
                try { r.run(); } catch (Exception e) { e.printStackTrace(); }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    void shutdown() { later.shutdownNow(); }
}
