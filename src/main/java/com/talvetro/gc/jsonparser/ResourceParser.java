/*
 * Builds resource objects from JSON by walking each class's PropertyClass description: primitive
 * properties parse their value directly, nested ones recurse into parseObject, and array ones
 * become Lists of parsed elements.
 */
package com.talvetro.gc.jsonparser;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.PrimitiveProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills resources through their PropertyClass, reading the form Property.generate writes: a list
 * is an object keyed by the element class name holding an array. A top-level object of that form
 * gives a List, any other object one resource.
 */
public class ResourceParser extends AbstractParser {

    private final Class<?> mClass;

    public ResourceParser(Class<?> klass, String json) {
        super(json);
        mClass = klass;
    }

    @Override
    public Object parse() throws JSONException {
        // Null content fails as a JSONException, like malformed JSON, so callers handle one
        // exception type.
        if (mJson == null) {
            throw new JSONException("no content");
        }
        JSONObject object = new JSONObject(mJson);
        PropertyClass pc = Property.getKlass(mClass);
        // Example: for a class whose className is L, {"L":[...]} gives a List, while
        // {"L":[...],"x":1} or {"id":"7"} is read as one resource.
        if (object.length() == 1 && object.opt(pc.className) instanceof JSONArray) {
            return parseList(mClass, object.getJSONArray(pc.className));
        }
        return parseObject(pc, object);
    }

    private static Property parseObject(PropertyClass pc, JSONObject object) throws JSONException {
        Property resource = pc.factory();
        for (Map.Entry<String, AbstractProperty> e : pc.properties.entrySet()) {
            String key = e.getKey();
            // Absent keys and JSON null are skipped, so the factory's default value stays.
            if (!object.has(key) || object.isNull(key)) {
                continue;
            }
            Object value = object.get(key);
            AbstractProperty ap = e.getValue();
            // A nested property whose value is not a JSONObject matches no branch and is left
            // unset.
            if (ap instanceof PrimitiveProperty) {
                ((PrimitiveProperty) ap).parse(resource, value);
            } else if (ap instanceof NestedProperty && value instanceof JSONObject) {
                NestedProperty np = (NestedProperty) ap;
                np.set(resource, parseObject(Property.getKlass(np.type()), (JSONObject) value));
            } else if (ap instanceof ArrayProperty) {
                ArrayProperty arp = (ArrayProperty) ap;
                if (value instanceof JSONObject) {
                    // An array may arrive wrapped in an object keyed by the element class name;
                    // optJSONArray gives null when that key is missing, and the null skips the
                    // set.
                    value = ((JSONObject) value).optJSONArray(Property.getKlass(arp.elementType()).className);
                }
                if (value instanceof JSONArray) {
                    arp.set(resource, parseList(arp.elementType(), (JSONArray) value));
                }
            }
        }
        return resource;
    }

    private static List<Object> parseList(Class<?> elementType, JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, which fails the whole parse.
            list.add(parseObject(Property.getKlass(elementType), array.getJSONObject(i)));
        }
        return list;
    }
}
