/*
 * Registers handlers on the Server for the account flows: captcha, registration, password
 * recovery, log-in with an optional e-mail code, device tokens, profile edits, phone and e-mail
 * changes, two-factor by e-mail, notifications, the activity feed and surveys. All of them read
 * and change the shared in-memory State. Multi-step flows hand over through st.pending: one step
 * stores a record under a prefixed key such as "captcha:", "reg:", "forgot:", "2fa:", "2fa-off:",
 * "phone:" or "verify:", and a later step looks it up by that key and removes it, so the steps
 * must come in order (captcha, then registerCheck, confirmPhone and register). Codes come from
 * st.sendCode, while the captcha text and the e-mail confirmation link are printed to standard
 * output. Refusals are thrown as Server.Fail with an HTTP status and a message.
 */
package standin;

import com.google.gson.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.*;
import java.util.List;

import static standin.State.*;

/** Registration, log-in, recovery, two-factor codes, the user's profile and what hangs on the user. */
final class AuthApi {
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";
    private static final int CAPTCHA_TTL = 120;
    private final Server srv;
    private final State st;

    AuthApi(Server srv, State st) {
        this.srv = srv;
        this.st = st;
        srv.on("GET", "force-update-check", false, this::version);
        srv.on("POST", "captcha", false, this::captcha);
        srv.on("POST", "auth/register/check", false, this::registerCheck);
        srv.on("POST", "auth/confirm-phone", false, this::confirmPhone);
        srv.on("POST", "auth/register", false, this::register);
        srv.on("POST", "auth/forgot", false, this::forgot);
        srv.on("POST", "auth/forgot/check", false, r -> { forgotCode(r); return o("success", true, "message", null); });
        srv.on("POST", "auth/forgot/confirm", false, this::forgotConfirm);
        srv.on("POST", "oauth/token", false, this::login);
        srv.on("POST", "logout", true, r -> { st.tokens.remove(r.token); return new JsonObject(); });
        srv.on("POST", "device-user", true, r -> device(r, r.user));
        srv.on("POST", "device-guest", false, r -> device(r, null));
        srv.on("GET", "users/self", true, r -> st.userView(r.user));
        srv.on("PUT", "users/(\\w+)", true, this::updateUser);
        srv.on("POST", "change-phone-request", true, this::changePhone);
        srv.on("POST", "change-phone-confirm", true, this::changePhoneConfirm);
        srv.on("PUT", "2fa/email", true, this::twoFa);
        srv.on("POST", "2fa/email/confirm", true, this::twoFaConfirm);
        srv.on("GET", "email/verify/(\\w+)", false, this::verifyEmail);
        srv.on("GET", "notifications", true, this::notifications);
        srv.on("GET", "users/log-entries", true, this::feed);
        srv.on("POST", "surveys/(\\w+)", true, this::answerSurvey);
        srv.on("DELETE", "surveys/(\\w+)", true, r -> { survey(r); arr(r.user, "_surveys_done").add(r.p(1)); return new JsonObject(); });
    }

    /** force_update when the app's version is below the oldest one the seed still supports. */
    private JsonElement version(Server.Req r) {
        String v = Optional.ofNullable(r.q("v")).orElse("0");
        String[] a = v.split("\\."), b = s(st.cfg, "version").split("\\.");
        int cmp = 0;
        for (int k = 0; k < Math.max(a.length, b.length) && cmp == 0; k++) {
            int x = k < a.length ? num(a[k]) : 0, y = k < b.length ? num(b[k]) : 0;
            cmp = Integer.compare(x, y);
        }
        return o("force_update", cmp < 0);
    }

    private static int num(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (Exception e) { return 0; } }

    // ---- captcha, registration, recovery ----

