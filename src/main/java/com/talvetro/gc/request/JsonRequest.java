package com.talvetro.gc.request;

import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gc.jsonparser.ParserFactory;

import org.json.JSONException;

/**
 * A request whose 2xx body is parsed by the parser getParserType() names; any other answer
 * reaches onFail with the server's error message.
 */
public abstract class JsonRequest extends BaseRequest {

    public abstract int getParserType();

    public abstract void onSuccess(Object data);

    @Override
    protected void onHttpComplete(HttpRequest request) {
        int code = request.getResponseCode();
        if (code >= 200 && code < 300) {
            Object data;
            try {
                data = ParserFactory.createParser(getParserType(), request.getResponse()).parse();
            } catch (JSONException e) {
                onFail(FAIL_MSG_PARSE_JSON);
                return;
            }
            onSuccess(data);
        } else {
            onFail(errorMessage(request.getResponse()));
        }
    }

    /**
     * The message of a {"error":...} body, or the body itself when it is no such object.
     */
    static String errorMessage(String body) {
        try {
            Object o = ParserFactory.createParser(150, body).parse();
            if (o instanceof ServerError && ((ServerError) o).error != null) {
                return ((ServerError) o).error;
            }
        } catch (JSONException e) {
        }
        return body == null || body.length() == 0 ? FAIL_MSG_PARSE_SERVER_ERROR : body;
    }
}
