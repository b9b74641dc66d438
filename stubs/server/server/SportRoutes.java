// Replacement for the app's backend, which can't be had: devices, ride records, history, rankings, likes and PK routes.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import server.StubServer.Account;
import server.StubServer.Device;
import server.StubServer.Like;
import server.StubServer.Race;
import server.StubServer.Record;
import server.StubServer.Req;

/**
 * Rankings are computed from the uploaded records: the ranking deviceType "1" (bike) sums records
 * of deviceType "1" and "2", "3" (rowing) of "3" and "4", "7" (elliptical) of "7"; a record counts
 * for the period its startTime falls in. Likes are kept per kind: "" for the mileage rankings,
 * "3" for the rowing day ranking, "1"/"2" for the PK week/total rankings. A PK race starts when
 * the VS screen pairs two users and ends with the challenger's next record upload (within two
 * hours), whose duration is the race time; it is won when not slower than the opponent's best.
 */
class SportRoutes {
    static final String[] RECORD_FIELDS = {"modelId", "sumMileage", "sumCalorie", "sumCircle", "sumDuration",
            "startTime", "endTime", "deviceType", "avgSpeed", "avgHeart", "avgCadence"};
    static final long RACE_WINDOW = 2 * 3600 * 1000L;

    static void register(StubServer s) {
        // ---- devices ----
        s.route("/api/userdevice/findByAccountId", r -> {
            JSONArray out = new JSONArray();
            for (Device d : s.devices) {
                if (d.accountId.equals(r.p("accountId"))) {
                    out.put(new JSONObject().put("binding", true).put("deviceName", d.deviceName).put("deviceAlias", d.deviceName)
                            .put("deviceId", d.deviceId).put("type", d.type).put("accountId", d.accountId).put("instruction", ""));
                }
            }
            return out;
        });

        s.route("/api/userdevice/bindDeviceForBLE", r -> {
            if (s.account(r.p("accountId")) == null || r.p("deviceId").isEmpty()) return new JSONObject().put("success", false);
            s.devices.removeIf(d -> d.accountId.equals(r.p("accountId")) && d.deviceId.equals(r.p("deviceId")));
            Device d = new Device();
            d.accountId = r.p("accountId");
            d.deviceId = r.p("deviceId");
            d.deviceName = r.p("deviceName");
            d.type = r.p("type");
            s.devices.add(d);
            return new JSONObject().put("success", true);
        });

        // unbinding a device that is not bound leaves it unbound: success for any known account
        s.route("/api/userdevice/unbindDeviceForBLE", r -> {
            s.devices.removeIf(d -> d.accountId.equals(r.p("accountId")) && d.deviceId.equals(r.p("deviceId"))
                    && (r.p("type").isEmpty() || d.type.equals(r.p("type"))));
            return new JSONObject().put("success", s.account(r.p("accountId")) != null);
        });

        // phone brand/model statistics
        s.route("/api/app/deviceInfo", r -> {
            s.phoneStats.add(new JSONObject(r.params));
            return new JSONObject().put("success", true);
        });

        // ---- records ----
        s.route("/api/record/upload", r -> {
            if (s.account(r.p("accountId")) == null) return new JSONObject().put("success", false);
            Record rec = new Record();
            rec.accountId = r.p("accountId");
            for (String f : RECORD_FIELDS) rec.f.put(f, r.p(f));
            rec.at = StubServer.parseTime(rec.f.get("startTime"), System.currentTimeMillis());
            s.records.add(rec);
            finishRace(s, rec);
            return new JSONObject().put("success", true);
        });

        s.route("/api/record/history", r -> {
            List<Record> mine = new ArrayList<>();
            for (Record rec : s.records) {
                if (rec.accountId.equals(r.p("accountId"))) mine.add(rec);
            }
            mine.sort((a, b) -> Long.compare(b.at, a.at));
            List<JSONObject> rows = new ArrayList<>();
            for (Record rec : mine) {
                JSONObject o = new JSONObject();
                for (String f : new String[]{"sumMileage", "sumCalorie", "sumCircle", "startTime", "endTime", "deviceType", "avgSpeed", "avgCadence"}) {
                    o.put(f, rec.f.get(f));
                }
                rows.add(o.put("sumDuration", (int) StubServer.num(rec.f.get("sumDuration"))));
            }
            return StubServer.page(rows, r.intP("page", 1), r.intP("pageSize", 10));
        });

        // totals of all the account's records since the day of its first one
        s.route("/api/record/summary/", r -> {
            double calorie = 0, mileage = 0;
            int duration = 0;
            long first = System.currentTimeMillis();
            for (Record rec : s.records) {
                if (!rec.accountId.equals(r.tail)) continue;
                calorie += StubServer.num(rec.f.get("sumCalorie"));
                mileage += StubServer.num(rec.f.get("sumMileage"));
                duration += (int) StubServer.num(rec.f.get("sumDuration"));
                first = Math.min(first, rec.at);
            }
            return new JSONObject().put("sumCalorie", round(calorie)).put("sumMileage", round(mileage))
                    .put("sumDuration", duration).put("day", StubServer.day(first));
        });

        // ---- mileage rankings: 3 machines x day/week/month, paged ----
        String[][] machines = {{"DynamicBicycle", "1"}, {"RowingMachine", "3"}, {"EllipticalMachine", "7"}};
        String[] periods = {"Day", "Week", "Month"};
        for (String[] m : machines) {
            for (int i = 0; i < periods.length; i++) {
                final int type = i + 1;
                s.route("/api/obtain" + m[0] + periods[i] + "Rank", r -> {
                    List<JSONObject> rows = new ArrayList<>();
                    for (Map.Entry<String, Double> e : mileage(s, m[1], type).entrySet()) {
                        rows.add(row(s, s.account(e.getKey()), likeKind(m[1])).put("sumMileage", round(e.getValue())));
                    }
                    return StubServer.page(rows, r.intP("page", 1), r.intP("pageSize", 10));
                });
            }
        }

        // my place in a mileage ranking; without deviceType it is the PK one (net.MY_RANK_URL)
        s.route("/api/rank/my", r -> {
            if (r.p("deviceType").isEmpty()) return myPkRank(s, r);
            Account a = s.account(r.p("accountId"));
            if (a == null) return "";
            Map<String, Double> sums = mileage(s, r.p("deviceType"), r.intP("type", 1));
            Double sum = sums.get(a.id);
            return mine(s, a, new ArrayList<>(sums.keySet()), likeKind(r.p("deviceType"))).put("sumMileage", round(sum == null ? 0 : sum));
        });

        // ---- likes ----
        s.route("/api/like", r -> {
            String kind = r.p("likeType");
            Like found = null;
            for (Like l : s.likes) {
                if (l.fromId.equals(r.p("fromId")) && l.toId.equals(r.p("accountId")) && l.kind.equals(kind)) found = l;
            }
            String result;
            if (found != null) {
                s.likes.remove(found);
                result = "cancelLike";
            } else {
                Like l = new Like();
                l.fromId = r.p("fromId");
                l.toId = r.p("accountId");
                l.kind = kind;
                s.likes.add(l);
                result = "likeSuccess";
            }
            return new JSONObject().put("like", likeCount(s, r.p("accountId"), kind)).put("result", result);
        });

        // who liked me in the mileage rankings, in the period (type 1 day, 2 week, 3 month)
        s.route("/api/like/list", r -> likers(s, r, Arrays.asList("", "3"), StubServer.periodStart(r.intP("type", 1))));
        // who liked me in the PK rankings (likeType 1 week, 2 total)
        s.route("/api/like/pkList", r -> likers(s, r, Arrays.asList(r.p("likeType")), 0));

        // ---- PK ----
        s.route("/api/pk/overview", r -> {
            int total = 0, wins = 0;
            Map<String, Account> racers = new LinkedHashMap<>();
            for (int i = s.races.size() - 1; i >= 0; i--) {
                Race race = s.races.get(i);
                if (race.spendTime < 0) continue;
                if (race.accountId.equals(r.p("accountId"))) {
                    total++;
                    if ("win".equals(race.result)) wins++;
                }
                Account a = s.account(race.accountId);
                if (a != null) racers.put(a.id, a);
            }
            JSONArray users = new JSONArray();
            for (Account a : racers.values()) {
                if (users.length() == 5) break;
                users.put(new JSONObject().put("nickName", StubServer.val(a, "nickName")).put("imageUrl", StubServer.text(a, "imageUrl")));
            }
            return new JSONObject().put("myTotalPkNumber", total).put("myWinNumber", wins)
                    .put("totalUserCount", racers.size()).put("PkUsers", users);
        });

        s.route("/api/obtainWeekPkRank", r -> pkRank(s, r, 1));
        s.route("/api/obtainTotalPkRank", r -> pkRank(s, r, 2));
        s.route("/api/pk/myRank", r -> myPkRank(s, r));

        s.route("/api/pk/enemyMatch", r -> match(s, s.account(r.p("accountId")), s.account(r.p("enemyId"))));

        // a random opponent among the other users
        s.route("/api/pk/match", r -> {
            List<Account> others = new ArrayList<>(s.accounts.values());
            others.removeIf(a -> a.id.equals(r.p("accountId")));
            Account enemy = others.isEmpty() ? null : others.get(new Random().nextInt(others.size()));
            return match(s, s.account(r.p("accountId")), enemy);
        });

        s.route("/api/pk/history", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (int i = s.races.size() - 1; i >= 0; i--) {
                Race race = s.races.get(i);
                Account enemy = s.account(race.enemyId);
                if (race.spendTime < 0 || enemy == null || !race.accountId.equals(r.p("accountId"))) continue;
                rows.add(new JSONObject().put("createTime", StubServer.time(race.finishedAt)).put("nickName", StubServer.val(enemy, "nickName"))
                        .put("spendTime", race.spendTime).put("imageUrl", StubServer.text(enemy, "imageUrl")).put("result", race.result));
            }
            return StubServer.page(rows, r.intP("page", 1), r.intP("pageSize", 10));
        });

