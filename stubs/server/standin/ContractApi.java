package standin;

import com.google.gson.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.*;

import static standin.State.*;

/** Contracts and their applications: list, adding, options, tariffs, blocking, payments, bills, statistics. */
final class ContractApi {
    private static final String APP = "contracts/(\\d+)/applications/(\\d+)";
    private final Server srv;
    private final State st;

    ContractApi(Server srv, State st) {
        this.srv = srv;
        this.st = st;
        srv.on("GET", "contracts", true, this::contracts);
        srv.on("GET", "contract-widget", true, this::contracts);
        srv.on("GET", "contracts/(\\d+)", true, this::details);
        srv.on("PUT", "contracts/(\\d+)", true, this::sendPassword);
        srv.on("DELETE", "contracts/(\\d+)", true, this::delete);
        srv.on("POST", "contracts", true, this::addByLogin);
        srv.on("POST", "contracts/store-by-phone", true, this::addByPhone);
        srv.on("POST", "contracts/store-by-phone/confirm", true, this::addByPhoneConfirm);
        srv.on("POST", "contracts/reorder", true, this::reorder);
        srv.on("POST", "contracts/(\\d+)/add-name", true, this::rename);
        srv.on("POST", "contracts/(\\d+)/refresh-balance", true, this::refreshBalance);
        srv.on("GET", "contracts/(\\d+)/extra-service/", true, r -> j(extraOffers(mine(r))));
        srv.on("POST", "contracts/(\\d+)/extra-service/(\\d+)", true, this::addExtra);
        srv.on("PUT", APP + "/", true, this::contractPassword);
        srv.on("PUT", APP, true, this::changeTariff);
        srv.on("POST", APP + "/fetch-available-services", true, this::fetchServices);
        srv.on("POST", "services/fetch-by-ids", true, this::servicesByKey);
        srv.on("POST", APP + "/add-service", true, this::addService);
        srv.on("POST", APP + "/remove-service", true, this::removeService);
        srv.on("PUT", APP + "/update-service/(\\w+)", true, this::updateService);
        srv.on("POST", APP + "/unblock", true, this::unblock);
        srv.on("GET", APP + "/wot-token", true, r -> o("link", s(st.cfg, "wot_url") + "?token=" + Server.sign(s(r.user, "id") + ":" + s(app(r), "id"))));
        srv.on("POST", "delayed-actions", true, this::addDelayed);
        srv.on("DELETE", "delayed-actions/(\\w+)", true, this::deleteDelayed);
        srv.on("POST", "contracts/(\\d+)/fetch-bill-details", true, this::billDetails);
        srv.on("GET", "contracts/(\\d+)/payments/promised", true, this::promised);
        srv.on("POST", "contracts/(\\d+)/register-payment/promised", true, this::registerPromised);
        srv.on("POST", "contracts/(\\d+)/register-payment/topup-card", true, this::expressPayment);
        srv.on("POST", "contracts/(\\d+)/place-assist-order", true, this::placeAssistOrder);
        srv.on("GET", "users/self/payments/proceeded", true, this::payments);
        srv.on("POST", "contracts/(\\d+)/payments/proceeded-delayed", true, this::contractPayments);
        srv.on("GET", "tickets/applications", true, this::ticketApplications);
        srv.on("POST", APP + "/fetch-traffic-details", true, this::traffic);
        srv.on("POST", "phone-verification", true, this::phoneVerification);
        srv.on("POST", "phone-verification/(\\d+)", true, this::phoneVerificationCode);
    }

    /** The caller's contract from the path, 404 when it is not on the caller's list. */
    private JsonObject mine(Server.Req r) {
        JsonObject c = st.contract(r.p(1));
        if (c == null || !st.contractIds(r.user).contains(r.p(1))) throw new Server.Fail(404, "Contract not found.");
        return c;
    }

    private JsonObject app(Server.Req r) {
        for (JsonObject a : st.apps(mine(r))) if (s(a, "id").equals(r.p(2))) return a;
        throw new Server.Fail(404, "Application not found.");
    }

    private void pushOwners(JsonObject c, String type, String subject, String message, JsonObject data) {
        for (JsonObject u : st.owners(c)) st.pushUser(u, type, subject, message, data);
    }

    private static double amount(String text) {
        try { return Double.parseDouble(text.trim().replace(',', '.')); } catch (Exception e) { throw new Server.Fail(422, "The amount must be a number."); }
    }

