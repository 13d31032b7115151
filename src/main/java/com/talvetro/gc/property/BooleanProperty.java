/*
 * Binds one boolean field of a Property to JSON; subclasses supply get and set, and copy, generate
 * and parse all go through that pair.
 */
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
     * Takes a boolean.
     */
    @Override
    public void parse(Property obj, Object jsonValue) {
        if (jsonValue instanceof Boolean) {
            set(obj, (Boolean) jsonValue);
        } else {
            // A number, a string such as "true", null or JSONObject.NULL all land here: the value
            // is logged and the field is left unchanged.
            ignored(jsonValue);
        }
    }
}
