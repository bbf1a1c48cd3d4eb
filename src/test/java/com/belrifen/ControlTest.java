/*
 * Drives the colour, effect and sunlight screens end to end under Robolectric with native
 * graphics. Each test reaches the frame through toFrame with a given number of lights, opens a
 * screen from it, acts on its views, and calls settle so the light objects record what the app
 * sent. Assertions compare three things: what Config holds, what the screens show, and what each
 * light object reports. The light objects report color, br, mode, on, colorTemp, and frames
 * grouped by command byte. The helpers colour, effects, touch and shake mirror how a user reaches
 * a screen or feeds it input.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belrifen.delite.ColorActivity;
import com.belrifen.delite.EffectActivity;
import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.SunLightActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * J5, J6 and J7: colour, colour temperature and effects, opened from the frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTest extends AppTest {

    /** Taps the name of light i in the list: the frame opens the colour screen for it. */
    private ColorActivity colour(FrameActivity frame, int i) throws Exception {
        // The 100 ms run lets the click's posted work start the colour screen before it is
        // followed.
        row(frame, i).findViewById(R.id.lightname).performClick();
        Host.run(100);
        return (ColorActivity) Host.follow(frame).get();
    }

    private EffectActivity effects(FrameActivity frame) throws Exception {
        frame.OnEffect(null);
        return (EffectActivity) Host.follow(frame).get();
    }

    private static void touch(View view, int action, float x, float y) {
        // The down and event times are equal, and the trailing 0 is the meta state. The
        // coordinates are relative to the view, not the window.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void colourWheelAndBrightnessBarReachTheLight() throws Exception {
        FrameActivity frame = toFrame(3);
        ColorActivity colour = colour(frame, 2);
        View wheel = colour.findViewById(R.id.colorView1);
        // w is the wheel's layout width. The point (0.8w, 0.5w) lies right of the centre of a w by
        // w square.
        int w = wheel.getLayoutParams().width;
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        // The whole window is drawn, and the pixel under the touch point is read and masked to
        // RGB. This lets the test require the picked colour to equal the colour actually shown
        // there.
        int shown = Host.draw(colour).getPixel(at[0] + (int) (w * 0.8f), at[1] + w / 2) & 0xffffff;
        touch(wheel, MotionEvent.ACTION_DOWN, w * 0.8f, w * 0.5f);
        touch(wheel, MotionEvent.ACTION_UP, w * 0.8f, w * 0.5f);
        settle();
        int picked = Config.layColor & 0xffffff;
        // White is ruled out, so a touch that lands on a blank area fails.
        assertNotEquals(0xffffff, picked);
        assertEquals(picked, shown);
        assertEquals(picked, lights.get(2).color);
        SeekBar bar = (SeekBar) colour.findViewById(R.id.seekbright);
        int shownBr = bar.getProgress();
        assertNotEquals(0, shownBr);
        // Sliding to the value already shown must still send that value to the light.
        slide(bar, shownBr);
        settle();
        assertEquals(shownBr, lights.get(2).br);
        slide((SeekBar) colour.findViewById(R.id.seekbright), 90);
        settle();
        assertEquals(90, lights.get(2).br);
        // After six more seconds of posted work, Config must still hold the picked colour and
        // brightness 90.
        Host.run(6000);
        assertEquals(picked, Config.lights.get(2).Color & 0xffffff);
        assertEquals(90, Config.lights.get(2).br);
        // a group in mixed states: the button gives every selected light the first one's new state
        row(frame, 1).findViewById(R.id.swbtn).performClick();
        settle();
        ((CheckBox) row(frame, 0).findViewById(R.id.lightcheck)).performClick();
        Host.run(100);
        // The colour screen now opens for the group. A tap at the centre of colorView1 presses the
        // button there, and the test's comment above states what that button does.
        frame.OnColor(null);
        View button = Host.follow(frame).get().findViewById(R.id.colorView1);
        touch(button, MotionEvent.ACTION_DOWN, w / 2f, w / 2f);
        touch(button, MotionEvent.ACTION_UP, w / 2f, w / 2f);
        // The app's own state changes at once, before settle. The light objects change only after
        // settle.
        assertTrue(Config.lights.get(1).isOn && Config.lights.get(2).isOn);
        settle();
        assertTrue(lights.get(1).on && lights.get(2).on);
    }

    @Test
    public void swatchesAreSeededAddedAppliedAndDeletedFromTheFourthOn() throws Exception {
        FrameActivity frame = toFrame(3);
        ColorActivity colour = colour(frame, 2);
        ViewGroup swatches = (ViewGroup) colour.findViewById(R.id.btnlayout);
        // Four children at first: the three colours that colorlist holds, plus the control at
        // index 3 that adds a colour.
        assertEquals(4, swatches.getChildCount());
        // layColor and laybr are set directly, as if a colour had been picked. Clicking index 3
        // adds it, so the new swatch takes index 3 and the count becomes 5.
        Config.layColor = Color.rgb(1, 2, 3);
        Config.laybr = 60;
        swatches.getChildAt(3).performClick();
        assertEquals(5, swatches.getChildCount());
        String saved = Host.app().getSharedPreferences("delite", 0).getString("colorlist", "");
        // The colour is saved as the signed int that Color.rgb returns, because its alpha byte is
        // 0xff.
        assertTrue(saved.contains("{\"color\":" + Color.rgb(1, 2, 3) + ",\"br\":60}"));
        swatches.getChildAt(0).performClick();
        settle();
        // Swatch 0 is expected to apply red at brightness 200.
        assertEquals(0xff0000, lights.get(2).color);
        assertEquals(200, lights.get(2).br);
        swatches.getChildAt(3).performClick();
        settle();
        assertEquals(0x010203, lights.get(2).color);
        swatches.getChildAt(2).performLongClick();
        // The latest dialog is read right after the long press on swatch 2. The inequality
        // therefore proves that the long press on swatch 3 opens a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        swatches.getChildAt(3).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotEquals(before, sheet);
        // Item 0 of that sheet deletes the colour. Three colours remain, and the saved list no
        // longer holds the added one.
        sheetItem(0);
        Host.run(100);
        assertEquals(3, Config.colorlist.size());
        assertFalse(Host.app().getSharedPreferences("delite", 0).getString("colorlist", "").contains(String.valueOf(Color.rgb(1, 2, 3))));
    }

    @Test
    public void galleryCameraInAppOrDefaultPictureBecomesTheWheelBackground() throws Exception {
        FrameActivity frame = toFrame(3);
        File junk = new File(Host.app().getCacheDir(), "junk.jpg");
        // A file that is not an image becomes the picture path, and a touch on the wheel then
        // leaves layColor as it was.
        Files.write(junk.toPath(), "not a picture".getBytes());
        Config.picpath = junk.getPath();
        ColorActivity colour = colour(frame, 2);
        View wheel = colour.findViewById(R.id.colorView1);
        int before = Config.layColor;
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getLayoutParams().width * 0.8f, wheel.getLayoutParams().width * 0.5f);
        assertEquals(before, Config.layColor);
        colour.OnPic(null);
        // The sheet items by index, as the intents and results below show: 0 is the camera, 1 the
        // gallery, 2 the in-app photos and 3 the default picture.
        sheetItem(1);
        Host.run(100);
        // The pick is started from the frame activity, so its result is delivered to the frame.
        Intent pick = shadowOf(frame).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(Host.app().getCacheDir(), "photo.png");
        // A real PNG from the app's drawables is returned as the gallery choice, so it can be
        // decoded.
        Files.copy(new File("src/main/res/drawable/colordisc.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(frame).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.run(100);
        assertTrue(new File(Config.picpath).exists());
        assertEquals(Config.picpath, Host.app().getSharedPreferences("delite", 0).getString("picpath", ""));
        String gallery = Config.picpath;
        colour.OnPic(null);
        sheetItem(2);
        Activity photos = Host.follow(colour).get();
        photos.findViewById(R.id.belrifen_photo_3).performClick();
        Host.run(100);
        assertNotEquals(gallery, Config.picpath);
        // The in-app photo must be written under the app's files directory as a non-empty file,
        // and the path must differ from the gallery one.
        assertTrue(Config.picpath.startsWith(Host.app().getFilesDir().getPath()) && new File(Config.picpath).length() > 0);
        colour.OnPic(null);
        sheetItem(0);
        Host.run(100);
        Intent capture = shadowOf(frame).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera intent carries its output file in EXTRA_OUTPUT. The test writes the photo
        // there itself and returns a null data Intent, and the app must take the picture from that
        // file.
        Uri shot = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Files.copy(photo.toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(frame).receiveResult(capture, Activity.RESULT_OK, null);
        Host.run(100);
        assertEquals(shot.getPath(), Config.picpath);
        colour.OnPic(null);
        sheetItem(3);
        // The default picture sets the path to the literal text null.
        assertEquals("null", Config.picpath);
    }

    @Test
    public void temperatureLightTakesDialPresetsSwitchAndBrightness() throws Exception {
        FrameActivity frame = toFrame(1);
        ColorActivity colour = colour(frame, 0);
        // OnLight, given the icon view, must show the colour-temperature panel.
        colour.OnLight(colour.findViewById(R.id.color_icon_iv));
        assertEquals(View.VISIBLE, colour.findViewById(R.id.color_temperature_scr).getVisibility());
        colour.findViewById(R.id.readmode_tv).performClick();
        settle();
        int read = lights.get(0).colorTemp;
        assertEquals(200, lights.get(0).br);
        // Read mode is expected to send brightness 200 and a temperature in bucket 9. Sleep mode
        // is expected to send brightness 100 and bucket 0.
        assertEquals(9, colour.CurrentType(read));
        colour.findViewById(R.id.sleepmode_tv).performClick();
        settle();
        assertEquals(0, colour.CurrentType(lights.get(0).colorTemp));
        assertEquals(100, lights.get(0).br);
        slide((SeekBar) colour.findViewById(R.id.color_temperature_seekbar), 70);
        settle();
        assertEquals(70, lights.get(0).br);
        Host.run(6000);
        // After six seconds, Config's temperature for the light must equal the value the light
        // last received.
        assertEquals(lights.get(0).colorTemp, Config.lights.get(0).colorTemperatureValue);
        colour.findViewById(R.id.switch_open_close_iv).performClick();
        settle();
        assertFalse(lights.get(0).on);
        colour.findViewById(R.id.switch_open_close_iv).performClick();
        settle();
        assertTrue(lights.get(0).on);
        View dial = colour.findViewById(R.id.colorTemperatare_view);
        Host.run(300);
        // The touch point is straight above the dial's centre, by 0.4 of its width. The dial is
        // expected to turn that point into temperature 130.
        touch(dial, MotionEvent.ACTION_DOWN, dial.getWidth() / 2f, dial.getHeight() / 2f - dial.getWidth() * 0.4f);
        touch(dial, MotionEvent.ACTION_UP, dial.getWidth() / 2f, dial.getHeight() / 2f - dial.getWidth() * 0.4f);
        settle();
        assertEquals(130, lights.get(0).colorTemp);
        // Drawing into an off-screen bitmap checks only that onDraw runs without throwing.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        // taken off the screen twice and put back: the dial is still drawn
        reattach(dial);
        reattach(dial);
        Host.run(100);
        Host.draw(colour);
    }

    @Test
    public void currentTypeBucketsTemperatureValues() throws Exception {
        FrameActivity frame = toFrame(1);
        ColorActivity colour = colour(frame, 0);
        // Buckets are 0 to 19, 20 to 39, 40 to 64, 65 to 89, 90 to 114, 115 to 139, 140 to 159,
        // 160 to 179, 180 to 194, and 195 up. Each bucket is given as its first and last value,
        // e.g. 65 and 89 both give 3. Below zero, -5 still gives 0.
        int[] values = {-5, 19, 20, 39, 40, 64, 65, 89, 90, 114, 115, 139, 140, 159, 160, 179, 180, 194, 195, 255};
        int[] types = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
        for (int i = 0; i < values.length; i++)
            assertEquals("value " + values[i], types[i], colour.CurrentType(values[i]));
    }

    @Test
    public void titlePickerSwitchesTheLightAndShowsItOnline() throws Exception {
        FrameActivity frame = toFrame(2);
        ColorActivity colour = colour(frame, 0);
        TextView title = (TextView) colour.findViewById(R.id.titname);
        // The title puts the online state in brackets before the light's name.
        assertEquals("(" + Host.app().getString(R.string.online) + ") Light1", title.getText().toString());
        colour.OnDevItem(title);
        ListView list = (ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.devlistview);
        // readable requires the row's name to reach a contrast of at least 3 against the nearest
        // solid background colour.
        readable(item(list, 2).findViewById(R.id.lightname));
        list.performItemClick(item(list, 2), 2, 2);
        assertEquals(2, Config.fdevice);
        assertEquals("(" + Host.app().getString(R.string.online) + ") Light2", title.getText().toString());
        // The light object is shut down, but the test does not wait for the app to notice. It
        // marks the light DISCONNECTED and sends CMD_STATE_UPDATE to the colour screen's handler,
        // so the title must switch to offline at once.
        lights.get(1).shutdown();
        Config.lights.get(1).mConnectionState = Config.DISCONNECTED;
        Config.colorHandler.sendEmptyMessage(Config.CMD_STATE_UPDATE);
        Host.run(100);
        assertEquals("(" + Host.app().getString(R.string.offline) + ") Light2", title.getText().toString());
    }

    @Test
    public void effectsColourCycleStrobeAndCandleReachTheGroup() throws Exception {
        FrameActivity frame = toFrame(3);
        ((CheckBox) row(frame, 2).findViewById(R.id.lightcheck)).performClick();
        // Clicking row 2's checkbox leaves light 2 out of the group, so it must never receive a
        // 0x12 frame from the effects below.
        Host.run(100);
        EffectActivity effects = effects(frame);
        effects.findViewById(R.id.colorswbtn).performClick();
        settle();
        // The colour-cycle switch puts both grouped lights in MODE_KALE.
        assertEquals(Config.MODE_KALE, lights.get(0).mode);
        assertEquals(Config.MODE_KALE, lights.get(1).mode);
        assertTrue(lights.get(2).framesOf(0x12).isEmpty());
        ToggleButton strobe = (ToggleButton) effects.findViewById(R.id.strobeswbtn);
        strobe.performClick();
        // The strobe opens a dialog, and child 1 of its top layout holds the buttons. Button 0
        // leaves strobe off and the mode as it was. Button 1 turns strobe on, and the light then
        // reports mode 3.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(0).performClick();
        settle();
        assertFalse(strobe.isChecked());
        assertEquals(Config.MODE_KALE, lights.get(0).mode);
        strobe.performClick();
        // The second click opens a new dialog, so the buttons are looked up again.
        buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        settle();
        assertTrue(strobe.isChecked());
        assertEquals(3, lights.get(1).mode);
        // The candle switch toggles. The first click sets MODE_CANDLE on the group, both on the
        // lights and in Config. The second click returns the lights to MODE_COLOR.
        effects.findViewById(R.id.candleswbtn).performClick();
        settle();
        assertEquals(Config.MODE_CANDLE, lights.get(0).mode);
        assertEquals(Config.MODE_CANDLE, Config.lights.get(1).scenemode);
        assertTrue(lights.get(2).framesOf(0x12).isEmpty());
        effects.findViewById(R.id.candleswbtn).performClick();
        settle();
        assertEquals(Config.MODE_COLOR, lights.get(0).mode);
    }

    @Test
    public void shakeStepsOneColourPerShakeOnLightsInShakeMode() throws Exception {
        FrameActivity frame = toFrame(2);
        SensorManager sensors = (SensorManager) Host.app().getSystemService(android.content.Context.SENSOR_SERVICE);
        // The shadow SensorManager has no accelerometer here, so one is added before the effects
        // screen registers for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        frame.OnEffect(null);
        ActivityController<EffectActivity> screen = Host.follow(frame);
        EffectActivity effects = screen.get();
        effects.findViewById(R.id.shakeswbtn).performClick();
        assertEquals(Config.MODE_SHAKE, Config.lights.get(0).scenemode);
        // One burst of six jerks, starting at 1000 ms, is expected to step both lights once, to
        // blue, not once per jerk.
        shake(sensors, 1000);
        settle();
        assertEquals(0x0000ff, lights.get(0).color);
        assertEquals(0x0000ff, lights.get(1).color);
        Host.run(600);
        // The second burst starts at 3000 ms, two seconds after the first began. It steps the
        // colour on to 0x3296ff.
        shake(sensors, 3000);
        settle();
        assertEquals(0x3296ff, lights.get(1).color);
        screen.pause().stop().destroy();
        // Destroying the screen must leave no sensor listener registered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** Six hard turns of the phone, 100 ms apart, from the given time on. */
    private static void shake(SensorManager sensors, long fromMillis) {
        // x flips between 30 and -30, so each reading changes by 60 from the last, while z holds
        // gravity. Timestamps are in nanoseconds, so 1000 + i * 100 ms is multiplied by 1,000,000.
        for (int i = 0; i < 6; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    new float[] {i % 2 == 0 ? 30f : -30f, 0, 9.8f}).setTimestamp((fromMillis + i * 100) * 1_000_000L).build());
    }

    @Test
    public void musicStartsOnlyWithTheMicrophone() throws Exception {
        FrameActivity frame = toFrame(1);
        EffectActivity effects = effects(frame);
        ToggleButton music = (ToggleButton) effects.findViewById(R.id.musicswbtn);
        music.performClick();
        ShadowLooper.idleMainLooper();
        // Turning music on first asks for RECORD_AUDIO. A refusal must leave the toggle unchecked.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(frame).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPrompt(frame, false);
        ShadowLooper.idleMainLooper();
        assertFalse(music.isChecked());
        music.performClick();
        ShadowLooper.idleMainLooper();
        Host.answerPrompt(frame, true);
        ShadowLooper.idleMainLooper();
        settle();
        assertTrue(music.isChecked());
        // Once the permission is granted, the light enters MODE_DISCO and receives 0x0d frames.
        assertEquals(Config.MODE_DISCO, Config.lights.get(0).scenemode);
        assertFalse(lights.get(0).framesOf(0x0d).isEmpty());
        music.performClick();
        settle();
        assertEquals(Config.MODE_COLOR, Config.lights.get(0).scenemode);
        // Turning music off must end danceThread within two seconds, and the light must report
        // MODE_COLOR.
        Config.danceThread.join(2000);
        assertFalse(Config.danceThread.isAlive());
        assertEquals(Config.MODE_COLOR, lights.get(0).mode);
    }

    @Test
    public void showSendsThePickedColoursAndSavesItsSpeed() throws Exception {
        FrameActivity frame = toFrame(1);
        EffectActivity effects = effects(frame);
        effects.findViewById(R.id.showswbtn).performClick();
        Activity show = Host.follow(effects).get();
        assertEquals(Config.MODE_SHOW, Config.lights.get(0).scenemode);
        ((SeekBar) show.findViewById(R.id.show_seekbar)).setProgress(5);
        // Moving the bar must save the speed at once, under the key speed in the showSpeed
        // preferences.
        assertEquals(5, show.getSharedPreferences("showSpeed", 0).getInt("speed", 0));
        View picker = show.findViewById(R.id.colorPickerDisk);
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2 + 20, picker.getHeight() / 2);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2 + 20, picker.getHeight() / 2);
        // The 1.1 s run gives the show time to send a colour, so the light must have received a
        // 0x03 frame.
        Host.run(1100);
        settle();
        assertFalse(lights.get(0).framesOf(0x03).isEmpty());
    }

    @Test
    public void sunlightSendsTheLocationAndThePreviewShowsSunTimes() throws Exception {
        // toFrame(4) gives light i the style i % 3, so lights 1 to 4 get styles 1, 2, 0 and 1.
        // Only the first and fourth share a style.
        FrameActivity frame = toFrame(4);
        EffectActivity effects = effects(frame);
        // The sunlight panel is hidden until rows 1 and 2 are left out of the group.
        assertEquals(View.GONE, effects.findViewById(R.id.effect_sunlight).getVisibility());
        // a group of the two sunlight lights, the others left out
        ((CheckBox) row(frame, 1).findViewById(R.id.lightcheck)).performClick();
        ((CheckBox) row(frame, 2).findViewById(R.id.lightcheck)).performClick();
        Host.run(100);
        assertEquals(View.VISIBLE, effects.findViewById(R.id.effect_sunlight).getVisibility());
        effects.findViewById(R.id.sunlightswbtn).performClick();
        settle();
        // The first 0x12 frame sent to light 0 is checked byte by byte. Byte 4 is 5, the same
        // value light 3 then reports as its mode.
        byte[] f = lights.get(0).framesOf(0x12).get(0);
        // 114.17 E, 22.23 N, UTC+8: 294 = 1 * 256 + 38, then .16; 112, then .22; 20
        assertEquals(5, f[4]);
        assertEquals(1, f[6]);
        assertEquals(38, f[7]);
        assertEquals(16, f[8]);
        assertEquals(112, f[9]);
        assertEquals(22, f[10]);
        assertEquals(20, f[11]);
        assertEquals(Config.MODE_SUNLIGHT, Config.lights.get(0).scenemode);
        assertEquals(5, lights.get(3).mode);
        effects.findViewById(R.id.sunligh_preview_btn).performClick();
        SunLightActivity preview = (SunLightActivity) Host.follow(effects).get();
        // Sun times must appear as two-digit 12-hour clock text with an AM or PM suffix.
        assertTrue(text(preview, R.id.sunrise_tv).matches("\\d\\d:\\d\\dAM"));
        assertTrue(text(preview, R.id.sunset_tv).matches("\\d\\d:\\d\\dPM"));
        View sun = preview.findViewById(R.id.sunView);
        sun.draw(new Canvas(Bitmap.createBitmap(sun.getWidth(), sun.getHeight(), Bitmap.Config.ARGB_8888)));
        // Light 0 is changed to STYLE_COLOR, and the toggle is set back to unchecked. Clicking it
        // must then leave it unchecked, so sunlight cannot start while a group member has another
        // style.
        Config.lights.get(0).style = Config.STYLE_COLOR;
        ((ToggleButton) effects.findViewById(R.id.sunlightswbtn)).setChecked(false);
        effects.findViewById(R.id.sunlightswbtn).performClick();
        assertFalse(((ToggleButton) effects.findViewById(R.id.sunlightswbtn)).isChecked());
    }
}
