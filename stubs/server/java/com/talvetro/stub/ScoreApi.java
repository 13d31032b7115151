/*
 * Part of the game-center server stand-in (see GameCenterServer): the game's leaderboards and
 * achievements, its offline config, and the scores and achievement percentages posted to it.
 */
package com.talvetro.stub;

import com.talvetro.stub.GameCenterServer.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreApi {

    /** The game's leaderboards: server id, local identifier (as in the SDK's offline asset), title. */
    static final String[][] LEADERBOARDS = { { "lb-101", "level_score", "关卡得分" },
            { "lb-102", "total_coins", "金币总数" } };
    /** The game's achievements: server id, local identifier, title, earned and pre-earned text. */
    static final String[][] ACHIEVEMENTS = { { "ac-201", "first_win", "首胜", "赢得了第一局", "赢得第一局" },
            { "ac-202", "collector", "收藏家", "集齐了全部道具", "集齐全部道具" },
            { "ac-203", "marathon", "马拉松", "连续玩了一小时", "连续玩一小时" } };

    /** The time the offline config file carries; a test may set it. */
    public static volatile long configTime = 1400000000000L;
    /** What arrived, as "serverId=value", in order. */
    public static final List<String> scores = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> percentages = Collections.synchronizedList(new ArrayList<String>());

    static void install(final GameCenterServer server) {
        server.route("leaderboards", call -> call.json(list(LEADERBOARDS, true)));
        server.route("achievements", call -> call.json(list(ACHIEVEMENTS, true)));
        server.route("offline/config", call -> {
            if (isGame(server, call)) {
                call.json(new JSONObject().put("link", server.baseUrl() + "offline/file?game_id=" + server.gameId));
            }
        });
        server.route("offline/file", call -> {
            if (isGame(server, call)) {
                call.json(new JSONObject().put("game_id", server.gameId).put("time", configTime)
                        .put("leaderboards", list(LEADERBOARDS, false))
                        .put("achievements", list(ACHIEVEMENTS, false)));
            }
        });
        server.route("highscores", call -> post(call, "leaderboard_ids", "scores", LEADERBOARDS, scores));
        server.route("achievements/percentage",
                call -> post(call, "achievement_ids", "percentages", ACHIEVEMENTS, percentages));
    }

    private static boolean isGame(GameCenterServer server, Call call) throws Exception {
        if (server.gameId.equals(call.param("game_id"))) {
            return true;
        }
        call.error(404, "no such game");
        return false;
    }

    /** {"Leaderboard":[...]} or {"Achievement":[...]}; the offline file has no server ids. */
    private static JSONObject list(String[][] rows, boolean withIds) throws JSONException {
        boolean boards = rows == LEADERBOARDS;
        JSONArray array = new JSONArray();
        for (int i = 0; i < rows.length; i++) {
            JSONObject o = new JSONObject().put("identifier", rows[i][1]).put("title", rows[i][2]);
            if (withIds) {
                o.put("id", rows[i][0]);
            }
            if (boards) {
                o.put("is_default", i == 0);
            } else {
                o.put("earned_desc", rows[i][3]).put("pre_earned_desc", rows[i][4]).put("is_hidden", false);
            }
            array.put(o);
        }
        return new JSONObject().put(boards ? "Leaderboard" : "Achievement", array);
    }

    /** Keeps id=value pairs when every id is one of known's server ids and every value a number. */
    private static void post(Call call, String idsKey, String valuesKey, String[][] known, List<String> into)
            throws Exception {
        String[] ids = String.valueOf(call.param(idsKey)).split(",");
        String[] values = String.valueOf(call.param(valuesKey)).split(",");
        if (ids.length != values.length) {
            call.error(400, "ids and values differ in number");
            return;
        }
        List<String> pairs = new ArrayList<String>();
        for (int i = 0; i < ids.length; i++) {
            if (!isKnown(known, ids[i])) {
                call.error(404, "no such id " + ids[i]);
                return;
            }
            try {
                pairs.add(ids[i] + "=" + Float.parseFloat(values[i]));
            } catch (NumberFormatException e) {
                call.error(400, "not a number: " + values[i]);
                return;
            }
        }
        into.addAll(pairs);
        call.reply(200, "true");
    }

    private static boolean isKnown(String[][] known, String id) {
        for (String[] row : known) {
            if (row[0].equals(id)) {
                return true;
            }
        }
        return false;
    }
}
