package com.talvetro.gc.request;

/**
 * A request whose 2xx body is handed on as text.
 */
public abstract class DataRequest extends BaseRequest {

    public abstract void onSuccess(String data);

    @Override
    protected void onHttpComplete(HttpRequest request) {
        int code = request.getResponseCode();
        if (code >= 200 && code < 300) {
            onSuccess(request.getResponse());
        } else {
            onFail(JsonRequest.errorMessage(request.getResponse()));
        }
    }
}
