/*
 * Tests the static Config helpers against Robolectric's real SharedPreferences. setUp clears the
 * shared light and scene lists and points Config at the preferences. tearDown resets the same
 * statics, so nothing leaks between tests. Two tests pin the exact JSON written for lights and
 * scenes and check that quotes and backslashes round-trip. One checks the index lookups. One
 * checks that SendMsg reaches the BLE thread's Handler.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.belrifen.delite.lib.Config;
import com.belrifen.service.BleThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The saved JSON and the index rules that the list, scenes and controls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Before
    public void setUp() {
        // Config.lights and sceneList are static, so without this clear they would keep entries
        // from earlier tests.
        Config.lights.clear();
        Config.sceneList.clear();
        Config.sharedPreferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("delite", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        Config.sharedPreferences = null;
        Config.lights.clear();
        Config.sceneList.clear();
    }

    /**
     * The name is L plus the address, so the expected JSON can be written out by hand.
     */
    private static Config.Light light(String addr, boolean sel) {
        Config.Light l = new Config.Light();
        l.address = addr;
        l.name = "L" + addr;
        l.isSel = sel;
        return l;
    }

    @Test
    public void writeListSavesEachLightAsJson() throws Exception {
        // An empty list must still be written, as the text of an empty array rather than left
        // absent.
        Config.WriteList();
        assertEquals("[]", Config.sharedPreferences.getString("list", null));
        Config.Light a = light("AA", true);
        a.style = Config.STYLE_CANDLE;
        a.scenemode = Config.MODE_SHAKE;
        Config.lights.add(a);
        Config.lights.add(light("BB", false));
        Config.WriteList();
        // This exact string fixes the key order and the 1/0 form of sel. It also shows that
        // STYLE_CANDLE is stored as 2 and MODE_SHAKE as 8, and that unset fields are written as 0.
        assertEquals("[{\"addr\":\"AA\",\"name\":\"LAA\",\"sel\":1,\"cmg\":0,\"style\":2,\"scenemode\":8},"
                + "{\"addr\":\"BB\",\"name\":\"LBB\",\"sel\":0,\"cmg\":0,\"style\":0,\"scenemode\":0}]",
                Config.sharedPreferences.getString("list", null));
        // A name with quotes and a backslash must be escaped, so the stored text parses back to
        // the same name.
        a.name = "Desk \"2\" \\ left";
        Config.WriteList();
        assertEquals(a.name, new JSONArray(Config.sharedPreferences.getString("list", null)).getJSONObject(0).getString("name"));
    }

    @Test
    public void saveScenesNestsEachScenesLightsAndEmptiesOthers() throws Exception {
        Config.Scenestruct one = new Config.Scenestruct();
        one.name = "one";
        Config.Scenelight sl = new Config.Scenelight();
        sl.addr = "AA";
        sl.color = 5;
        sl.br = 100;
        one.SceneLight.add(sl);
        Config.Scenestruct two = new Config.Scenestruct();
        two.name = "two";
        Config.sceneList.add(one);
        Config.sceneList.add(two);
        Config.SaveScenes();
        // A null pic is saved as the text null, and a scene with no lights keeps an empty devs
        // array.
        assertEquals("[{\"name\":\"one\",\"pic\":\"null\",\"devs\":[{\"addr\":\"AA\",\"state\":0,\"color\":5,\"br\":100,\"style\":0,\"tempColor\":0}]},"
                + "{\"name\":\"two\",\"pic\":\"null\",\"devs\":[]}]",
                Config.sharedPreferences.getString("scenelist", null));
        two.name = "Say \"hi\"";
        two.pic = "C:\\pics\\a.jpg";
        Config.SaveScenes();
        JSONObject saved = new JSONArray(Config.sharedPreferences.getString("scenelist", null)).getJSONObject(1);
        assertEquals(two.name, saved.getString("name"));
        assertEquals(two.pic, saved.getString("pic"));
    }

    @Test
    public void positionsCountOnlySelectedLights() {
        Config.lights.add(light("AA", true));
        Config.lights.add(light("BB", false));
        Config.lights.add(light("CC", true));
        // getposition counts only selected lights. The first selected light is index 0, and the
        // second is index 2 because BB is skipped. Asking for a third gives 255.
        assertEquals(0, Config.getposition(1));
        assertEquals(2, Config.getposition(2));
        assertEquals(255, Config.getposition(3));
        assertEquals(2, Config.getfdevice(2));
        assertEquals(1, Config.getfdevice(0));
        // Address lookups ignore case and return 255 when nothing matches. getsceneindex behaves
        // the same over the lights of Config.newscene.
        assertEquals(2, Config.getfromaddr("cc"));
        assertEquals(255, Config.getfromaddr("DD"));
        Config.newscene = new Config.Scenestruct();
        Config.Scenelight sl = new Config.Scenelight();
        sl.addr = "BB";
        Config.newscene.SceneLight.add(sl);
        assertEquals(0, Config.getsceneindex("bb"));
        assertEquals(255, Config.getsceneindex("AA"));
    }

    @Test
    public void sendMsgReachesTheBleThreadsHandler() throws Exception {
        final ArrayBlockingQueue<Message> got = new ArrayBlockingQueue<Message>(1);
        // getHandler is overridden, so SendMsg delivers to a main-looper Handler that records the
        // message, and no BLE thread is started.
        Config.bleThread = new BleThread(null) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message.obtain(msg) copies the message, because the original is recycled
                        // once handleMessage returns.
                        got.add(Message.obtain(msg));
                    }
                };
            }
        };
        try {
            Handler reply = new Handler(Looper.getMainLooper());
            Config.SendMsg(reply, Config.BLE_CTRL_COLOR, 3, new byte[] {1, 2});
            // Idling the main looper runs the queued message before the queue is polled.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Message m = got.poll(1, TimeUnit.SECONDS);
            assertEquals(Config.BLE_CTRL_COLOR, m.what);
            assertEquals(3, m.arg1);
            assertEquals(reply, m.obj);
            assertEquals(2, m.getData().getByteArray("val")[1]);
        } finally {
            // bleThread is static, so it is cleared even when an assertion fails, and later tests
            // do not reach this override.
            Config.bleThread = null;
        }
    }
}
