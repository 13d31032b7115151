package com.talvetro.gc;

import com.talvetro.gamecenter.utils.OAuthUtils;
import com.talvetro.gc.request.DataRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * The OAuth 1.0 three-legged exchange with the game-center server: request token, authorization
 * of the request token by an account, access token. Every call is signed with the consumer key
 * and secret; the authorize and access-token calls also with the request token and its secret,
 * which the caller keeps in DGCInternal's token secret. Results reach the delegate on the main
 * looper.
 */
public class OAuthRequest {

    public interface OAuthDelegate {
        void onRetrieveRequestTokenSuccess(String requestToken, String tokenSecret);

        void onRetrieveRequestTokenFail(String msg);

        void onAuthorizeRequestTokenSuccess(String token, String verifier);

        void onAuthorizeRequestTokenFail(String msg);

        void onRetrieveAccessTokenSuccess(String accessToken, String accessTokenSecret);

        void onRetrieveAccessTokenFail(String msg);
    }

    private OAuthDelegate mDelegate;

    public OAuthRequest(OAuthDelegate delegate) {
        mDelegate = delegate;
    }

    public OAuthRequest() {
    }

    public void setDelegate(OAuthDelegate delegate) {
        mDelegate = delegate;
    }

    public void retrieveRequestToken() {
        new Step("oauth/request_token", null, "oauth_token_secret") {
            @Override
            void onAnswer(String token, String secret) {
                mDelegate.onRetrieveRequestTokenSuccess(token, secret);
            }

            @Override
            public void onFail(String error) {
                mDelegate.onRetrieveRequestTokenFail(error);
            }
        }.send(null, null);
    }

    /**
     * type 4 authorizes a new account (username and password are then ignored), 0 the account of
     * username and password.
     */
    public void userLoginForAuthorizedRequestToken(String requestToken, String username, String password, int type) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("oauth_token", requestToken);
        data.put("type", String.valueOf(type));
        if (username != null) {
            data.put("username", username);
        }
        if (password != null) {
            data.put("password", password);
        }
        authorize(requestToken, data);
    }

    /**
     * Authorizes the account bound to snsId on the SNS that loginType names (LoginMode's
     * LOGIN_TYPE_SINA or LOGIN_TYPE_RENREN).
     */
    public void userLoginForAuthorizedRequestTokenSns(String requestToken, String snsId, int loginType) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("oauth_token", requestToken);
        data.put("sns_id", snsId);
        data.put("login_type", String.valueOf(loginType));
        authorize(requestToken, data);
    }

    private void authorize(String requestToken, HashMap<String, String> data) {
        new Step("oauth/authorize", data, "oauth_verifier") {
            @Override
            void onAnswer(String token, String verifier) {
                mDelegate.onAuthorizeRequestTokenSuccess(token, verifier);
            }

            @Override
            public void onFail(String error) {
                mDelegate.onAuthorizeRequestTokenFail(error);
            }
        }.send(requestToken, null);
    }

    public void retrieveAccessToken(String token, String verifier) {
        new Step("oauth/access_token", null, "oauth_token_secret") {
            @Override
            void onAnswer(String accessToken, String secret) {
                mDelegate.onRetrieveAccessTokenSuccess(accessToken, secret);
            }

            @Override
            public void onFail(String error) {
                mDelegate.onRetrieveAccessTokenFail(error);
            }
        }.send(token, verifier);
    }

    /**
     * One signed POST of the exchange. The answer is form-encoded; it must hold oauth_token and
     * the step's second key, else the step fails with the body.
     */
    private abstract static class Step extends DataRequest {

        private final String mPath;
        private final HashMap<String, String> mData;
        private final String mSecondKey;

        Step(String path, HashMap<String, String> data, String secondKey) {
            mPath = path;
            mData = data;
            mSecondKey = secondKey;
        }

        abstract void onAnswer(String token, String second);

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public String getMethod() {
            return "POST";
        }

        @Override
        public HashMap<String, String> getData() {
            return mData;
        }

        /** The exchange signs itself; BaseRequest's access-token header does not apply. */
        @Override
        protected boolean needOAuth() {
            return false;
        }

        /**
         * Adds the Authorization header, signed with the consumer secret and, when token is
         * given, DGCInternal's token secret, then sends.
         */
        void send(String token, String verifier) {
            DGCInternal dgc = DGCInternal.getInstance();
            OAuthUtils utils = new OAuthUtils();
            String[] kvs = new String[] { "oauth_consumer_key", dgc.getConsumerKey(), "oauth_token", token,
                    "oauth_verifier", verifier, "oauth_signature_method", "HMAC-SHA1", "oauth_timestamp",
                    utils.generateTimestamp(), "oauth_nonce", utils.generateNonce(), "oauth_version", "1.0",
                    "oauth_signature", null };
            HashMap<String, String> params = new HashMap<String, String>();
            for (int i = 0; i < kvs.length - 2; i += 2) {
                params.put(kvs[i], kvs[i + 1]);
            }
            try {
                kvs[kvs.length - 1] = utils.sign(getMethod(), getFinalUrl(), params, dgc.getConsumerSecret(),
                        token == null ? null : dgc.getAccessTokenSecret());
            } catch (Exception e) {
                onFail(String.valueOf(e));
                return;
            }
            setRequestHeader("Authorization", OAuthUtils.prepareOAuthHeader(kvs));
            makeRequest();
        }

        @Override
        public void onSuccess(String body) {
            HashMap<String, String> answer = new HashMap<String, String>();
            try {
                for (String pair : body.trim().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        answer.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                    }
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                answer.clear();
            }
            String token = answer.get("oauth_token");
            String second = answer.get(mSecondKey);
            if (token == null || second == null) {
                onFail(body);
            } else {
                onAnswer(token, second);
            }
        }
    }
}
