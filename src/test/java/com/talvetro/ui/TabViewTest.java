/*
 * Drives a TabView inside a Robolectric activity through spacing, clicks, silent focusing,
 * selection by tag, clickability toggling, removal and a width change, then shows a HotDialog. The
 * steps share the tabs field and the d array and must run in this order, since each one asserts on
 * the state the earlier steps left. The listener appends one "tag:old>new" entry for each change
 * it is told of.
 */
package com.talvetro.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetro.Sdk;
import com.talvetro.gamecenter.ui.HotDialog;
import com.talvetro.gamecenter.ui.TabView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The 800dp width at mdpi makes one dp equal one pixel, so the spacing checks can use plain dp
 * arithmetic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class TabViewTest {
    TabView tabs;
    /**
     * Holds pairs of drawables: d[2i] is tab i's normal background and d[2i+1] its selected one;
     * d[8] is the image given to a disabled tab.
     */
    Drawable[] d = new Drawable[9];

    /**
     * Checks that every child's left margin and the strip's right padding equal margin, which
     * makes the gaps between and around the tabs all the same size.
     */
    void spaced(int margin) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertEquals(margin, ((LinearLayout.LayoutParams) tabs.getChildAt(i).getLayoutParams()).leftMargin);
        }
        assertEquals(margin, tabs.getPaddingRight());
    }

    @Test
    public void tabsAreSpacedSelectedAndRemoved() throws Exception {
        Sdk.start();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        tabs = new TabView(a);
        List<String> told = new ArrayList<>();
        tabs.setTabChangedListener((v, o, n) -> told.add(v.getTag() + ":" + o + ">" + n));
        for (int i = 0; i < 4; i++) {
            d[2 * i] = new ColorDrawable(i);
            d[2 * i + 1] = new ColorDrawable(i + 10);
            // Tab "d" is added with false, and clicking it later returns false, meaning no click
            // handler ran.
            tabs.addTab("abcd".substring(i, i + 1), d[2 * i], d[2 * i + 1], 9, i < 3);
        }
        spaced(40); // (800 - 4 * 150) / 5
        View b = tabs.getChildAt(1), c = tabs.getChildAt(2);
        b.performClick();
        c.performClick();
        assertFalse(tabs.getChildAt(3).performClick());
        assertSame(d[2], b.getBackground());
        assertSame(d[5], c.getBackground());
        assertEquals(2, tabs.getSelectedIndex());
        // Tab "a" switches to its selected drawable and "c" goes back to its normal one.
        tabs.focusChildWithTag("a"); // tells no listener
        assertSame(d[4], c.getBackground());
        assertSame(d[1], tabs.getChildAt(0).getBackground());
        assertEquals("a", tabs.getCurrentIndexTag());
        tabs.setSelectedIndexWithTag("b");
        assertSame(d[3], b.getBackground());
        // The old tab was "a", so the listener is told "a" even though no listener heard of that
        // focus change.
        assertSame(d[0], tabs.getChildAt(0).getBackground()); // the old tab is reset
        assertEquals(1, tabs.getSelectedIndex());
        // The log has three entries, from the two clicks and the one selection by tag. The first
        // entry's old tag is null because nothing was selected yet.
        assertEquals("[b:null>b, c:b>c, b:a>b]", told.toString());

        d[8] = new ColorDrawable(99);
        tabs.unClickableTab("b", d[8]);
        assertSame(d[8], ((ImageView) b).getDrawable());
        assertFalse(b.isClickable());
        tabs.clickableTab("b");
        assertTrue(b.isClickable());
        // "b" was selected, yet it gets back its normal drawable d[2], not d[3], and its image is
        // cleared.
        assertSame(d[2], b.getBackground());
        assertNull(((ImageView) b).getDrawable());

        tabs.removeTab("a");
        assertEquals(3, tabs.getChildCount());
        assertSame(b, tabs.getChildAt(0));
        tabs.removeTab("z"); // no such tab
        assertEquals(3, tabs.getChildCount());
        // 350 / 4 is 87.5, and integer division truncates it to 87.
        spaced(87); // (800 - 450) / 4
        tabs.setTabChangedListener(null);
        tabs.setSelectedIndexWithTag("a"); // its tab is gone
        assertEquals(-1, tabs.getSelectedIndex());
        RuntimeEnvironment.setQualifiers("w600dp-h480dp");
        tabs.onConfigChanged();
        // (600 - 450) / 4 is 37.5, which truncates to 37.
        spaced(37);

        HotDialog hot = new HotDialog(a);
        hot.show();
        assertTrue(hot.isShowing());
        // A zero result means FLAG_NOT_TOUCHABLE is off, so the dialog takes touches.
        assertEquals(0, hot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Animation spin = ((ViewGroup) hot.findViewById(android.R.id.content)).getChildAt(0).getAnimation();
        assertTrue(spin instanceof RotateAnimation);
        assertEquals(Animation.INFINITE, spin.getRepeatCount());
    }
}
