// Replacement for the app's backend, which can't be had: news, mall, coupons and lottery, live room, posts and version routes.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import server.StubServer.Account;
import server.StubServer.Req;

/** Operator content comes from content.json; posts and won coupons are what the app sent. */
class ContentRoutes {

    static void register(StubServer s) {
        // 0-based page of the articles of one type
        s.route("/api/news/list", r -> {
            List<JSONObject> items = new ArrayList<>();
            JSONArray news = s.content.getJSONArray("news");
            for (int i = 0; i < news.length(); i++) {
                JSONObject n = news.getJSONObject(i);
                if (r.p("type").isEmpty() || n.optString("type").equals(r.p("type"))) {
                    items.add(StubServer.pick(n, "title", "subtitle", "newsUrl", "keyword")
                            .put("newsImageUrl", r.fileUrl(n.getString("newsImageUrl"))));
                }
            }
            return springPage(items, r.intP("page", 0), r.intP("size", 10));
        });

        s.route("/api/mall/products", r -> {
            List<JSONObject> items = new ArrayList<>();
            JSONArray mall = s.content.getJSONArray("mall");
            for (int i = 0; i < mall.length(); i++) {
                JSONObject m = mall.getJSONObject(i);
                items.add(StubServer.pick(m, "title", "detailUrl", "keyword", "shopName", "originalPrice", "price", "shopCity")
                        .put("productImageUrl", r.fileUrl(m.getString("productImageUrl"))));
            }
            return springPage(items, r.intP("page", 0), r.intP("size", 10));
        });

        // ---- coupons: the lottery's 8 prize cells (the 8th is "no prize") and the coupons won ----
        s.route("/yej/coupon/obtainCouponList", r -> {
            JSONArray out = new JSONArray();
            JSONArray prizes = s.content.getJSONArray("prizes");
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject p = prizes.getJSONObject(i);
                out.put(StubServer.pick(p, "couponName", "index", "product", "denomination", "taobaoUrl")
                        .put("couponImg", r.fileUrl(p.getString("couponImg"))));
            }
            return out;
        });

        s.route("/yej/coupon/saveMyCoupon", r -> {
            JSONObject c = new JSONObject();
            for (String k : new String[]{"accountId", "userName", "redeemCode", "couponName", "denomination", "taobaoUrl"}) c.put(k, r.p(k));
            s.coupons.add(c.put("day", StubServer.day(System.currentTimeMillis())));
            return new JSONObject().put("result", "success");
        });

        s.route("/yej/coupon/obtainMyTodayCouponList", r -> {
            JSONArray out = new JSONArray();
            String today = StubServer.day(System.currentTimeMillis());
            for (JSONObject c : s.coupons) {
                if (c.getString("accountId").equals(r.p("accountId")) && c.getString("day").equals(today)) {
                    out.put(StubServer.pick(c, "couponName", "redeemCode", "denomination", "taobaoUrl").put("isUsed", false));
                }
            }
            return out;
        });

        // ---- live room (HTTP part) ----
        s.route("/isVerificationBlacklist", r -> {
            JSONArray black = s.content.getJSONArray("blacklist");
            boolean listed = false;
            for (int i = 0; i < black.length(); i++) listed |= black.getString(i).equals(r.p("accountId"));
            return new JSONObject().put("isBlackListUser", listed);
        });

        s.route("/liveRoom/api/obtainProductList", r -> {
            JSONArray out = new JSONArray();
            JSONArray products = s.content.getJSONArray("liveProducts");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                out.put(StubServer.pick(p, "productTitle", "productUrl", "originalCost", "currentPrice", "index")
                        .put("productImage", r.fileUrl(p.getString("productImage"))));
            }
            return out;
        });

        // ---- posts ----
        s.route("/wx/boat/releaseInfo", r -> {
            if (s.account(r.p("accountId")) == null || r.p("releaseContent").isEmpty()) return new JSONObject().put("code", 0);
            s.posts.add(new JSONObject().put("accountId", r.p("accountId")).put("releaseContent", r.p("releaseContent"))
                    .put("releaseImages", r.p("releaseImages")).put("createTime", StubServer.time(System.currentTimeMillis())));
            return new JSONObject().put("code", 1);
        });

        s.route("/wx/boat/obtainQiniuToken", r -> new JSONObject().put("code", 200).put("uptoken", AccountRoutes.uploadToken(r)));

        // the app has no follow action of its own, so fans and follows stay 0
        s.route("/wx/boat/obtainHomePageTopInfo", r -> {
            Account a = s.account(r.p("vieweeId").isEmpty() ? r.p("accountId") : r.p("vieweeId"));
            if (a == null) return new JSONObject().put("code", 404);
            int posts = 0;
            for (JSONObject p : s.posts) {
                if (p.getString("accountId").equals(a.id)) posts++;
            }
            return new JSONObject().put("code", 200).put("data", new JSONObject().put("fans", 0).put("follows", 0).put("posts", posts));
        });

        // ---- versions and the daily notice (apkName "yejRide" / "live") ----
        s.route("/api/app/apkInfo", r -> version(s, r));
        s.route("/api/app/checkVersion", r -> version(s, r));
    }

    static JSONObject version(StubServer s, Req r) throws JSONException {
        JSONObject v = s.content.getJSONObject("versions").optJSONObject(r.p("apkName"));
        return v == null ? new JSONObject() : new JSONObject(v.toString());
    }

    /** A 0-based page: totalPages and content. */
    static JSONObject springPage(List<JSONObject> items, int page, int size) throws JSONException {
        if (size < 1) size = 10;
        JSONArray content = new JSONArray();
        for (int i = page * size; i >= 0 && i < items.size() && i < (page + 1) * size; i++) content.put(items.get(i));
        return new JSONObject().put("totalPages", (items.size() + size - 1) / size).put("content", content);
    }
}
