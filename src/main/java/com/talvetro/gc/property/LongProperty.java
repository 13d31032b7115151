package com.talvetro.gc.property;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class LongProperty extends PrimitiveProperty {

    private static final long serialVersionUID = 6434398826409447215L;

    public LongProperty(String name) {
        super(name);
    }

    public abstract void set(Property obj, long val);

    public abstract long get(Property obj);

    @Override
    public void copy(Property to, Property from) {
        set(to, get(from));
    }

    @Override
    public void generate(Property obj, JSONStringer s, String key) throws JSONException {
        s.key(key).value(get(obj));
    }

    /**
     * Takes a number or its string form; a fraction is cut off.
     */
    @Override
    public void parse(Property obj, Object jsonValue) {
        if (isNull(jsonValue)) {
            return;
        }
        if (jsonValue instanceof Number) {
            set(obj, ((Number) jsonValue).longValue());
            return;
        }
        String s = String.valueOf(jsonValue).trim();
        try {
            set(obj, Long.parseLong(s));
        } catch (NumberFormatException e) {
            try {
                set(obj, (long) Double.parseDouble(s));
            } catch (NumberFormatException e2) {
                ignored(jsonValue);
            }
        }
    }
}
