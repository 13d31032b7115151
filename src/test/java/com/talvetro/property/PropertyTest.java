/*
 * Checks that resource objects serialize in a form the JSON parser reads back, the rules of
 * shallow copying between related types, and device facts read by Configuration and utility.
 * account() builds the small Account graph used by the first two tests. unresolve runs after every
 * test, and inside the device test, because the density flag and DEBUG_VERSION are static fields
 * on Configuration that would otherwise carry over.
 */
package com.talvetro.property;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.rallaro.utility;
import com.talvetro.Sdk;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Ad;
import com.talvetro.gamecenter.resource.Ads;
import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gc.jsonparser.ParserFactory;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

    /**
     * An empty Player subclass, used to test copying between a type and its ancestor.
     */
    static class Vip extends Player {
    }

    /**
     * One ad named "tank" of size 42, current ad "7" and player "p1". game is left null so the
     * test can check that generate omits it.
     */
    static Account account() {
        Ad ad = new Ad();
        ad.name = "tank";
        ad.size = 42;
        Account a = new Account();
        a.ads = new Ads();
        a.ads.currentAd = "7";
        a.ads.ads = Collections.singletonList(ad);
        a.player = new Player();
        a.player.id = "p1";
        return a;
    }

    @After
    public void unresolve() throws Exception {
        // Resets the private static flag by reflection, together with DEBUG_VERSION, so the next
        // test starts from unresolved state.
        Field f = Configuration.class.getDeclaredField("sDensityResolved");
        f.setAccessible(true);
        f.set(null, false);
        Configuration.DEBUG_VERSION = false;
    }

    @Test
    public void generateWritesWhatTheParserReads() throws Exception {
        String json = account().generate();
        // The ads list is written under the key "Ad", and the null game field is left out
        // entirely.
        assertTrue(json, json.contains("\"ads\":{\"Ad\":[{"));
        assertFalse(json, json.contains("\"game\""));
        // Parses the JSON back with the parser created for type 100. This round trip only passes
        // if generate and the parser agree on field names.
        Account back = (Account) ParserFactory.createParser(100, json).parse();
        assertEquals("p1", back.player.id);
        assertEquals("7", back.ads.currentAd);
        assertEquals("tank", back.ads.ads.get(0).name);
        assertEquals(42, back.ads.ads.get(0).size);
    }

    @Test
    public void shallowCopyTakesItsTypeOrAnAncestor() {
        Account a = account();
        Account copy = new Account();
        copy.shallowCopy(a);
        // shallowCopy shares field references, so the copy holds the same Player instance.
        assertSame(a.player, copy.player);
        Vip vip = new Vip();
        vip.shallowCopyAncestorType(a.player);
        assertEquals("p1", vip.id);
        // shallowCopy needs the same type, and shallowCopyAncestorType needs a source whose type
        // is an ancestor of the target. A subclass source or an unrelated type throws.
        assertThrows(UnsupportedOperationException.class, () -> vip.shallowCopy(a.player));
        assertThrows(UnsupportedOperationException.class, () -> a.player.shallowCopyAncestorType(vip));
        assertThrows(UnsupportedOperationException.class, () -> a.player.shallowCopyAncestorType(new Game()));
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void configurationAndUtilityReadTheDevice() throws Exception {
        Sdk.start();
        Application app = RuntimeEnvironment.getApplication();
        // Clears any density resolved during Sdk.start, so getDensity resolves again under these
        // qualifiers.
        unresolve();
        // xhdpi is 320 dpi, and the expected 4/3 is 320 / 240.
        assertEquals(4 / 3f, Configuration.getDensity(app), 1e-6);
        assertEquals(320, Configuration.getDensityInt(app));
        assertEquals(android.content.res.Configuration.ORIENTATION_LANDSCAPE, Configuration.getOrientation(app));
        assertEquals("com.talvetro.gamecenter", utility.getBundleId(Sdk.activity));
        assertEquals("1.0", utility.getBundleVersion(Sdk.activity));
        // The device ID can only be read with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("000000000000003");
        Configuration.initDebugConfig();
        assertFalse(Configuration.DEBUG_VERSION);
        shadowOf(tm).setDeviceId("000000000000002");
        // Each call to initDebugConfig reads the device ID again. One ID leaves DEBUG_VERSION
        // false, and the other sets it true.
        Configuration.initDebugConfig();
        assertTrue(Configuration.DEBUG_VERSION);
    }
}
