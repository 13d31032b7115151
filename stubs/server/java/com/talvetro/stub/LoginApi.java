/*
 * Part of the game-center server stand-in (see GameCenterServer): accounts, the OAuth 1.0
 * exchange (signatures checked), account verification and the players' posted device facts.
 */
package com.talvetro.stub;

import com.talvetro.stub.GameCenterServer.Call;
import com.talvetro.stub.GameCenterServer.Route;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Plays the login side of the game-center server: install makes one instance per server, keeps it
 * for of, and routes five paths through route, which answers 503 while down is set. A client must
 * call in order: request_token stores a request token for its consumer; authorize binds that token
 * once to an account, found or created by SNS key, created as a guest for type 4, or matched by
 * username and password, and returns a verifier; access_token swaps the token and matching
 * verifier for an access token and drops the request token. verify and player/property then find
 * the account by access token, and player/property stores the posted body in facts. Each route
 * checks the consumer and the HMAC-SHA1 signature through refused, whose key joins the consumer
 * secret with the token secret, which is empty before a token exists.
 */
public class LoginApi {

    private static final String WRONG = "用户名或者密码错误";
    private static final Map<GameCenterServer, LoginApi> APIS = new ConcurrentHashMap<GameCenterServer, LoginApi>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Account {
        String id, username, password, nickname;
    }

    /** A request or access token: its secret, consumer and (once authorized) account. */
    private static class Token {
        String secret = random(), consumer, account, verifier;
    }

    /** While set, the login routes answer 503, as a server that is down behind its gateway. */
    public volatile boolean down;
    /** The device facts each player posted last, by player id. */
    public final Map<String, JSONObject> facts = new ConcurrentHashMap<String, JSONObject>();

    private final GameCenterServer server;
    private final AtomicInteger count = new AtomicInteger();
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** Account ids by login type + ":" + SNS id. */
    private final Map<String, String> sns = new ConcurrentHashMap<String, String>();
    private final Map<String, Token> requestTokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();

    private LoginApi(GameCenterServer server) {
        this.server = server;
    }

    static void install(GameCenterServer server) {
        LoginApi api = new LoginApi(server);
        APIS.put(server, api);
        api.route("oauth/request_token", api::requestToken);
        api.route("oauth/authorize", api::authorize);
        api.route("oauth/access_token", api::accessToken);
        api.route("account/verify", api::verify);
        api.route("player/property", api::property);
    }

    public static LoginApi of(GameCenterServer server) {
        return APIS.get(server);
    }

    /** A new account with this username and password; answers its id. */
    public String addAccount(String username, String password) {
        Account a = new Account();
        a.id = "p" + count.incrementAndGet();
        a.username = username == null ? "guest" + a.id : username;
        a.password = password == null ? random() : password;
        a.nickname = "玩家" + a.id;
        accounts.put(a.id, a);
        return a.id;
    }

    /** Binds the account to snsId on the SNS of loginType (3 sina, 6 renren). */
    public void bindSns(String accountId, int loginType, String snsId) {
        sns.put(loginType + ":" + snsId, accountId);
    }

    /** Forgets every access token, as when they expire. */
    public void expireTokens() {
        accessTokens.clear();
    }

    private void route(String path, Route route) {
        server.route(path, call -> {
            if (down) {
                call.error(503, "服务器维护中");
            } else {
                route.handle(call);
            }
        });
    }

    private void requestToken(Call call) throws Exception {
        Token t = new Token();
        t.consumer = call.oauth.get("oauth_consumer_key");
        if (!refused(call, null)) {
            String token = random();
            requestTokens.put(token, t);
            call.reply(200, "oauth_token=" + token + "&oauth_token_secret=" + t.secret);
        }
    }

    private void authorize(Call call) throws Exception {
        String token = call.param("oauth_token");
        Token t = token == null ? null : requestTokens.get(token);
        if (t == null || t.verifier != null) {
            call.error(401, WRONG);
            return;
        }
        if (refused(call, t)) {
            return;
        }
        String id;
        if (call.param("sns_id") != null) {
            String key = call.param("login_type") + ":" + call.param("sns_id");
            id = sns.computeIfAbsent(key, k -> addAccount(null, null));
        } else if ("4".equals(call.param("type"))) {
            id = addAccount(null, null);
        } else {
            id = null;
            for (Account a : accounts.values()) {
                if (a.username.equals(call.param("username")) && a.password.equals(call.param("password"))) {
                    id = a.id;
                }
            }
            if (id == null) {
                call.error(401, WRONG);
                return;
            }
        }
        t.account = id;
        t.verifier = random();
        call.reply(200, "oauth_token=" + token + "&oauth_verifier=" + t.verifier);
    }

    private void accessToken(Call call) throws Exception {
        String token = call.oauth.get("oauth_token");
        Token t = token == null ? null : requestTokens.get(token);
        if (t == null || t.verifier == null || !t.verifier.equals(call.oauth.get("oauth_verifier"))) {
            call.error(401, "授权无效");
        } else if (!refused(call, t)) {
            requestTokens.remove(token);
            Token access = new Token();
            access.consumer = t.consumer;
            access.account = t.account;
            String at = random();
            accessTokens.put(at, access);
            call.reply(200, "oauth_token=" + at + "&oauth_token_secret=" + access.secret);
        }
    }

    private void verify(Call call) throws Exception {
        Account a = player(call);
        if (a != null) {
            call.json(new JSONObject().put("player", new JSONObject().put("id", a.id).put("nickname", a.nickname))
                    .put("game", new JSONObject().put("id", server.gameId))
                    .put("ads", server.ads != null ? server.ads : new JSONObject().put("currentAd", "-1")));
        }
    }

    private void property(Call call) throws Exception {
        Account a = player(call);
        if (a != null) {
            facts.put(a.id, call.body);
            call.json(Boolean.TRUE);
        }
    }

    /** The account of the call's access token, or null after answering 401. */
    private Account player(Call call) throws Exception {
        String token = call.oauth.get("oauth_token");
        Token t = token == null ? null : accessTokens.get(token);
        if (t == null) {
            call.error(401, "access token 无效");
            return null;
        }
        return refused(call, t) ? null : accounts.get(t.account);
    }

    /**
     * Answers 401 and true unless the consumer is known (and the token's own) and the HMAC-SHA1
     * signature over method, URL, query and oauth_ parameters holds with the consumer secret and
     * the token's secret.
     */
    private boolean refused(Call call, Token token) throws Exception {
        String consumer = call.oauth.get("oauth_consumer_key");
        String secret = consumer == null ? null : server.consumers.get(consumer);
        if (secret == null || token != null && !consumer.equals(token.consumer)) {
            call.error(401, "未知的应用");
            return true;
        }
        Map<String, String> all = new HashMap<String, String>(call.query);
        all.putAll(call.oauth);
        all.remove("oauth_signature");
        Map<String, String> params = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            params.put(encode(e.getKey()), encode(e.getValue()));
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = call.exchange.getRequestMethod() + "&" + encode(server.baseUrl() + call.path) + "&"
                + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        String key = encode(secret) + "&" + (token == null ? "" : encode(token.secret));
        mac.init(new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("utf-8")));
        if (signature.equals(call.oauth.get("oauth_signature"))) {
            return false;
        }
        call.error(401, "签名无效");
        return true;
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
