/*
 * Drives the app through Robolectric from its start to the light list, then checks what the list
 * and its controls do to the lights held by the test base class. Each test reaches the list with
 * toFrame, acts through views, menus or messages, and lets queued work run with Host.run or settle
 * before asserting. The asserts look at two sides: Config.lights, the app's static model, and the
 * test-side lights that receive its commands. Scenes are put straight into Config.sceneList before
 * the screen that reads them opens.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.belrifen.delite.ColorActivity;
import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.MoreActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.activity.CoverActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.service.BleThread;
import com.belrifen.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J3, J4 and J14 against stand-in lights, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LightsTest extends AppTest {
    @Test
    public void scanFindsTheLightsWhichConnectAndReportTheirStatus() throws Exception {
        FrameActivity frame = toFrame(2);
        // After toFrame(2) the model and the connected count are both expected to be 2, and the
        // second address must already be saved in the "list" preference of the "delite" file.
        assertEquals(2, Config.lights.size());
        assertEquals(2, connected());
        assertTrue(Host.app().getSharedPreferences("delite", 0).getString("list", "").contains("C0:11:22:33:44:02"));
        Config.Light first = Config.lights.get(0);
        assertEquals("Light1", first.name);
        assertEquals(Config.STYLE_COLORTEMP, first.style);
        assertEquals("3.25", first.ver);
        assertEquals("SN00C01122334401", first.newSn.trim());
        // The first light's own state is changed here so that, after the app runs, the next
        // asserts can check these values were read back into Config.lights.
        lights.get(0).color = 0x112233;
        lights.get(0).br = 150;
        lights.get(0).mode = 8;
        Host.run(6000);
        // Color.rgb adds full alpha, so the model is expected to hold 0xFF112233 while the light
        // was given 0x112233; mode 8 on the light is expected to read back as MODE_SHAKE.
        assertEquals(Color.rgb(0x11, 0x22, 0x33), first.Color);
        assertEquals(150, first.br);
        assertEquals(Config.MODE_SHAKE, first.scenemode);
        assertEquals("(2/2)", text(frame, R.id.numid));
        // the candle's low-battery icon does not stay on a row reused for another light
        Config.lights.get(1).battery = 10;
        ListView list = (ListView) frame.findViewById(R.id.lightview);
        View candle = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, candle.findViewById(R.id.imagebattery).getVisibility());
        // The candle's row goes back in as the convertView for position 0, so this passes only if
        // the adapter sets the icon's visibility for the first light instead of keeping it from
        // the candle.
        assertNotEquals(View.VISIBLE, list.getAdapter().getView(0, candle, list).findViewById(R.id.imagebattery).getVisibility());
        // a frame cut off by the next one, then one longer than its length byte says, then a plain one
        notification(0x0f, 0x05, 0x15, 0, 40);
        // The fifth byte of each call is the battery value the next assert expects, so each of
        // these three frames is shown to be read despite the cut-off frame before it or the extra
        // trailing byte in the second.
        notification(0x0f, 0x05, 0x15, 0, 30, 0, 0x2b, 0xff, 0xff);
        assertEquals(30, first.battery);
        notification(0x0f, 0x05, 0x15, 0, 20, 0, 0x21, 0xff, 0xff, 0);
        assertEquals(20, first.battery);
        notification(0x0f, 0x05, 0x15, 0, 10, 0, 0x17, 0xff, 0xff);
        assertEquals(10, first.battery);
    }

    /** A notification from the first light, as the service hands it to the BLE thread. */
    private static void notification(int... bytes) throws Exception {
        // Each int is narrowed to a byte, so 0xff becomes -1 in the array the app receives.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        // Posts the bytes under EXTRA_DATA with ACTION_DATA_AVAILABLE on the BLE thread's static
        // handler, then runs the app so the message is handled before the caller asserts.
        Message m = BleThread.mHandler.obtainMessage(Config.ACTION_DATA_AVAILABLE, 0, 0);
        m.getData().putByteArray("EXTRA_DATA", data);
        BleThread.mHandler.sendMessage(m);
        Host.run(100);
    }

    @Test
    public void scanKeepsTenLightsOnceEachAndTheScanButtonThenRefuses() throws Exception {
        Host.boot();
        for (int i = 1; i <= 9; i++)
            CoverActivity.AddLight(String.format("C0:00:00:00:00:%02X", i), "x", 0);
        // The lowercase copy of the first address and the "phone" entry with -1 are both expected
        // to be left out, so the count stays at nine.
        CoverActivity.AddLight("c0:00:00:00:00:01", "x", 0);
        CoverActivity.AddLight("C0:00:00:00:00:0A", "phone", -1);
        assertEquals(9, Config.lights.size());
        // The tenth address, given 3 this time, is kept with STYLE_STRIP; the eleventh is refused
        // because the list holds at most ten.
        CoverActivity.AddLight("C0:00:00:00:00:0A", "x", 3);
        CoverActivity.AddLight("C0:00:00:00:00:0B", "x", 0);
        assertEquals(10, Config.lights.size());
        assertEquals(Config.STYLE_STRIP, Config.lights.get(9).style);
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
        // With ten lights the scan button is expected to show maxbulbmsg and start no activity.
        frame.findViewById(R.id.findbtn).performClick();
        Host.run(100);
        assertEquals(Host.app().getString(R.string.maxbulbmsg), toast());
        assertEquals(null, shadowOf(frame).getNextStartedActivity());
    }

    @Test
    public void listControlsReachTheLights() throws Exception {
        FrameActivity frame = toFrame(2);
        ((ToggleButton) row(frame, 0).findViewById(R.id.swbtn)).performClick();
        settle();
        assertFalse(lights.get(0).on);
        assertTrue(lights.get(1).on);
        // From a mixed state, one off and one on, the first press turns both on and the second
        // turns both off.
        frame.findViewById(R.id.swallbtn).performClick();
        settle();
        assertTrue(lights.get(0).on && lights.get(1).on);
        frame.findViewById(R.id.swallbtn).performClick();
        settle();
        assertFalse(lights.get(0).on || lights.get(1).on);
        ((CheckBox) frame.findViewById(R.id.checkall)).performClick();
        assertFalse(Config.lights.get(0).isSel || Config.lights.get(1).isSel);
        ((CheckBox) frame.findViewById(R.id.checkall)).performClick();
        row(frame, 0).findViewById(R.id.lightbmp).performClick();
        settle();
        // Tapping the picture is expected to send the first light exactly one frame matched by
        // framesOf(0x0c).
        assertEquals(1, lights.get(0).framesOf(0x0c).size());
        row(frame, 1).findViewById(R.id.lightname).performClick();
        Host.run(100);
        assertEquals(2, Config.fdevice);
        assertEquals(ColorActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheLightFromTheListAndTheScenes() throws Exception {
        FrameActivity frame = toFrame(2);
        // The scene lists only the first light, so after that light is deleted the whole scene
        // list is expected to be empty.
        Config.Scenestruct scene = new Config.Scenestruct();
        Config.Scenelight sl = new Config.Scenelight();
        sl.addr = Config.lights.get(0).address;
        scene.SceneLight.add(sl);
        Config.sceneList.add(scene);
        row(frame, 0).findViewById(R.id.lightname).performLongClick();
        Host.run(100);
        sheetItem(1);
        Host.run(100);
        assertEquals(1, Config.lights.size());
        assertEquals("C0:11:22:33:44:02", Config.lights.get(0).address);
        assertTrue(Config.sceneList.isEmpty());
    }

    @Test
    public void settingsRenameAndResetTheLight() throws Exception {
        FrameActivity frame = toFrame(1);
        row(frame, 0).findViewById(R.id.lightname).performLongClick();
        Host.run(100);
        sheetItem(0);
        MoreActivity more = (MoreActivity) Host.follow(frame).get();
        // The new name must appear on the light, in the model, on the settings screen and in the
        // saved "list" preference.
        more.SetName("Hall");
        settle();
        assertEquals("Hall", lights.get(0).name);
        assertEquals("Hall", Config.lights.get(0).name);
        assertEquals("Hall", text(more, R.id.more_name));
        assertTrue(Host.app().getSharedPreferences("delite", 0).getString("list", "").contains("Hall"));
        // Reset is expected to give the light back the name "Delite" and clear the model's isname
        // flag.
        more.OnReset(null);
        settle();
        assertEquals("Delite", lights.get(0).name);
        assertFalse(Config.lights.get(0).isname);
    }

    @Test
    public void applyingASceneSendsEachLightItsColourOrEffect() throws Exception {
        FrameActivity frame = toFrame(2);
        Config.Scenestruct scene = new Config.Scenestruct();
        scene.name = "Eve";
        Config.Scenelight a = new Config.Scenelight();
        a.addr = Config.lights.get(0).address;
        a.color = Color.rgb(10, 20, 30);
        a.br = 120;
        Config.Scenelight b = new Config.Scenelight();
        b.addr = Config.lights.get(1).address;
        b.scenemode = Config.MODE_CANDLE;
        scene.SceneLight.add(a);
        scene.SceneLight.add(b);
        Config.sceneList.add(scene);
        frame.OnScene(null);
        Activity scenes = Host.follow(frame).get();
        ListView list = (ListView) scenes.findViewById(R.id.scenelist);
        list.performItemClick(item(list, 0), 0, 0);
        settle();
        // Color.rgb(10, 20, 30) is 0xFF0A141E; the light is expected to receive 0x0a141e, the same
        // colour without alpha.
        assertEquals(0x0a141e, lights.get(0).color);
        assertEquals(120, lights.get(0).br);
        // The second scene light has only a scene mode, so it is expected to switch to MODE_CANDLE
        // instead of taking a colour.
        assertEquals(Config.MODE_CANDLE, lights.get(1).mode);
    }
}