    private JsonElement captcha(Server.Req r) throws Exception {
        String phone = r.need("phone");
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < 5; k++) text.append(CAPTCHA_CHARS.charAt(st.rnd.nextInt(CAPTCHA_CHARS.length())));
        String key = st.hex(16);
        st.pending.put("captcha:" + key, o("text", text.toString(), "phone", phone, "expires", LocalDateTime.now().plusSeconds(CAPTCHA_TTL).format(DATE)));
        System.out.println("standin: captcha " + key + " for " + phone + ": " + text);
        st.codes.put("captcha:" + phone, text.toString());
        return o("key", key, "img", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(text.toString())), "ttl", CAPTCHA_TTL);
    }

    private byte[] png(String text) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(160, 56, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, 160, 56);
        for (int k = 0; k < 8; k++) {
            g.setColor(new Color(st.rnd.nextInt(200), st.rnd.nextInt(200), st.rnd.nextInt(200)));
            g.drawLine(st.rnd.nextInt(160), st.rnd.nextInt(56), st.rnd.nextInt(160), st.rnd.nextInt(56));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int k = 0; k < text.length(); k++) {
            g.setColor(new Color(20 + st.rnd.nextInt(80), 20 + st.rnd.nextInt(80), 60 + st.rnd.nextInt(120)));
            double angle = (st.rnd.nextDouble() - 0.5) * 0.5;
            int x = 12 + k * 28, y = 38 + st.rnd.nextInt(8);
            g.rotate(angle, x, y);
            g.drawString(String.valueOf(text.charAt(k)), x, y);
            g.rotate(-angle, x, y);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * true when the captcha text is right; 422 when its key is unknown or expired. A right answer uses the key up;
     * after a wrong one the same picture can be tried again until it expires (the app keeps showing it).
     */
    private boolean captchaOk(Server.Req r) {
        String key = "captcha:" + r.need("key");
        JsonObject c = st.pending.get(key);
        if (c == null || parse(s(c, "expires")).isBefore(LocalDateTime.now()))
            throw new Server.Fail(422, "The captcha has expired, please try a new one.");
        boolean ok = s(c, "text").equalsIgnoreCase(Optional.ofNullable(r.s("captcha")).orElse("").trim());
        if (ok) st.pending.remove(key);
        return ok;
    }

    private JsonElement registerCheck(Server.Req r) {
        String phone = r.need("phone");
        if (!captchaOk(r)) return o("status", "wrong_captcha", "user_exists", "0");
        if (st.userByPhone(phone) != null) throw new Server.Fail(422, "This phone number is already registered.");
        st.pending.put("reg:" + phone, o("code", st.sendCode(phone, "SMS", 6), "tries", 0));
        return o("status", "ok", "user_exists", "0");
    }

    private JsonElement confirmPhone(Server.Req r) {
        String phone = r.need("phone");
        JsonObject p = st.pending.get("reg:" + phone);
        if (p == null) throw new Server.Fail(422, "Request a new code first.");
        if (!s(p, "code").equals(r.s("confirmation_code"))) {
            p.addProperty("tries", i(p, "tries") + 1);
            if (i(p, "tries") >= 5) st.pending.remove("reg:" + phone);
            throw new Server.Fail(422, "cached_code");
        }
        String regCode = st.hex(16);
        p.addProperty("registration_code", regCode);
        return o("success", true, "message", null, "registration_code", o("code", regCode));
    }

    private void checkPassword(String password, String confirmation) {
        int min = st.cfgInt("password_min_length", 6), max = st.cfgInt("password_max_length", 16);
        if (password == null || password.length() < min || password.length() > max)
            throw new Server.Fail(422, "The password must be " + min + " to " + max + " characters.");
        if (!password.equals(confirmation)) throw new Server.Fail(422, "The password confirmation does not match.");
    }

    private JsonElement register(Server.Req r) {
        String phone = r.need("phone");
        JsonObject p = st.pending.get("reg:" + phone);
        if (p == null || !r.need("code").equals(s(p, "registration_code"))) throw new Server.Fail(422, "The registration code is invalid.");
        checkPassword(r.s("password"), r.s("password_confirmation"));
        String email = r.s("email");
        if (email != null && !email.isBlank() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Fail(422, "The email must be a valid email address.");
        st.pending.remove("reg:" + phone);
        String t = now();
        JsonObject u = o("id", st.nextId(), "phone", phone, "_password", r.s("password"), "name", null,
                "email", email == null || email.isBlank() ? null : email.trim(), "language", "ru", "is_email_verified", 0,
                "is_email_2fa_enabled", 0, "is_news_push_enabled", 1, "created_at", t, "updated_at", t, "_contracts", new JsonArray());
        st.users.add(u);
        if (!isNull(u, "email")) sendVerification(u);
        st.addFeed(u, "registration", "Регистрация", "Аккаунт создан для номера +" + phone);
        return o("success", true, "message", null, "access_token", o("value", st.issueToken(u)), "user", st.userView(u));
    }

    private JsonElement forgot(Server.Req r) {
        String phone = r.need("phone");
        if (!captchaOk(r)) return o("status", "wrong_captcha");
        if (st.userByPhone(phone) == null) throw new Server.Fail(422, "No account is registered with this phone number.");
        st.pending.put("forgot:" + phone, o("code", st.sendCode(phone, "SMS", 6)));
        return o("status", "ok");
    }

    private JsonObject forgotCode(Server.Req r) {
        JsonObject p = st.pending.get("forgot:" + r.need("phone"));
        if (p == null) throw new Server.Fail(422, "Request a new code first.");
        if (!s(p, "code").equals(r.s("forgot_code"))) throw new Server.Fail(422, "cached_code");
        return p;
    }

    private JsonElement forgotConfirm(Server.Req r) {
        forgotCode(r);
        checkPassword(r.s("password"), r.s("password_confirmation"));
        JsonObject u = st.userByPhone(r.s("phone"));
        st.pending.remove("forgot:" + r.s("phone"));
        u.addProperty("_password", r.s("password"));
        u.remove("_status");
        u.addProperty("_failed", 0);
        st.revokeTokens(u);
        st.addFeed(u, "password", "Смена пароля", "Пароль восстановлен по SMS");
        return o("success", true, "message", null, "access_token", o("value", st.issueToken(u)));
    }

    // ---- log-in ----

    private JsonElement login(Server.Req r) {
        JsonObject u = st.userByPhone(r.s("username"));
        if (u != null && "blocked".equals(s(u, "_status"))) return o("2fa", false, "status", "blocked");
        if (u == null || !s(u, "_password").equals(r.s("password"))) {
            if (u != null) {
                u.addProperty("_failed", i(u, "_failed") + 1);
                if (i(u, "_failed") >= st.cfgInt("login_attempts", 5)) u.addProperty("_status", "blocked");
            }
            throw new Server.Fail(422, "invalid_credentials");
        }
        boolean twoFa = i(u, "is_email_2fa_enabled") == 1 && !isNull(u, "email");
        if (twoFa) {
            String code = r.s("code");
            if (code == null) {
                st.pending.put("2fa:" + s(u, "id"), o("code", st.sendCode(s(u, "email"), "E-mail (log-in code)", 6)));
                return o("2fa", true, "status", "active", "confirmation_code", null);
            }
            JsonObject p = st.pending.get("2fa:" + s(u, "id"));
            if (p == null || !s(p, "code").equals(code)) throw new Server.Fail(422, "cached_code");
            st.pending.remove("2fa:" + s(u, "id"));
        }
        u.addProperty("_failed", 0);
        st.addFeed(u, "login", "Вход в приложение", twoFa ? "Вход с кодом подтверждения" : "Вход по паролю");
        return o("2fa", twoFa, "status", null, "confirmation_code", null, "token_type", "Bearer",
                "expires_in", "31536000", "access_token", st.issueToken(u));
    }

    private JsonElement device(Server.Req r, JsonObject u) {
        JsonObject d = o("uuid", r.s("uuid"), "fcm_token", r.s("fcm_token"), "user_id", u == null ? null : s(u, "id"), "at", now());
        st.pending.put("device:" + r.s("uuid"), d);
        return new JsonObject();
    }

    // ---- profile ----

    private JsonElement updateUser(Server.Req r) {
        JsonObject u = r.user, b = r.body;
        if (!r.p(1).equals(s(u, "id"))) throw new Server.Fail(403, "This action is unauthorized.");
        u.addProperty("updated_at", now());
        if (b.has("old_password")) {                           // UpdatePwdRequest
            if (!s(u, "_password").equals(r.s("old_password"))) throw new Server.Fail(422, "The current password is wrong.");
            checkPassword(r.s("password"), r.s("password_confirmation"));
            u.addProperty("_password", r.s("password"));
            st.revokeTokens(u);
            st.addFeed(u, "password", "Смена пароля", "Пароль изменён в профиле");
            return o("success", true, "message", null, "access_token", o("value", st.issueToken(u)), "user", st.userView(u));
        }
        if (b.has("language") && !b.has("id")) {                // UserLang
            String lang = r.s("language");
            if (!List.of("ru", "by", "en").contains(lang)) throw new Server.Fail(422, "The selected language is invalid.");
            u.addProperty("language", lang);
            return st.userView(u);
        }
        String email = b.has("email_2") ? r.s("email_2") : r.s("email");
        if (b.has("id")) {                                      // the whole User
            if (b.has("name")) u.add("name", b.get("name"));
            if (b.has("is_news_push_enabled")) u.addProperty("is_news_push_enabled", i(b, "is_news_push_enabled") == 1 ? 1 : 0);
            if (b.has("is_email_2fa_enabled")) {
                int on = i(b, "is_email_2fa_enabled") == 1 ? 1 : 0;
                if (on == 1 && i(u, "is_email_verified") != 1) throw new Server.Fail(422, "Confirm your e-mail first.");
                u.addProperty("is_email_2fa_enabled", on);
            }
        }
        if (email != null && !email.equals(s(u, "email"))) {     // a new e-mail (also the bare User with email_2)
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Server.Fail(422, "The email must be a valid email address.");
            u.addProperty("email", email);
            u.addProperty("is_email_verified", 0);
            u.addProperty("is_email_2fa_enabled", 0);
            sendVerification(u);
        }
        return o("success", true, "message", null, "user", st.userView(u));
    }

    private void sendVerification(JsonObject u) {
        String token = st.hex(16);
        st.pending.put("verify:" + token, o("user_id", s(u, "id"), "email", s(u, "email")));
        System.out.println("standin: E-mail to " + s(u, "email") + ": confirm it at " + st.baseUrl + "api/v2/email/verify/" + token);
        st.codes.put(s(u, "email"), token);
    }

    /** The link from the confirmation mail: marks the e-mail verified and tells the app (email_confirmed). */
    private JsonElement verifyEmail(Server.Req r) {
        JsonObject p = st.pending.remove("verify:" + r.p(1));
        JsonObject u = p == null ? null : st.userById(s(p, "user_id"));
        if (u == null || !s(p, "email").equals(s(u, "email"))) throw new Server.Fail(404, "This link is no longer valid.");
        u.addProperty("is_email_verified", 1);
        st.pushUser(u, "email_confirmed", "E-mail", "Адрес " + s(u, "email") + " подтверждён", new JsonObject());
        return o("success", true, "message", "E-mail confirmed");
    }

    private JsonElement changePhone(Server.Req r) {
        String phone = r.need("phone");
        if (!phone.matches("\\d{9,15}")) throw new Server.Fail(422, "The phone format is invalid.");
        if (st.userByPhone(phone) != null) throw new Server.Fail(422, "This phone number is already registered.");
        st.pending.put("phone:" + s(r.user, "id"), o("phone", phone, "code", st.sendCode(phone, "SMS", 6)));
        return o("success", true, "message", null);
    }

    private JsonElement changePhoneConfirm(Server.Req r) {
        JsonObject p = st.pending.get("phone:" + s(r.user, "id"));
        if (p == null || !s(p, "phone").equals(r.s("phone")) || !s(p, "code").equals(r.s("change_code")))
            throw new Server.Fail(422, "cached_code");
        st.pending.remove("phone:" + s(r.user, "id"));
        String old = s(r.user, "phone");
        r.user.addProperty("phone", s(p, "phone"));
        st.revokeTokens(r.user);
        st.addFeed(r.user, "phone", "Смена номера", "+" + old + " → +" + s(p, "phone"));
        return o("success", true, "message", null, "user", st.userView(r.user), "access_token", o("value", st.issueToken(r.user)));
    }

    // ---- two-factor by e-mail ----

    private JsonElement twoFa(Server.Req r) {
        JsonObject u = r.user;
        boolean enable = b(r.body, "enable");
        if (enable) {
            if (i(u, "is_email_verified") != 1) throw new Server.Fail(422, "Confirm your e-mail first.");
            u.addProperty("is_email_2fa_enabled", 1);
            return o("status", "ok", "confirmation_code", null);
        }
        if (i(u, "is_email_2fa_enabled") != 1) return o("status", "ok", "confirmation_code", null);
        st.pending.put("2fa-off:" + s(u, "id"), o("code", st.sendCode(s(u, "email"), "E-mail (two-factor off)", 6)));
        return o("status", "sent", "confirmation_code", null);
    }

    private JsonElement twoFaConfirm(Server.Req r) {
        JsonObject p = st.pending.get("2fa-off:" + s(r.user, "id"));
        if (p == null || !s(p, "code").equals(r.s("code"))) throw new Server.Fail(422, "cached_code");
        st.pending.remove("2fa-off:" + s(r.user, "id"));
        r.user.addProperty("is_email_2fa_enabled", 0);
        st.addFeed(r.user, "2fa", "Двухфакторная защита", "Отключена");
        return o("status", "ok", "confirmation_code", null);
    }

    private static boolean allIn(JsonArray picked, JsonArray options) {
        for (JsonElement e : picked) if (!options.contains(e)) return false;
        return true;
    }

    // ---- notifications, feed, survey ----

    /** Offers two-factor once to a user whose e-mail is confirmed and who has not switched it on. */
    private JsonElement notifications(Server.Req r) {
        JsonArray list = new JsonArray();
        JsonObject u = r.user;
        if (i(u, "is_email_verified") == 1 && i(u, "is_email_2fa_enabled") == 0 && !b(u, "_2fa_offered")) {
            u.addProperty("_2fa_offered", true);
            list.add(o("id", 1, "action", "2fa", "title", "Двухфакторная защита", "description", "Включите вход с кодом из письма"));
        }
        return o("notifications", list);
    }

    private JsonElement feed(Server.Req r) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject f : st.feed) if (s(r.user, "id").equals(s(f, "user_id"))) mine.add(pubObj(f));
        mine.sort((a, b) -> s(b, "created_at").compareTo(s(a, "created_at")));
        return srv.page(r, mine);
    }

    private JsonObject survey(Server.Req r) {
        JsonObject sv = st.pendingSurvey(r.user);
        if (sv == null || !s(sv, "id").equals(r.p(1))) throw new Server.Fail(404, "No such survey.");
        return sv;
    }

    private JsonElement answerSurvey(Server.Req r) {
        JsonObject sv = survey(r);
        JsonArray questions = arr(sv, "questions"), answers = arr(r.body, "answers");
        if (answers.size() != questions.size()) throw new Server.Fail(422, "Answer every question.");
        for (int k = 0; k < questions.size(); k++) {
            JsonObject q = questions.get(k).getAsJsonObject();
            JsonArray a = answers.get(k).getAsJsonArray();
            boolean ok = switch (s(q, "type")) {
                case "radio" -> a.size() == 1 && arr(q, "options").contains(a.get(0));
                case "check" -> a.size() >= 1 && allIn(a, arr(q, "options"));
                default -> a.size() == 1 && !a.get(0).getAsString().isBlank();
            };
            if (!ok) throw new Server.Fail(422, "Question " + (k + 1) + " has no valid answer.");
        }
        arr(sv, "_answers").add(o("user_id", s(r.user, "id"), "answers", answers, "at", now()));
        arr(r.user, "_surveys_done").add(s(sv, "id"));
        return new JsonObject();
    }
}
