package com.talvetro.gc.property;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class BooleanProperty extends PrimitiveProperty {

    private static final long serialVersionUID = -1529226860425007405L;

    public BooleanProperty(String name) {
        super(name);
    }

    public abstract void set(Property obj, boolean val);

    public abstract boolean get(Property obj);

    @Override
    public void copy(Property to, Property from) {
        set(to, get(from));
    }

    @Override
    public void generate(Property obj, JSONStringer s, String key) throws JSONException {
        s.key(key).value(get(obj));
    }

    /**
     * Takes a boolean, a number (non-zero is true) or the strings "true"/"false"/"1"/"0".
     */
    @Override
    public void parse(Property obj, Object jsonValue) {
        if (isNull(jsonValue)) {
            return;
        }
        if (jsonValue instanceof Boolean) {
            set(obj, (Boolean) jsonValue);
        } else if (jsonValue instanceof Number) {
            set(obj, ((Number) jsonValue).doubleValue() != 0);
        } else {
            String s = String.valueOf(jsonValue).trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                set(obj, true);
            } else if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                set(obj, false);
            } else {
                ignored(jsonValue);
            }
        }
    }
}
