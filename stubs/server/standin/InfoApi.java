/*
 * Registers JSON routes on Server, each with a method, a path pattern and a flag that is true on
 * the routes whose handlers read r.user. Each handler reads the query or body from Server.Req and
 * the shared State lists, and answers with Gson values, paging lists through srv.page. Creating or
 * answering a ticket queues, through st.later, a reply that closes or progresses it and pushes
 * notifications. The "_read" count marks how many answers the user has seen, so later answers with
 * no user_id count as unread. Orders are checked, copied into st.orders and logged, and hot spots
 * are filtered by distance and grouped into cells below zoom 14.
 */
package standin;

import com.google.gson.*;

import java.util.*;

import static standin.State.*;

/** News and stock, support tickets with their chat, tariff catalogue, addresses and orders, map, terms. */
final class InfoApi {
    private final Server srv;
    private final State st;

    InfoApi(Server srv, State st) {
        this.srv = srv;
        this.st = st;
        srv.on("GET", "news", false, this::news);
        srv.on("GET", "stock", true, this::stock);
        srv.on("GET", "tickets/active", true, r -> tickets(r, true));
        srv.on("GET", "tickets/archive", true, r -> tickets(r, false));
        srv.on("POST", "tickets", true, this::createTicket);
        srv.on("GET", "tickets/(\\d+)", true, this::ticket);
        srv.on("POST", "ticket/(\\d+)/answer", true, this::answer);
        srv.on("GET", "tariff-groups", false, r -> j(pubList(st.groups)));
        srv.on("GET", "tariffs", false, this::tariffs);
        srv.on("GET", "csa/regions", false, r -> csa("regions", null, null));
        srv.on("GET", "csa/districts", false, r -> csa("districts", "region_id", r.q("region_id")));
        srv.on("GET", "csa/cities", false, this::cities);
        srv.on("GET", "csa/streets", false, r -> csa("streets", "city_id", r.q("city_id")));
        srv.on("GET", "csa/houses", false, r -> csa("houses", "street_id", r.q("street_id")));
        srv.on("POST", "orders", true, this::order);
        srv.on("POST", "orders/guest", false, this::order);
        srv.on("POST", "contract/connect-anon-smart-zala", false, this::smartZala);
        srv.on("GET", "service-centers", false, r -> j(pubList(st.centers)));
        srv.on("GET", "hot-spots", false, this::hotSpots);
        srv.on("GET", "terms/(\\w+)", false, this::terms);
    }

