/*
 * Checks the app's start: CoverActivity is built, its permission prompt is answered and the next
 * screen is taken from it. The delite preferences are either left empty or filled beforehand. A
 * fresh start leads through the guide pager to the scan screen, and a start with saved lists
 * restores lights, scenes, colors and the picture path into Config and opens the frame. A refused
 * prompt still moves on, with a hint toast. setUp boots Host before each test and keeps the
 * preferences that tests fill before calling start.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.ScanActivity;
import com.belrifen.delite.activity.CoverActivity;
import com.belrifen.delite.activity.GuideActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J1 and J2: the start reads the saved state back, starts its parts and leads on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.boot();
        prefs = Host.app().getSharedPreferences("delite", Context.MODE_PRIVATE);
    }

    private Activity start(boolean allow) {
        Activity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        Host.answerPrompt(cover, allow);
        return Host.follow(cover).get();
    }

    @Test
    public void freshStartShowsTheGuideWhoseLastPageLeadsToTheScan() throws Exception {
        Activity guide = start(true);
        assertTrue(guide instanceof GuideActivity);
        assertNotNull(Config.token);
        assertTrue(Config.bleThread.isAlive() && Config.netThread.isAlive());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_dot);
        assertEquals(3, pager.getAdapter().getCount());
        // The current page's dot is disabled: dot 0 on the first page, dot 2 after moving to the
        // last, when dot 0 is enabled again.
        assertFalse(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(2, false);
        Host.run(100);
        assertFalse(dots.getChildAt(2).isEnabled());
        assertTrue(dots.getChildAt(0).isEnabled());
        guide.findViewById(R.id.guide_start).performClick();
        Host.run(100);
        assertTrue(Host.follow(guide).get() instanceof ScanActivity);
        // Leaving the guide registers exactly one BLE scan callback.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void startWithSavedStateReadsItBackAndOpensTheFrame() {
        // The guide flag is false, so the start skips the guide, with one light, one scene and one
        // color saved as JSON.
        prefs.edit().putBoolean("guide", false)
                .putString("list", "[{\"addr\":\"C0:00:00:00:00:01\",\"name\":\"Desk\",\"sel\":0,\"cmg\":1,\"style\":2,\"scenemode\":4}]")
                .putString("scenelist", "[{\"name\":\"Eve\",\"pic\":\"null\",\"devs\":[{\"addr\":\"C0:00:00:00:00:01\",\"state\":0,\"color\":255,\"br\":90,\"style\":2,\"tempColor\":0}]}]")
                .putString("colorlist", "[{\"color\":-65536,\"br\":200}]").putString("picpath", "/sdcard/p.jpg").commit();
        Activity next = start(true);
        assertTrue(next instanceof FrameActivity);
        Config.Light light = Config.lights.get(0);
        assertEquals("Desk", light.name);
        // sel 0 reads back as not selected, style 2 as STYLE_CANDLE and scenemode 4 as
        // MODE_CANDLE.
        assertFalse(light.isSel);
        assertEquals(1, light.cmg);
        assertEquals(Config.STYLE_CANDLE, light.style);
        assertEquals(Config.MODE_CANDLE, light.scenemode);
        assertEquals("Eve", Config.sceneList.get(0).name);
        assertEquals(90, Config.sceneList.get(0).SceneLight.get(0).br);
        // -65536 as an int is 0xffff0000, opaque red.
        assertEquals(0xffff0000, Config.colorlist.get(0).color);
        assertEquals("/sdcard/p.jpg", Config.picpath);
    }

    @Test
    public void refusedLocationShowsTheHintAndStillOpens() {
        prefs.edit().putBoolean("guide", false).commit();
        Activity next = start(false);
        // With the guide off and no light list saved, the start opens the scan screen even after
        // the refusal.
        assertTrue(next instanceof ScanActivity);
        String hint = ShadowToast.getTextOfLatestToast();
        // Either of the two permission hints is accepted.
        assertTrue(hint.equals(Host.app().getString(R.string.permission_never_ask_again))
                || hint.equals(Host.app().getString(R.string.permission_rationale)));
    }
}