        // the races of the latest day that had any, fastest first
        s.route("/race/obtianRaceRank", r -> {
            String raceDay = "";
            for (Race race : s.races) {
                if (race.spendTime >= 0 && StubServer.day(race.finishedAt).compareTo(raceDay) > 0) raceDay = StubServer.day(race.finishedAt);
            }
            Map<String, Integer> best = new HashMap<>();
            for (Race race : s.races) {
                if (race.spendTime >= 0 && StubServer.day(race.finishedAt).equals(raceDay)) best.merge(race.accountId, race.spendTime, Math::min);
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> e : sorted(best, true).entrySet()) {
                Account a = s.account(e.getKey());
                if (a == null) continue;
                int t = e.getValue();
                list.put(new JSONObject().put("avator", r.fileUrl(StubServer.text(a, "imageUrl"))).put("nickName", StubServer.val(a, "nickName"))
                        .put("raceTime", String.format("%02d:%02d", t / 60, t % 60)));
            }
            return new JSONObject().put("raceDate", raceDay).put("rankList", list);
        });
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String likeKind(String deviceType) {
        return deviceType.equals("3") ? "3" : "";
    }

    /** Account id -> km in the period, largest first. */
    static Map<String, Double> mileage(StubServer s, String deviceType, int period) {
        List<String> types = deviceType.equals("1") ? Arrays.asList("1", "2")
                : deviceType.equals("3") ? Arrays.asList("3", "4") : Arrays.asList(deviceType);
        long from = StubServer.periodStart(period);
        Map<String, Double> sums = new HashMap<>();
        for (Record rec : s.records) {
            if (rec.at >= from && types.contains(rec.f.get("deviceType")) && s.account(rec.accountId) != null) {
                sums.merge(rec.accountId, StubServer.num(rec.f.get("sumMileage")), Double::sum);
            }
        }
        return sorted(sums, false);
    }

