package com.belrifen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.activity.CoverActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.stubs.Host;
import com.belrifen.stubs.StandInLight;
import com.belrifen.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tests that run the app against stand-in lights and the stand-in server share.
 */
public abstract class AppTest {
    protected final List<StandInLight> lights = new ArrayList<StandInLight>();
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        for (StandInLight light : lights)
            light.shutdown();
    }

    protected StandInLight light(int n, int style) {
        StandInLight light = new StandInLight(String.format("C0:11:22:33:44:%02X", n), "Light" + n, style);
        lights.add(light);
        return light;
    }

    /** From the start through the scan to the frame, with the lights connected and synced. */
    protected FrameActivity toFrame(int count) throws Exception {
        Host.boot();
        Host.app().getSharedPreferences("delite", Context.MODE_PRIVATE).edit().putBoolean("guide", false).commit();
        for (int i = lights.size() + 1; i <= count; i++)
            light(i, i % 3);
        Activity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        Host.answerPrompt(cover, true);
        Activity scan = Host.follow(cover).get();
        for (StandInLight l : lights)
            l.advertise();
        Host.run(5200);
        FrameActivity frame = (FrameActivity) Host.follow(scan).get();
        for (int t = 0; t < 40 && connected() < count; t++)
            Host.run(500);
        Host.run(6000);
        return frame;
    }

    protected static int connected() {
        int n = 0;
        for (Config.Light l : Config.lights)
            if (l.mConnectionState == Config.CONNECTED)
                n++;
        return n;
    }

    protected void settle() throws Exception {
        Host.run(300);
        for (StandInLight l : lights)
            l.settle();
        Host.run(300);
    }

    protected static View row(FrameActivity frame, int i) {
        return item(frame.findViewById(R.id.lightview), i);
    }

    /** The text of the app's toast that shows last. */
    protected static String toast() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.customtoast_message));
    }

    protected static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A drag of the bar to the value, as the user's finger does it. */
    protected static void slide(SeekBar bar, int value) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
    }

    /** Taps item i of the action sheet that shows last. */
    protected static void sheetItem(int i) {
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(i).performClick();
    }

    /** The text stands out from the nearest colour behind it (a contrast ratio of 3 or more). */
    protected static void readable(View text) {
        for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getBackground() != null && v.getBackground().getCurrent() instanceof ColorDrawable) {
                int behind = ((ColorDrawable) v.getBackground().getCurrent()).getColor();
                assertTrue(ColorUtils.calculateContrast(((TextView) text).getCurrentTextColor(), behind) >= 3);
                return;
            }
        fail("no colour behind the text");
    }

    /** Row i of the list, laid out as on a screen. */
    /** Takes the view off the screen and puts it back where it was, as a pager does. */
    protected static void reattach(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int at = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(view, at);
    }

    protected static View item(View list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        return ((ListView) list).getChildAt(i);
    }

}
