// Replacement for the app's backend, which can't be had: accounts, login, password, profile and sign-in routes.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import server.StubServer.Account;
import server.StubServer.Req;

class AccountRoutes {
    /** Profile fields a user can set (all kept as the text sent). */
    static final String[] PROFILE = {"nickName", "numeroSign", "imageUrl", "email", "idCard", "sex", "height", "qq",
            "weixin", "weibo", "province", "city", "addressDetail", "birthday", "weight", "instruction"};

    static void register(StubServer s) {
        // {registrable: true} when no account holds the phone
        s.route("/api/user/checkPhone", r -> new JSONObject().put("registrable", s.accountByPhone(r.p("phone")) == null));

        s.route("/api/user/register", r -> {
            String phone = r.p("username");
            if (phone.isEmpty() || s.accountByPhone(phone) != null) return "";
            Account a = new Account();
            a.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            a.phone = phone;
            a.password = r.p("password");
            a.profile.put("imageUrl", StubServer.DEFAULT_AVATAR);
            s.accounts.put(a.id, a);
            return user(a);
        });

        // wrong phone or password: empty body
        s.route("/api/user/login", r -> {
            Account a = s.accountByPhone(r.p("username"));
            if (a == null || !a.password.equals(r.p("password"))) return "";
            return user(a);
        });

        s.route("/api/user/resetPassword/", r -> {
            Account a = s.accountByPhone(r.tail);
            if (a == null || r.p("newPassword").isEmpty()) return "";
            a.password = r.p("newPassword");
            return new JSONObject().put("result", "success");
        });

        // the token handed out after login identifies the account to reset; the account and its data go
        s.route("/api/user/verify/", r -> {
            Account a = null;
            for (Account x : s.accounts.values()) {
                if (r.tail.equals(x.token)) a = x;
            }
            if (a == null) return new JSONObject().put("code", 0);
            String id = a.id;
            s.accounts.remove(id);
            s.devices.removeIf(d -> d.accountId.equals(id));
            s.records.removeIf(x -> x.accountId.equals(id));
            s.likes.removeIf(l -> l.fromId.equals(id) || l.toId.equals(id));
            s.races.removeIf(x -> x.accountId.equals(id) || x.enemyId.equals(id));
            return new JSONObject().put("code", 1);
        });

        s.route("/api/user/token", r -> {
            Account a = s.account(r.p("accountId"));
            if (a == null) return "";
            if (a.token == null) a.token = UUID.randomUUID().toString().replace("-", "");
            return new JSONObject().put("token", a.token);
        });

        s.route("/api/user/id", r -> {
            Account a = s.accountByPhone(r.params.containsKey("username") ? r.p("username") : r.p("phone"));
            return a == null ? "" : new JSONObject().put("id", a.id);
        });

        // USER_URL + accountId + "/" + phone: saves the fields sent, answers the whole user
        s.route("/api/user/info/", r -> {
            String[] parts = r.tail.split("/", 2);
            Account a = s.account(parts[0]);
            if (a == null && parts.length > 1) a = s.accountByPhone(parts[1]);
            if (a == null) return "";
            for (String key : PROFILE) {
                if (r.params.containsKey(key)) a.profile.put(key, r.p(key));
            }
            return user(a);
        });

        s.route("/api/user/uptoken", r -> new JSONObject().put("uptoken", uploadToken(r)));

        s.route("/sport/account/userSignIn", r -> {
            Account a = s.account(r.p("openId"));
            if (a == null) a = s.accountByPhone(r.p("phone"));
            if (a == null) return new JSONObject().put("code", 404);
            return new JSONObject().put("code", 200).put("data", new JSONObject().put("accountId", a.id));
        });
    }

    /** An upload token of Qiniu's form (key:sign:policy, the policy naming a scope and a deadline); the upload route takes any. */
    static String uploadToken(Req r) throws JSONException {
        JSONObject policy = new JSONObject().put("scope", "yej").put("deadline", System.currentTimeMillis() / 1000 + 3600);
        return r.p("accountId") + ":" + UUID.randomUUID().toString().replace("-", "") + ":"
                + java.util.Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The user object of login, register and profile replies; unset fields are JSON null. */
    static JSONObject user(Account a) throws JSONException {
        JSONObject o = new JSONObject()
                .put("accountId", a.id)
                .put("id", a.id)
                .put("username", a.phone)
                .put("phone", a.phone)
                .put("createAt", a.createAt);
        for (String key : PROFILE) o.put(key, StubServer.val(a, key));
        // the app cuts the height at its first '.', so it always carries one ("170" -> "170.0")
        String height = a.profile.get("height");
        if (height != null && !height.contains(".")) o.put("height", height + ".0");
        return o;
    }
}