    static <V extends Comparable<V>> Map<String, V> sorted(Map<String, V> map, boolean ascending) {
        List<Map.Entry<String, V>> list = new ArrayList<>(map.entrySet());
        list.sort((a, b) -> ascending ? a.getValue().compareTo(b.getValue()) : b.getValue().compareTo(a.getValue()));
        Map<String, V> out = new LinkedHashMap<>();
        for (Map.Entry<String, V> e : list) out.put(e.getKey(), e.getValue());
        return out;
    }

    static int likeCount(StubServer s, String accountId, String kind) {
        int n = 0;
        for (Like l : s.likes) {
            if (l.toId.equals(accountId) && l.kind.equals(kind)) n++;
        }
        return n;
    }

    /** A ranking row; the request names no viewer, so isLike is false. */
    static JSONObject row(StubServer s, Account a, String kind) throws JSONException {
        return new JSONObject().put("_id", a.id).put("imageUrl", StubServer.text(a, "imageUrl"))
                .put("province", StubServer.val(a, "province")).put("city", StubServer.val(a, "city"))
                .put("nickName", StubServer.val(a, "nickName")).put("like", likeCount(s, a.id, kind))
                .put("isLike", false).put("instruction", StubServer.val(a, "instruction"));
    }

    /** The "my rank" header: place in the ranking (or 未上榜), name, avatar, likes. */
    static JSONObject mine(StubServer s, Account a, List<String> rankedIds, String kind) throws JSONException {
        int place = rankedIds.indexOf(a.id);
        return new JSONObject().put("imageUrl", StubServer.text(a, "imageUrl")).put("userName", StubServer.text(a, "nickName"))
                .put("myRanking", place < 0 ? "未上榜" : String.valueOf(place + 1)).put("like", likeCount(s, a.id, kind));
    }

