package com.talvetro.gc.jsonparser;

import org.json.JSONException;

/**
 * Turns a server answer into resources.
 */
public abstract class AbstractParser {

    protected final String mJson;

    public AbstractParser(String json) {
        mJson = json;
    }

    public abstract Object parse() throws JSONException;
}
