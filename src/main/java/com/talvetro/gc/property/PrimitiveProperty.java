package com.talvetro.gc.property;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A field of a plain JSON value. parse leaves the field unset for null, JSONObject.NULL and for a
 * value that does not convert to the field's type.
 */
public abstract class PrimitiveProperty extends AbstractProperty {

    private static final long serialVersionUID = -7720526315264437785L;

    private static final String TAG = "PrimitiveProperty";

    private String mName;

    public PrimitiveProperty(String name) {
        mName = name;
    }

    public abstract void copy(Property to, Property from);

    public abstract void generate(Property obj, JSONStringer s, String key) throws JSONException;

    public abstract void parse(Property obj, Object jsonValue);

    static boolean isNull(Object jsonValue) {
        return jsonValue == null || jsonValue == JSONObject.NULL;
    }

    void ignored(Object jsonValue) {
        Log.w(TAG, "ignored value for " + mName + ": " + jsonValue);
    }
}