    // ---- PK ----

    /** Account id -> best race time (s) of finished races, in the week (1) or ever (2), fastest first. */
    static Map<String, Integer> pkTimes(StubServer s, int type) {
        long from = type == 1 ? StubServer.periodStart(2) : 0;
        Map<String, Integer> best = new HashMap<>();
        for (Race race : s.races) {
            if (race.spendTime > 0 && race.finishedAt >= from && s.account(race.accountId) != null) {
                best.merge(race.accountId, race.spendTime, Math::min);
            }
        }
        return sorted(best, true);
    }

    static JSONObject pkRank(StubServer s, Req r, int type) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : pkTimes(s, type).entrySet()) {
            rows.add(row(s, s.account(e.getKey()), String.valueOf(type)).put("spendTime", e.getValue()));
        }
        return StubServer.page(rows, r.intP("page", 1), r.intP("pageSize", 10));
    }

    /** type 1: this week's PK ranking, 2: all time; spendTime 0 when the user has no race. */
    static Object myPkRank(StubServer s, Req r) throws JSONException {
        Account a = s.account(r.p("accountId"));
        if (a == null) return "";
        int type = r.intP("type", 1);
        Map<String, Integer> times = pkTimes(s, type);
        Integer t = times.get(a.id);
        return mine(s, a, new ArrayList<>(times.keySet()), String.valueOf(type)).put("spendTime", t == null ? 0 : t);
    }

    /** Starts a race of me against the enemy: [me, enemy] with their race counts; [] when either is unknown. */
    static JSONArray match(StubServer s, Account me, Account enemy) throws JSONException {
        JSONArray out = new JSONArray();
        if (me == null || enemy == null) return out;
        s.races.removeIf(x -> x.spendTime < 0 && x.accountId.equals(me.id));
        Race race = new Race();
        race.accountId = me.id;
        race.enemyId = enemy.id;
        Integer enemyBest = pkTimes(s, 2).get(enemy.id);
        race.enemyTime = enemyBest == null ? 0 : enemyBest;
        s.races.add(race);
        for (Account a : new Account[]{me, enemy}) {
            int total = 0, wins = 0;
            for (Race x : s.races) {
                if (x.spendTime >= 0 && x.accountId.equals(a.id)) {
                    total++;
                    if ("win".equals(x.result)) wins++;
                }
            }
            out.put(new JSONObject().put("accountId", a.id).put("nickName", StubServer.val(a, "nickName"))
                    .put("imageUrl", StubServer.text(a, "imageUrl")).put("totalPk", total).put("matchWin", wins));
        }
        return out;
    }

    static void finishRace(StubServer s, Record rec) {
        for (Race race : s.races) {
            if (race.spendTime < 0 && race.accountId.equals(rec.accountId) && System.currentTimeMillis() - race.at < RACE_WINDOW) {
                race.spendTime = (int) StubServer.num(rec.f.get("sumDuration"));
                race.finishedAt = System.currentTimeMillis();
                race.result = race.enemyTime == 0 || race.spendTime <= race.enemyTime ? "win" : "lose";
            }
        }
    }

    static JSONObject likers(StubServer s, Req r, List<String> kinds, long from) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = s.likes.size() - 1; i >= 0; i--) {
            Like l = s.likes.get(i);
            Account a = s.account(l.fromId);
            if (a == null || !l.toId.equals(r.p("accountId")) || !kinds.contains(l.kind) || l.at < from) continue;
            rows.add(new JSONObject().put("imageUrl", StubServer.text(a, "imageUrl")).put("province", StubServer.val(a, "province"))
                    .put("city", StubServer.val(a, "city")).put("nickName", StubServer.val(a, "nickName")).put("createTime", StubServer.time(l.at)));
        }
        return StubServer.page(rows, r.intP("page", 1), r.intP("pageSize", 10));
    }
}
