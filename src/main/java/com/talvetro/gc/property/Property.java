/*
 * Keeps a static registry of PropertyClass descriptors, keyed by subclass and by name and filled
 * once in the static initializer, and uses each descriptor's property table to copy fields between
 * objects and to write an object as JSON. Copying and JSON output both look up a descriptor with
 * getKlass, then handle each entry by its kind: primitive, array or nested. Nested values and
 * Property list elements recurse through the same private generate, so one JSONStringer collects
 * the whole tree. Every runtime class that is copied from or generated must be registered first.
 */
package com.talvetro.gc.property;

import com.talvetro.gamecenter.Score;
import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.Ad;
import com.talvetro.gamecenter.resource.Ads;
import com.talvetro.gamecenter.resource.Apk;
import com.talvetro.gamecenter.resource.Channel;
import com.talvetro.gamecenter.resource.DGCServiceConfig;
import com.talvetro.gamecenter.resource.Event;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.HighScore;
import com.talvetro.gamecenter.resource.Item;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.resource.Payment;
import com.talvetro.gamecenter.resource.PaymentLibraryUpdate;
import com.talvetro.gamecenter.resource.PaymentResult;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerAchievement;
import com.talvetro.gamecenter.resource.Product;
import com.talvetro.gamecenter.resource.Renren;
import com.talvetro.gamecenter.resource.Security;
import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gamecenter.resource.Sina;
import com.talvetro.gamecenter.resource.UpdateInfo;
import com.talvetro.gamecenter.resource.Version;
import com.talvetro.gc.offline.Offline;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class Property implements Serializable {

    private static final long serialVersionUID = 2707559104317898946L;

    private static HashMap<Class<? extends Property>, PropertyClass> sSubclassMap = new HashMap<Class<? extends Property>, PropertyClass>();

    private static HashMap<String, PropertyClass> sNameMap = new HashMap<String, PropertyClass>();

    public static final int DEFAULT_UNSET_FIELD = -1;

    private static void registerSubclass(PropertyClass klass) {
        // Registering the same class or name twice keeps the later descriptor, because HashMap.put
        // replaces the old value.
        sSubclassMap.put(klass.objectClass, klass);

        // A descriptor with a null className can be found only by class.
        if (klass.className != null)
            sNameMap.put(klass.className, klass);
    }

    public static PropertyClass getKlass(Class<?> subclass) {
        return sSubclassMap.get(subclass);
    }

    public static PropertyClass getKlass(String klassName) {
        return sNameMap.get(klassName);
    }

    public static PropertyClass getPropertyClass() {
        // Descriptor for the base class itself; its factory returns null, so no object is created
        // through it.
        PropertyClass klass = new PropertyClass(Property.class, null) {

            @Override
            public Property factory() {
                return null;
            }

        };
        return klass;
    }

    static {
        // Runs once, when the class is loaded, so getKlass finds only the descriptors registered
        // in this block.
        registerSubclass(getPropertyClass());

        registerSubclass(ServerError.getPropertyClass());
        registerSubclass(Account.getResourceClass());
        registerSubclass(Player.getPropertyClass());
        registerSubclass(Security.getResourceClass());
        registerSubclass(Sina.getResourceClass());

        registerSubclass(Game.getPropertyClass());
        registerSubclass(Game.CursorGames.getResourceClass());
        registerSubclass(Leaderboard.getPropertyClass());
        registerSubclass(HighScore.getPropertyClass());
        registerSubclass(Score.getResourceClass());
        registerSubclass(Achievement.getPropertyClass());
        registerSubclass(PlayerAchievement.getPropertyClass());
        registerSubclass(Item.getResourceClass());
        registerSubclass(Product.getResourceClass());
        registerSubclass(Payment.getResourceClass());

        registerSubclass(UpdateInfo.getResourceClass());
        registerSubclass(Channel.getResourceClass());
        registerSubclass(Event.getResourceClass());
        registerSubclass(Apk.getResourceClass());
        registerSubclass(DGCServiceConfig.getResourceClass());
        registerSubclass(Version.getResourceClass());

        registerSubclass(Offline.getResourceClass());
        registerSubclass(Renren.getResourceClass());

        registerSubclass(PaymentResult.getResourceClass());
        registerSubclass(PaymentLibraryUpdate.getPropertyClass());

        registerSubclass(Ads.getResourceClass());
        registerSubclass(Ad.getResourceClass());
    }

    public final void shallowCopy(Property otherResource) {
        // Requires the exact same runtime class, so a subclass or superclass instance is rejected
        // even if it shares the fields.
        if (otherResource.getClass() != this.getClass())
            throw new UnsupportedOperationException("You can only shallowCopy the same type of resource");

        unguardedShallowCopy(otherResource);
    }

    public final void shallowCopyAncestorType(Property otherResource) {

        Class<?> c = getClass();
        Class<?> o = otherResource.getClass();

        if (o == Property.class) {
            ; // No check, always ok
        } else {
            // Walks this object's superclass chain until it meets the source's class or reaches
            // Property. Example: with Sub extends Mid extends Property and a Mid source, c goes
            // Sub then Mid and stops, so the copy proceeds. With an unrelated source, c climbs to
            // Property and the method throws.
            while (c != o && c != Property.class) {
                c = c.getSuperclass();
            }
            if (c == Property.class) {
                throw new UnsupportedOperationException(o.getName() + " is not a superclass of " + getClass().getName());
            }
        }

        unguardedShallowCopy(otherResource);
    }

    private final void unguardedShallowCopy(Property otherResource) {
        // Uses the source's descriptor, so only the properties registered for the source's class
        // are copied. An unregistered class makes rc null and the loop fails.
        PropertyClass rc = getKlass(otherResource.getClass());

        for (Map.Entry<String, AbstractProperty> e : rc.properties.entrySet()) {
            AbstractProperty rp = e.getValue();
            // Array and nested values are passed through get and set, and this method does not
            // clone them itself. Entries of any other kind are skipped.
            if (rp instanceof PrimitiveProperty) {
                ((PrimitiveProperty)rp).copy(this, otherResource);
            } else if (rp instanceof ArrayProperty) {
                ((ArrayProperty)rp).set(this, ((ArrayProperty)rp).get(otherResource));
            } else if (rp instanceof NestedProperty) {
                ((NestedProperty)rp).set(this, ((NestedProperty)rp).get(otherResource));
            }
        }
    }

    /**
     * Builds the whole JSON text in one stringer and returns it. Stringer errors propagate to the
     * caller.
     */
    public String generate() throws JSONException, IOException {
        JSONStringer stringer = new JSONStringer();
        generate(stringer);
        return stringer.toString();
    }

    private final void generate(JSONStringer stringer) throws JSONException, IOException {
        // Entries are written in the iteration order of the descriptor's property table.
        PropertyClass pc = getKlass(getClass());

        stringer.object();

        for (Map.Entry<String, AbstractProperty> e : pc.properties.entrySet()) {
            AbstractProperty ap = e.getValue();
            if (ap instanceof PrimitiveProperty) {
                ((PrimitiveProperty)ap).generate(this, stringer, e.getKey());
            } else if (ap instanceof ArrayProperty) {
                ArrayProperty arp = (ArrayProperty) ap;
                List<?> resources = arp.get(this);

                // A null list writes nothing, not even its key. An empty list still writes the
                // wrapper with an empty array.
                if (resources != null) {
                    stringer.key(e.getKey());

                    // Each list is wrapped in an object keyed by the element class's registered
                    // name, giving "key":{"name":[...]}. The element type must be registered, or
                    // erc is null.
                    PropertyClass erc = getKlass(arp.elementType());
                    stringer.object();
                    stringer.key(erc.className);
                    stringer.array();
                    // The first element decides how all elements are written: a Property makes the
                    // whole list recurse through generate, and anything else goes through
                    // stringer.value. An empty list takes the value branch and loops zero times.
                    Object o = resources.isEmpty() ? null : resources.get(0);
                    if (o instanceof Property) {
                        List<Property> propertys = (List<Property>)resources;
                        for (Property r : propertys) {
                            r.generate(stringer);
                        }
                    } else {
                        for (Object object : resources) {
                            stringer.value(object);
                        }
                    }
                    stringer.endArray();
                    stringer.endObject();
                }
            } else if (ap instanceof NestedProperty) {
                Property r = ((NestedProperty)ap).get(this);
                // A null nested value is left out together with its key.
                if (r != null) {
                    stringer.key(e.getKey());
                    r.generate(stringer);
                }
            }
        }
        stringer.endObject();
    }
}