    // ---- list, details, add, delete ----

    private JsonElement contracts(Server.Req r) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject c : st.userContracts(r.user)) views.add(st.contractView(c, r.user));
        return srv.page(r, views);
    }

    private JsonElement details(Server.Req r) {
        JsonObject c = mine(r);
        String orderNumber = r.q("order_number");
        if (orderNumber == null) return o("contract", st.contractView(c, r.user));
        for (JsonObject order : list(c, "_orders"))
            if (s(order, "ordernumber").equals(orderNumber)) {
                if ("in_process".equals(s(order, "status"))) {
                    // The card payment runs at the outside payment service, which has confirmed no payment for it.
                    order.addProperty("status", "declined");
                    order.addProperty("operationdate", now());
                }
                JsonObject details = pubObj(order);
                String token = r.token;
                st.later(() -> st.pushToken(token, "ProcessAssistOrder", "Оплата картой", "Заказ " + orderNumber + ": " + s(details, "status"),
                        o("transaction_details", details)));
                return o("order", o("details", details));
            }
        throw new Server.Fail(404, "Order not found.");
    }

    private JsonElement sendPassword(Server.Req r) {
        JsonObject c = mine(r);
        if (!r.need("password").equals(s(c, "_password"))) throw new Server.Fail(422, "Wrong contract password.");
        c.remove("_auth_error");
        st.later(() -> pushOwners(c, "UpdateContract", "Договор", "Договор " + s(c, "login") + " обновлён",
                o("contract", st.balancePush(c), "error", st.contractError(c))));
        return o("success", true, "message", null);
    }

    private JsonElement delete(Server.Req r) {
        JsonObject c = mine(r);
        arr(r.user, "_contracts").remove(new JsonPrimitive(s(c, "id")));
        st.addFeed(r.user, "contract", "Договор удалён", "Договор " + s(c, "login"));
        JsonObject u = r.user;
        st.later(() -> st.pushUser(u, "DeleteContract", "Договор удалён", "Договор " + s(c, "login") + " удалён из списка",
                o("id", s(c, "id"), "status", "success")));
        return new JsonObject();
    }

    private JsonElement addByLogin(Server.Req r) {
        String login = r.need("login"), password = r.need("password");
        JsonObject u = r.user;
        st.later(() -> {
            JsonObject found = null;
            for (JsonObject c : st.contracts) if (s(c, "login").equals(login)) found = c;
            String error = found == null || !password.equals(s(found, "_password")) ? "Неверный логин или пароль договора."
                    : st.contractIds(u).contains(s(found, "id")) ? "Договор уже есть в вашем списке." : null;
            if (error != null) {
                st.pushUser(u, "AddContractByLogin", "Договор не добавлен", error, o("contract", o("id", null, "login", login), "status", "error"));
                return;
            }
            arr(u, "_contracts").add(s(found, "id"));
            st.addFeed(u, "contract", "Договор добавлен", "Договор " + login);
            st.pushUser(u, "AddContractByLogin", "Договор добавлен", "Договор " + login + " добавлен",
                    o("contract", o("id", s(found, "id"), "login", login), "status", "success"));
        });
        return o("success", true, "message", null);
    }

    /** Phone contracts are found by their number ("80..." as login) and the holder's last name; a voice call brings the code. */
    private JsonElement addByPhone(Server.Req r) {
        String phone = r.need("phone"), lastName = r.need("last_name");
        String token = r.token, userId = s(r.user, "id");
        st.later(() -> {
            JsonObject found = null;
            for (JsonObject c : st.contracts) {
                String holder = !isNull(c, "_holder_last_name") ? s(c, "_holder_last_name")
                        : Optional.ofNullable(s(c, "contract_name")).orElse("").split(" ")[0];
                if (s(c, "login").equals(phone) && holder.equalsIgnoreCase(lastName)) found = c;
            }
            String rid = st.hex(8);
            if (found == null) {
                st.pushToken(token, "AddContractByPhone", "Договор не найден", "Нет договоров на этот номер и фамилию", o("status", "no-manageable-contracts", "rid", rid));
                return;
            }
            String code = st.sendCode(phone, "Voice call", 4);
            st.pending.put("rid:" + rid, o("contract_id", s(found, "id"), "code", code, "user_id", userId, "tries", 0));
            st.pushToken(token, "AddContractByPhone", "Звонок с кодом", "Назовём код по телефону " + phone, o("status", "voice-code-sent", "rid", rid));
        });
        return o("success", true, "message", null);
    }

    private JsonElement addByPhoneConfirm(Server.Req r) {
        String rid = r.need("rid");
        JsonObject p = st.pending.get("rid:" + rid);
        if (p == null || !s(p, "user_id").equals(s(r.user, "id"))) throw new Server.Fail(422, "The request has expired, start again.");
        if (!s(p, "code").equals(r.s("code"))) {
            p.addProperty("tries", i(p, "tries") + 1);
            if (i(p, "tries") >= 3) st.pending.remove("rid:" + rid);
            return o("success", false, "message", "cached_code");
        }
        st.pending.remove("rid:" + rid);
        if (st.contractIds(r.user).contains(s(p, "contract_id"))) return o("success", false, "message", "contract_exists");
        arr(r.user, "_contracts").add(s(p, "contract_id"));
        st.addFeed(r.user, "contract", "Договор добавлен", "Договор " + s(st.contract(s(p, "contract_id")), "login"));
        return o("success", true, "message", null);
    }

    /** The ids sent come first in their order; contracts left out keep their place after them. */
    private JsonElement reorder(Server.Req r) {
        List<String> have = st.contractIds(r.user), order = new ArrayList<>();
        for (JsonElement e : arr(r.body, "ids")) if (have.contains(e.getAsString()) && !order.contains(e.getAsString())) order.add(e.getAsString());
        for (String id : have) if (!order.contains(id)) order.add(id);
        r.user.add("_contracts", j(order));
        return new JsonObject();
    }

    private JsonElement rename(Server.Req r) {
        JsonObject c = mine(r);
        String name = r.need("name");
        if (name.length() > 40) throw new Server.Fail(422, "The name may not be greater than 40 characters.");
        c.addProperty("contract_name", name);
        return o("success", true, "message", null);
    }

    private JsonElement refreshBalance(Server.Req r) {
        JsonObject c = mine(r);
        st.charge(c);
        st.later(() -> pushOwners(c, "UpdateBalance", "Баланс", "Баланс договора " + s(c, "login") + ": " + money(d(c, "balance")) + " BYN",
                o("contract", st.balancePush(c))));
        return o("success", true, "message", null);
    }

    // ---- extra services ----

    private List<JsonObject> extraOffers(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        Set<Integer> tariffIds = new HashSet<>();
        for (JsonObject a : st.apps(c)) { groups.add(st.groupName(st.appTariff(a))); tariffIds.add(i(a, "_tariff")); }
        for (JsonObject e : st.extraServices) {
            boolean excluded = false;
            for (JsonElement g : arr(e, "exclude_groups")) excluded |= groups.contains(g.getAsString());
            if (i(e, "client_type") != i(c, "client_type") || excluded || tariffIds.contains(i(e, "tariff_id"))) continue;
            JsonObject v = pubObj(e);
            v.add("tariff", st.tariffView(st.tariff(i(e, "tariff_id")), null));
            out.add(v);
        }
        return out;
    }

    private JsonElement addExtra(Server.Req r) {
        JsonObject c = mine(r), extra = null;
        for (JsonObject e : extraOffers(c)) if (s(e, "id").equals(r.p(2))) extra = e;
        if (extra == null) throw new Server.Fail(422, "This service cannot be added to the contract.");
        String password = r.need("password"), phone = r.s("phone");
        if (password.length() < 6 || password.length() > 10) throw new Server.Fail(422, "The password must be 6 to 10 characters.");
        boolean number = s(extra, "name").equals("virtual_number");
        if (number && (phone == null || !phone.matches("\\d{9}"))) throw new Server.Fail(422, "The phone must be 9 digits.");
        JsonObject t = st.tariff(i(extra, "tariff_id"));
        String login = number ? "80" + phone : s(extra, "name") + "-" + s(c, "id");
        arr(c, "applications").add(o("id", st.nextId(), "btk_login", login, "_tariff", i(t, "id"),
                "_traffic", st.groupName(t).equals("ims") ? "phone" : "data", "_services", new JsonArray(), "_password", password));
        st.addFeed(r.user, "service", "Подключена услуга", s(t, "name") + " на договоре " + s(c, "login"));
        st.later(() -> pushOwners(c, "UpdateContract", "Договор", "Подключено: " + s(t, "name"),
                o("contract", st.balancePush(c), "error", st.contractError(c))));
        return o("success", true, "message", null);
    }

    // ---- application: password, tariff, options, blocking ----

    private JsonElement contractPassword(Server.Req r) {
        JsonObject c = mine(r);
        app(r);
        String password = r.need("password");
        if (password.length() < 6) throw new Server.Fail(422, "The password must be at least 6 characters.");
        c.addProperty("_password", password);
        st.addFeed(r.user, "contract", "Пароль договора изменён", "Договор " + s(c, "login"));
        return new JsonObject();
    }

    private JsonElement changeTariff(Server.Req r) {
        JsonObject c = mine(r), a = app(r);
        String status = st.changeTariff(c, a, r.need("tariff_id"));
        if (status.equals("success")) st.addFeed(r.user, "tariff", "Смена тарифа", s(st.appTariff(a), "name") + " на " + s(a, "btk_login"));
        st.later(() -> pushOwners(c, "ChangeApplicationTariff", "Смена тарифа",
                status.equals("success") ? "Тариф изменён на " + s(st.appTariff(a), "name") : "Тариф сейчас сменить нельзя", o("status", status)));
        return o("success", status.equals("success"), "message", status.equals("success") ? null : "tariff_change_unavailable");
    }

    private JsonElement fetchServices(Server.Req r) {
        JsonObject a = app(r);
        JsonObject map = new JsonObject();
        for (JsonObject sv : st.availableServices(a)) {
            String g = s(sv, "srv_grp");
            if (!map.has(g)) map.add(g, new JsonArray());
            map.getAsJsonArray(g).add(st.offerView(a, sv, r.user));
        }
        String key = st.hex(12), token = r.token;
        st.reports.put("services:" + key, map);
        st.later(() -> st.pushToken(token, "GetAcssServices", "Услуги", "Список доступных услуг готов",
                o("contract_application_id", s(a, "id"), "available_services_key", key)));
        return o("success", true, "message", null);
    }

    private JsonElement servicesByKey(Server.Req r) {
        JsonElement map = st.reports.get("services:" + r.need("available_services_key"));
        if (map == null) throw new Server.Fail(404, "Unknown key.");
        return map;
    }

    private Integer verifiedId(JsonObject u, String id) {
        if (id == null) return null;
        for (JsonObject pv : list(u, "_verifications")) if (s(pv, "id").equals(id) && i(pv, "is_verified") == 1) return i(pv, "id");
        return null;
    }

    private JsonElement addService(Server.Req r) {
        JsonObject c = mine(r), a = app(r);
        String srvcode = r.need("srvcode");
        String status = st.addService(c, a, srvcode, verifiedId(r.user, r.s("phone_verification_id")), r.s("value"));
        JsonObject sv = st.service(srvcode);
        if (status.equals("success")) st.addFeed(r.user, "service", "Подключена услуга", s(sv, "name") + " на " + s(a, "btk_login"));
        st.later(() -> pushOwners(c, "AddService", "Услуги", (sv == null ? srvcode : s(sv, "name")) + (status.equals("success") ? " подключена" : " не подключена"),
                o("application_id", s(a, "id"), "contract_id", s(c, "id"), "status", status)));
        return new JsonObject();
    }

    private JsonElement removeService(Server.Req r) {
        JsonObject c = mine(r), a = app(r);
        String srvcode = r.need("srvcode");
        JsonObject entry = st.connected(a, srvcode), sv = st.service(srvcode);
        boolean ok = entry != null && i(sv, "removable") == 1;
        if (ok) {
            arr(a, "_services").remove(entry);
            st.addFeed(r.user, "service", "Отключена услуга", s(sv, "name") + " на " + s(a, "btk_login"));
        }
        st.later(() -> pushOwners(c, "RemoveService", "Услуги", (sv == null ? srvcode : s(sv, "name")) + (ok ? " отключена" : " не отключена"),
                o("application_id", s(a, "id"), "contract_id", s(c, "id"), "status", ok ? "success" : "error")));
        return new JsonObject();
    }

    private JsonElement updateService(Server.Req r) {
        JsonObject a = app(r);
        JsonObject entry = st.connected(a, r.p(3));
        if (entry == null) throw new Server.Fail(404, "The service is not connected.");
        String value = r.need("value"), action = s(st.service(r.p(3)), "action");
        if ("sms_phone_verification".equals(action)) {
            Integer id = verifiedId(r.user, value);
            if (id == null) throw new Server.Fail(422, "The phone is not verified.");
            entry.addProperty("phone_verification_id", id);
        } else if ("cctv_set_password".equals(action)) {
            if (value.length() < 6) throw new Server.Fail(422, "The password must be at least 6 characters.");
            entry.add("extra", j(List.of(s(a, "btk_login"), value)));
        } else throw new Server.Fail(422, "This service has no settings.");
        return new JsonObject();
    }

    /** A voluntary block is lifted on request; other blocks only when the balance is not negative; forced ones never. */
    private JsonElement unblock(Server.Req r) {
        JsonObject c = mine(r), a = app(r);
        if (isNull(a, "blocking")) return o("success", false, "message", "not_blocked");
        String state = s(a.getAsJsonObject("blocking"), "app_block_state");
        boolean ok = state.equals("voluntary") || (!state.equals("forced") && d(c, "balance") >= 0);
        if (ok) {
            a.add("blocking", JsonNull.INSTANCE);
            for (JsonElement e : arr(a, "blocking_histories")) {
                JsonObject h = e.getAsJsonObject();
                if ("active".equals(s(h, "state"))) { h.addProperty("state", "finished"); h.addProperty("ended_at", now()); }
            }
            st.addFeed(r.user, "blocking", "Разблокировка", s(a, "btk_login"));
        }
        st.later(() -> pushOwners(c, "Unblock", "Блокировка", ok ? s(a, "btk_login") + " разблокирован" : "Разблокировка невозможна",
                o("application_id", s(a, "id"), "contract_id", s(c, "id"), "status", ok ? "success" : "error")));
        return o("success", ok, "message", ok ? null : "unblock_unavailable");
    }

    // ---- delayed actions ----

    private JsonElement addDelayed(Server.Req r) {
        String flow = r.need("flow"), appId = r.need("contract_application_id");
        JsonObject c = null, a = null;
        for (JsonObject uc : st.userContracts(r.user)) for (JsonObject ua : st.apps(uc)) if (s(ua, "id").equals(appId)) { c = uc; a = ua; }
        if (a == null) throw new Server.Fail(404, "Application not found.");
        LocalDateTime start;
        try { start = parse(r.need("start_at")); } catch (Exception e) { throw new Server.Fail(422, "The start_at is not a valid date."); }
        if (!start.isAfter(LocalDateTime.now())) throw new Server.Fail(422, "The start time must be in the future.");
        String cur = s(st.appTariff(a), "name"), target, service = null, newTariff = null;
        if (flow.equals("AddService")) {
            target = r.need("srvcode");
            JsonObject sv = st.service(target);
            if (sv == null || !st.availableServices(a).contains(sv)) throw new Server.Fail(422, "This service cannot be added.");
            service = s(sv, "name");
        } else if (flow.equals("ChangeApplicationTariff")) {
            target = r.need("new_tariff");
            JsonObject t = st.tariffByBtk(target);
            if (t == null || !st.availableTariffs(c, a).contains(t)) throw new Server.Fail(422, "This tariff is not available.");
            newTariff = s(t, "name");
        } else throw new Server.Fail(422, "Unknown flow.");
        if (st.pendingDelayed(a, flow, target) != null) throw new Server.Fail(422, "This change is already planned.");
        arr(a, "delayed_actions").add(o("id", st.nextId(), "flow", flow, "start_at", start.format(DATE), "status", "pending",
                "extra", o("service_name", service, "current_tariff_name", cur, "new_tariff_name", newTariff), "_target", target));
        return o("success", true, "message", null);
    }

    private JsonElement deleteDelayed(Server.Req r) {
        for (JsonObject c : st.userContracts(r.user))
            for (JsonObject a : st.apps(c)) {
                JsonArray list = arr(a, "delayed_actions");
                for (JsonElement e : list)
                    if (s(e.getAsJsonObject(), "id").equals(r.p(1))) { list.remove(e); return o("success", true, "message", null); }
            }
        throw new Server.Fail(404, "Delayed action not found.");
    }

    // ---- bills, payments ----

    private JsonElement billDetails(Server.Req r) {
        JsonObject c = mine(r);
        String date = r.need("issue_date");
        for (JsonObject bill : list(c, "bills"))
            if (s(bill, "date").equals(date)) {
                JsonArray rows = pub(arr(bill, "_items")).getAsJsonArray();
                String token = r.token;
                st.later(() -> st.pushToken(token, "R7CT", "Счёт", "Детализация счёта за " + date, o("services", rows, "issue_date", date)));
                return new JsonObject();
            }
        throw new Server.Fail(404, "Bill not found.");
    }

    private JsonElement promised(Server.Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject p : list(mine(r), "_promised"))
            out.add(o("status", st.promiseStatus(p), "amount", s(p, "amount"), "created_at", s(p, "created_at")));
        return out;
    }

    private JsonElement registerPromised(Server.Req r) {
        JsonObject c = mine(r);
        if (!b(c, "can_apply_promised_payment")) throw new Server.Fail(422, "A promised payment is not available for this contract.");
        double sum = amount(r.need("amount"));
        if (sum <= 0 || sum > d(c, "max_promised_payment_amount"))
            throw new Server.Fail(422, "The amount must be from 0.01 to " + money(d(c, "max_promised_payment_amount")) + ".");
        for (JsonObject p : list(c, "_promised")) if (!"closed".equals(s(p, "status"))) throw new Server.Fail(422, "A promised payment is already open.");
        arr(c, "_promised").add(o("status", "open", "amount", money(sum), "created_at", now()));
        st.pay(c, null, sum, "promised");
        st.addFeed(r.user, "payment", "Обещанный платёж", money(sum) + " BYN на договор " + s(c, "login"));
        st.later(() -> pushOwners(c, "UpdateBalance", "Баланс", "Обещанный платёж зачислен", o("contract", st.balancePush(c))));
        return new JsonObject();
    }

    /** Express payment cards are the seed's prepaid cards (code and pin), each good once. */
    private JsonElement expressPayment(Server.Req r) {
        JsonObject c = mine(r);
        if (!b(c, "can_apply_express_payment")) throw new Server.Fail(422, "Express payment is not available for this contract.");
        String code = r.need("code"), pin = r.need("pin");
        JsonObject card = null;
        for (JsonObject x : st.expressCards) if (s(x, "code").equals(code) && s(x, "pin").equals(pin) && !b(x, "_used")) card = x;
        if (card == null) throw new Server.Fail(422, "The card is unknown or already used.");
        card.addProperty("_used", true);
        st.pay(c, null, d(card, "amount"), "express");
        st.addFeed(r.user, "payment", "Экспресс-оплата", money(d(card, "amount")) + " BYN на договор " + s(c, "login"));
        st.later(() -> pushOwners(c, "UpdateBalance", "Баланс", "Карта экспресс-оплаты зачислена", o("contract", st.balancePush(c))));
        return new JsonObject();
    }

    /** Opens a card-payment order at the outside payment service; nothing is paid until that service says so. */
    private JsonElement placeAssistOrder(Server.Req r) {
        JsonObject c = mine(r), u = r.user;
        if (!b(c, "can_apply_assist_payment")) return o("success", false, "message", "assist_unavailable");
        double sum = amount(r.need("amount"));
        if (sum < 0.1 || sum > 199.99) return o("success", false, "message", "assist_amount");
        String number = st.nextId(), merchant = s(st.cfg, "assist_merchant_id");
        arr(c, "_orders").add(o("ordernumber", number, "orderamount", money(sum), "status", "in_process", "orderdate", now(),
                "merchant_id", merchant, "billnumber", null, "approvalcode", null, "meannumber", null, "cardholder", null,
                "operationdate", null, "meantypename", null));
        String[] name = Optional.ofNullable(s(u, "name")).orElse("").split(" ");
        JsonObject raw = o("Merchant_ID", merchant, "OrderNumber", number, "OrderAmount", money(sum), "OrderCurrency", "BYN",
                "OrderComment", "Пополнение договора " + s(c, "login"), "Email", s(u, "email"), "MobilePhone", s(u, "phone"),
                "CustomerNumber", s(c, "login"), "Lastname", name.length > 1 ? name[1] : "", "Firstname", name[0], "Middlename", "",
                "Signature", Server.sign(merchant + ";" + number + ";" + money(sum) + ";BYN"));
        return o("success", true, "message", null, "server", s(st.cfg, "assist_server"), "raw", raw);
    }

    private JsonObject paymentView(JsonObject c, JsonObject p, JsonObject u) {
        JsonObject v = pubObj(p);
        v.addProperty("contract_id", s(c, "id"));
        v.addProperty("currency", "BYN");
        if (!v.has("updated_at")) v.add("updated_at", p.get("created_at"));
        if (!v.has("contract_application_id")) v.add("contract_application_id", JsonNull.INSTANCE);
        v.add("contract", st.contractView(c, u));
        return v;
    }

    private List<JsonObject> paymentsOf(List<JsonObject> cs, JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : cs) for (JsonObject p : list(c, "_payments")) out.add(paymentView(c, p, u));
        out.sort((a, b) -> s(b, "created_at").compareTo(s(a, "created_at")));
        return out;
    }

    private JsonElement payments(Server.Req r) {
        List<JsonObject> cs = st.userContracts(r.user);
        String only = r.q("contract_id");
        if (only != null) cs.removeIf(c -> !s(c, "id").equals(only));
        return srv.page(r, paymentsOf(cs, r.user));
    }

    private JsonElement contractPayments(Server.Req r) {
        JsonObject c = mine(r);
        if ("true".equals(r.q("start_sync"))) {
            String token = r.token;
            st.later(() -> st.pushToken(token, "GetProceededPayments", "Платежи", "Платежи договора " + s(c, "login") + " обновлены", o("status", "success")));
        }
        return srv.page(r, paymentsOf(List.of(c), r.user));
    }

    private JsonElement ticketApplications(Server.Req r) {
        boolean payments = "true".equals(r.q("payments"));
        JsonArray out = new JsonArray();
        for (JsonObject c : st.userContracts(r.user)) {
            if (payments && !b(c, "can_add_funds")) continue;
            String contractName = !isNull(c, "name") ? s(c, "name") : s(c, "contract_name");
            // A metal phone line has no application and no traffic records: the payment list names it "metal",
            // the others "Телефония", which the statistics screen skips.
            if (st.apps(c).isEmpty())
                out.add(o("application_id", null, "contract_id", s(c, "id"), "btk_login", s(c, "login"), "name", payments ? "metal" : "Телефония",
                        "contract_name", contractName, "client_type", i(c, "client_type"), "line_type", i(c, "line_type"), "group_name", "ims", "weight", 0));
            for (JsonObject a : st.apps(c)) {
                JsonObject t = st.appTariff(a);
                out.add(o("application_id", s(a, "id"), "contract_id", s(c, "id"), "btk_login", s(a, "btk_login"), "name", s(t, "name"),
                        "contract_name", contractName, "client_type", i(c, "client_type"), "line_type", i(c, "line_type"),
                        "group_name", st.groupName(t), "weight", i(t, "id")));
            }
        }
        return out;
    }

    // ---- statistics ----

    private JsonElement traffic(Server.Req r) {
        JsonObject c = mine(r), a = app(r);
        String key = r.q("usage-details-key");
        if (key != null) {
            JsonElement report = st.reports.get("usage:" + key);
            if (report == null) throw new Server.Fail(404, "Unknown usage details key.");
            return report;
        }
        int back;
        try { back = Math.abs(Integer.parseInt(Optional.ofNullable(r.q("period")).orElse("-0"))); } catch (NumberFormatException e) { throw new Server.Fail(422, "The period is invalid."); }
        JsonObject report = usage(a, YearMonth.now().minusMonths(back));
        boolean toEmail = "true".equals(r.q("send_to_email"));
        if (toEmail) {
            if (isNull(r.user, "email")) throw new Server.Fail(422, "Add an e-mail address first.");
            System.out.println("standin: E-mail to " + s(r.user, "email") + ": statistics of " + s(a, "btk_login") + " for "
                    + YearMonth.now().minusMonths(back) + ", " + report.getAsJsonArray("inetstat").size() + " rows, " + report.get("call_accum"));
        } else {
            String k = st.hex(12), token = r.token;
            st.reports.put("usage:" + k, report);
            st.later(() -> st.pushToken(token, "GetTraffic", "Статистика", "Статистика готова",
                    o("initiator", "fetch-traffic-details", "status", "success", "usage_details_key", k)));
        }
        return o("status", "ok", "send_to_email", toEmail, "version", Optional.ofNullable(r.q("v")).orElse("2"));
    }

    private static String hms(long sec) { return String.format("%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60); }

    /** StatisticResponseByKey for one application and month, summed from the stored call and traffic records. */
    private JsonObject usage(JsonObject a, YearMonth month) {
        List<JsonObject> rows = new ArrayList<>();
        double air = 0, in = 0, out = 0;
        long dur = 0;
        Map<String, Integer> minutes = new HashMap<>();
        for (JsonObject rec : st.records) {
            if (!s(rec, "application_id").equals(s(a, "id"))) continue;
            LocalDateTime at = LocalDate.now().minusDays(i(rec, "days_ago")).atTime(java.time.LocalTime.parse(s(rec, "time")));
            if (!YearMonth.from(at).equals(month)) continue;
            String kind = s(rec, "kind");
            int sec = i(rec, "duration");
            double cost = d(rec, "amount"), inMb = d(rec, "in_mb"), outMb = d(rec, "out_mb");
            String srvName = kind.equals("call") ? s(rec, "srv") : kind.equals("video") ? "vod" : "internet";
            rows.add(o("air", cost, "chrg_srv", srvName,
                    "chrg_srv_dsc", kind.equals("video") ? s(rec, "title") : kind.equals("call") ? "Звонок" : "Интернет-сессия",
                    "dur", sec, "in_trf", inMb, "num", kind.equals("video") ? "Video" : kind.equals("call") ? s(rec, "number") : s(a, "btk_login"),
                    "out_trf", outMb, "start", at.format(DATE), "sum_trf", round2(inMb + outMb), "stop", at.plusSeconds(sec).format(DATE),
                    "time_on", hms(sec), "srv", srvName));
            air += cost; in += inMb; out += outMb; dur += sec;
            if (kind.equals("call")) minutes.merge(srvName, (sec + 59) / 60, Integer::sum);
        }
        rows.sort(Comparator.comparing(x -> s(x, "start")));
        JsonObject t = st.appTariff(a);
        JsonArray prepaid = null;
        String from = month.atDay(1).atStartOfDay().format(DATE), to = month.atEndOfMonth().atTime(23, 59, 59).format(DATE);
        if (d(t, "included_minutes") > 0) {
            int used = minutes.getOrDefault("local", 0) + minutes.getOrDefault("int_city", 0) + minutes.getOrDefault("int_reg", 0);
            prepaid = new JsonArray();
            prepaid.add(o("counter_name", "Минуты", "date_last", rows.isEmpty() ? from : s(rows.get(rows.size() - 1), "start"), "fd", from,
                    "group_name", s(t, "name"), "left", String.valueOf(Math.max(0, i(t, "included_minutes") - used)), "obj_name", s(a, "btk_login"),
                    "period_name", month.toString(), "td", to, "type_id", 1, "type_name", "min", "value", String.valueOf(i(t, "included_minutes"))));
        }
        return o("traffic_type", "phone".equals(s(a, "_traffic")) ? "phone" : "data", "login", s(a, "btk_login"),
                "call_accum", o("air", round2(air), "dur", dur, "in_trf", round2(in), "out_trf", round2(out), "sum_trf", round2(in + out),
                        "dur_trf_txt", hms(dur), "int_city", minutes.getOrDefault("int_city", 0), "int_nat", minutes.getOrDefault("int_nat", 0),
                        "int_reg", minutes.getOrDefault("int_reg", 0), "local", minutes.getOrDefault("local", 0), "mobile", minutes.getOrDefault("mobile", 0)),
                "inetstat", j(rows), "alist", o("time_on", hms(dur), "in_bytes", Math.round(in * 1048576), "out_bytes", Math.round(out * 1048576)),
                "issa_status", 0, "issa_error", "", "prepaid", prepaid);
    }

    // ---- phone verification (SMS options) ----

    private JsonElement phoneVerification(Server.Req r) {
        String phone = r.need("phone").replaceAll("\\D", "");
        if (phone.length() < 9) throw new Server.Fail(422, "The phone format is invalid.");
        String t = now();
        JsonObject pv = o("id", Integer.parseInt(st.nextId()), "phone", phone, "is_verified", 0, "user_id", Integer.parseInt(s(r.user, "id")),
                "created_at", t, "updated_at", t, "_code", st.sendCode(phone, "SMS (phone verification)", 6));
        arr(r.user, "_verifications").add(pv);
        return verificationView(pv);
    }

    private JsonElement phoneVerificationCode(Server.Req r) {
        for (JsonObject pv : list(r.user, "_verifications"))
            if (s(pv, "id").equals(r.p(1))) {
                if (!s(pv, "_code").equals(r.s("confirmation_code"))) throw new Server.Fail(422, "cached_code");
                pv.addProperty("is_verified", 1);
                pv.addProperty("updated_at", now());
                return verificationView(pv);
            }
        throw new Server.Fail(404, "Verification not found.");
    }

    private static JsonObject verificationView(JsonObject pv) {
        JsonObject v = pubObj(pv);
        v.addProperty("confirmation_code", 0);
        return v;
    }
}