    private static List<JsonObject> pubList(List<JsonObject> l) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : l) out.add(pubObj(o));
        return out;
    }

    // ---- news ----

    /** Region and type tags narrow the list (an item tagged "all" matches every region); stock=true keeps offers only. */
    private JsonElement news(Server.Req r) {
        List<String> regions = r.qs("region_tags[]"), types = r.qs("types_tags[]");
        boolean stock = "true".equals(r.q("stock"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : st.news) {
            if (stock && isNull(n, "stock_id")) continue;
            if (!regions.isEmpty() && !matches(arr(n, "region_tags"), regions)) continue;
            if (!types.isEmpty() && !matches(arr(n, "types_tags"), types)) continue;
            out.add(st.newsView(n));
        }
        out.sort((a, b) -> s(b, "created_at").compareTo(s(a, "created_at")));
        return srv.page(r, out);
    }

    private static boolean matches(JsonArray tags, List<String> wanted) {
        for (JsonElement t : tags) if (t.getAsString().equals("all") || wanted.contains(t.getAsString())) return true;
        return false;
    }

    /** The newest offer still running, shown once by the app. */
    private JsonElement stock(Server.Req r) {
        JsonObject best = null;
        String now = now();
        for (JsonObject n : st.news)
            if (!isNull(n, "stock_id") && (isNull(n, "_stock_ends") || s(n, "_stock_ends").compareTo(now) >= 0)
                    && (best == null || s(n, "created_at").compareTo(s(best, "created_at")) > 0)) best = n;
        return o("item", best == null ? null : st.newsView(best));
    }

    // ---- tickets and chat ----

    private JsonObject mineTicket(Server.Req r) {
        for (JsonObject t : st.tickets) if (s(t, "id").equals(r.p(1)) && s(r.user, "id").equals(s(t, "user_id"))) return t;
        throw new Server.Fail(404, "Ticket not found.");
    }

    private JsonObject ticketView(JsonObject t, boolean withAnswers) {
        JsonObject v = pubObj(t);
        JsonArray answers = arr(t, "answers");
        int unread = 0;
        for (int k = i(t, "_read"); k < answers.size(); k++) if (isNull(answers.get(k).getAsJsonObject(), "user_id")) unread++;
        v.addProperty("unread_answers_for_user_count", unread);
        if (!withAnswers) v.remove("answers");
        return v;
    }

    private JsonElement tickets(Server.Req r, boolean active) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : st.tickets)
            if (s(r.user, "id").equals(s(t, "user_id")) && active != "closed".equals(s(t, "status"))) out.add(ticketView(t, false));
        out.sort((a, b) -> s(b, "updated_at").compareTo(s(a, "updated_at")));
        return srv.page(r, out);
    }

    private JsonElement createTicket(Server.Req r) {
        String title = r.need("title"), text = r.need("text"), contractId = r.need("contract_id"), appId = r.s("application_id");
        if (!st.contractIds(r.user).contains(contractId)) throw new Server.Fail(422, "The selected contract is invalid.");
        String t = now();
        JsonObject ticket = o("id", Integer.parseInt(st.nextId()), "user_id", s(r.user, "id"), "title", title, "status", "new",
                "contract_id", contractId, "application_id", appId, "created_at", t, "updated_at", t, "_read", 1,
                "answers", j(List.of(o("message", text, "user_id", s(r.user, "id"), "created_at", t))));
        st.tickets.add(ticket);
        st.addFeed(r.user, "ticket", "Обращение в поддержку", title);
        operatorReply(ticket, r.user);
        return new JsonObject();
    }

    /** One ticket with its messages (for the chat) and the application it is about; opening it marks the support's answers read. */
    private JsonElement ticket(Server.Req r) {
        JsonObject t = mineTicket(r);
        JsonObject v = ticketView(t, true);
        JsonObject c = st.contract(s(t, "contract_id"));
        for (JsonObject a : c == null ? List.<JsonObject>of() : st.apps(c))
            if (s(a, "id").equals(s(t, "application_id")))
                v.add("application", o("application_id", s(a, "id"), "contract_id", s(c, "id"), "btk_login", s(a, "btk_login"), "name", s(st.appTariff(a), "name")));
        t.addProperty("_read", arr(t, "answers").size());
        return v;
    }

    private JsonElement answer(Server.Req r) {
        JsonObject t = mineTicket(r);
        if ("closed".equals(s(t, "status"))) throw new Server.Fail(422, "The ticket is closed.");
        String time = now();
        JsonObject a = o("message", r.need("message"), "user_id", s(r.user, "id"), "created_at", time);
        arr(t, "answers").add(a);
        t.addProperty("updated_at", time);
        t.addProperty("_read", arr(t, "answers").size());
        operatorReply(t, r.user);
        return o("success", true, "message", null, "answer", a);
    }

    /**
     * Support answers a moment later, from what the stand-in knows: the ticket, the user's last message and the
     * state of the contract it is about. A thank-you closes the ticket; the first answer takes a new ticket in work.
     */
    private void operatorReply(JsonObject t, JsonObject u) {
        st.later(() -> {
            JsonArray answers = arr(t, "answers");
            String last = s(answers.get(answers.size() - 1).getAsJsonObject(), "message").toLowerCase(Locale.ROOT);
            JsonArray names = st.cfg.getAsJsonArray("operators");
            String operator = names.get(Math.abs(s(t, "id").hashCode()) % names.size()).getAsString();
            JsonObject c = st.contract(s(t, "contract_id"));
            boolean thanks = last.contains("спасибо") || last.contains("дзякуй") || last.contains("thank");
            StringBuilder text = new StringBuilder();
            if (thanks) {
                text.append("Рады помочь! Закрываем обращение №").append(s(t, "id")).append(".");
            } else {
                text.append("Здравствуйте").append(isNull(u, "name") ? "" : ", " + s(u, "name")).append("! Это ").append(operator)
                        .append(", обращение №").append(s(t, "id")).append(" «").append(s(t, "title")).append("».");
                if (c != null) {
                    text.append(" По договору ").append(s(c, "login")).append(" баланс ").append(money(d(c, "balance"))).append(" BYN");
                    JsonObject a = null;
                    for (JsonObject x : st.apps(c)) if (s(x, "id").equals(s(t, "application_id"))) a = x;
                    if (a != null && !isNull(a, "blocking")) text.append(", услуга ").append(s(a, "btk_login")).append(" заблокирована");
                    text.append(d(c, "balance") < 0 ? ", есть задолженность." : ".");
                }
                text.append(" Сообщений в обращении: ").append(answers.size()).append(". Ответим подробнее в течение часа.");
            }
            String time = now();
            JsonObject reply = o("message", text.toString(), "user_id", null, "_operator", operator, "created_at", time);
            answers.add(reply);
            t.addProperty("updated_at", time);
            String status = thanks ? "closed" : "in_progress";
            boolean changed = !status.equals(s(t, "status"));
            t.addProperty("status", status);
            st.pushUser(u, "ticket_answers", "Ответ поддержки: " + s(t, "title"), text.toString(),
                    o("status", "success", "instance", pub(reply)));
            if (changed)
                st.pushUser(u, "tickets", "Обращение №" + s(t, "id"), "Статус: " + status,
                        o("status", "success", "instance", o("id", i(t, "id"), "title", s(t, "title"), "status", status)));
        });
    }

    // ---- tariffs, addresses, orders ----

    /** A group's tariffs for private or business clients; order=true keeps those that can be ordered now. */
    private JsonElement tariffs(Server.Req r) {
        int group = Integer.parseInt(Optional.ofNullable(r.q("tariff_group")).orElse("0"));
        int corporate = "true".equals(r.q("is_corporate")) ? 1 : 0;
        boolean order = "true".equals(r.q("order"));
        JsonArray out = new JsonArray();
        for (JsonObject t : st.tariffs)
            if (i(t, "group_id") == group && i(t, "is_corporate") == corporate && i(t, "is_archival") == 0 && (!order || b(t, "orderable")))
                out.add(st.tariffView(t, null));
        return out;
    }

    private JsonElement csa(String list, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonObject x : State.list(st.csa, list)) if (key == null || s(x, key).equals(value)) out.add(pub(x));
        return out;
    }

    private JsonElement cities(Server.Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject x : State.list(st.csa, "cities"))
            if (s(x, "region_id").equals(r.q("region_id")) && s(x, "district_id").equals(r.q("district_id"))) out.add(pub(x));
        return out;
    }

    private JsonElement order(Server.Req r) {
        JsonObject b = r.body;
        String phone = Optional.ofNullable(r.s("contactNum")).orElse(r.s("phoneNum"));
        if (phone == null || phone.isBlank()) throw new Server.Fail(422, "The contact number is required.");
        if (isNull(b, "id_service") && isNull(b, "id_tariff")) throw new Server.Fail(422, "Choose a service or a tariff.");
        if (!isNull(b, "id_house_csa")) {
            boolean known = false;
            for (JsonObject h : State.list(st.csa, "houses")) known |= s(h, "house_code").equals(s(b, "id_house_csa"));
            if (!known) throw new Server.Fail(422, "The selected house is invalid.");
        }
        String number = st.nextId();
        JsonObject saved = b.deepCopy();
        saved.addProperty("_number", number);
        saved.addProperty("_user_id", r.user == null ? null : s(r.user, "id"));
        st.orders.add(saved);
        System.out.println("standin: order " + number + " for " + phone + ": " + b);
        if (r.user != null) st.addFeed(r.user, "order", "Заявка на подключение", "Заявка №" + number);
        return o("success", true, "message", "order " + number);
    }

    private JsonElement smartZala(Server.Req r) {
        for (String k : new String[]{"first_name", "last_name", "personal_number", "email"}) r.need(k);
        if (!r.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Fail(422, "The email must be a valid email address.");
        boolean region = false;
        for (JsonObject x : State.list(st.csa, "regions")) region |= s(x, "region_id").equals(r.s("branch"));
        if (!region) throw new Server.Fail(422, "The selected branch is invalid.");
        String number = st.nextId();
        JsonObject saved = r.body.deepCopy();
        saved.addProperty("_number", number);
        st.orders.add(saved);
        System.out.println("standin: smart-zala order " + number + ": " + r.body);
        return o("success", true, "message", "order " + number);
    }

    // ---- map, terms ----

    /**
     * Hot spots within the radius (km) of the point; below zoom 14 the ones sharing a grid cell (a quarter of a map
     * tile) are merged into one marker with their count and no ssid (the app labels such a marker with the count).
     */
    private JsonElement hotSpots(Server.Req r) {
        double lat, lng, radius, zoom;
        try {
            lat = Double.parseDouble(r.q("latitude"));
            lng = Double.parseDouble(r.q("longitude"));
            radius = Double.parseDouble(Optional.ofNullable(r.q("radius")).orElse("10"));
            zoom = Double.parseDouble(Optional.ofNullable(r.q("zoom")).orElse("15"));
        } catch (Exception e) {
            throw new Server.Fail(422, "latitude and longitude are required.");
        }
        double cell = zoom >= 14 ? 0 : 360 / Math.pow(2, zoom) / 4;
        Map<String, double[]> cells = new LinkedHashMap<>();
        Map<String, String> ssid = new HashMap<>();
        for (JsonObject h : st.hotSpots) {
            double hl = d(h, "latitude"), hg = d(h, "longitude");
            if (km(lat, lng, hl, hg) > radius) continue;
            String key = cell == 0 ? hl + "," + hg : Math.floor(hl / cell) + "," + Math.floor(hg / cell);
            double[] acc = cells.computeIfAbsent(key, k -> new double[3]);
            acc[0] += hl; acc[1] += hg; acc[2]++;
            ssid.putIfAbsent(key, s(h, "ssid"));
        }
        JsonArray out = new JsonArray();
        cells.forEach((k, acc) -> {
            double cl = acc[0] / acc[2], cg = acc[1] / acc[2];
            out.add(o("ssid", acc[2] > 1 ? null : ssid.get(k), "latitude", cl, "longitude", cg, "count", (int) acc[2], "distance", round2(km(lat, lng, cl, cg))));
        });
        return out;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private JsonElement terms(Server.Req r) {
        JsonObject t = st.terms.getAsJsonObject(r.p(1));
        if (t == null) throw new Server.Fail(404, "No such terms.");
        return o("text", s(t, "text"));
    }
}
