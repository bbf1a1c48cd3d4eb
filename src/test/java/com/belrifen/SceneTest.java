/*
 * Drives the scene screens under Robolectric with native graphics: opening the scene list from the
 * frame, adding, naming, applying, editing and deleting scenes. Each test checks the results
 * against the stub lights in the lights field from AppTest and against the shared Config lists.
 * Every test gets its frame from toFrame and opens the scene list through scenes. Later screens
 * are reached with Host.follow, which hands back the activity the given screen started. Helpers
 * put scenes straight into Config.sceneList, type into the name dialog and click list rows, so
 * lights must exist before the list that shows them is opened.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrifen.delite.AddsceneActivity;
import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.SceneActivity;
import com.belrifen.delite.activity.ChooseThemeActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * J8: scenes listed, added, applied, edited and deleted from the frame's scenes screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest extends AppTest {

    /**
     * Calls the frame's scene handler with no view and returns the SceneActivity it starts; the
     * cast fails if the frame started any other screen.
     */
    private SceneActivity scenes(FrameActivity frame) throws Exception {
        frame.OnScene(null);
        return (SceneActivity) Host.follow(frame).get();
    }

    /** Add, then the picture screen of the new scene, drawn once. */
    private static ChooseThemeActivity theme(SceneActivity scenes) throws Exception {
        scenes.OnAdd(null);
        AddsceneActivity add = (AddsceneActivity) Host.follow(scenes).get();
        // Reads the first row's light name before going on, so the add screen must list at least
        // one light here.
        readable(item(add.findViewById(R.id.sceneitem), 0).findViewById(R.id.lightname));
        add.OnSaveTheme(null);
        ChooseThemeActivity theme = (ChooseThemeActivity) Host.follow(add).get();
        // The picture screen is drawn before it is returned, and the first test then checks the
        // swatch's getTop position on it.
        Host.draw(theme);
        return theme;
    }

    /**
     * Row i of the scene list, found through the shared item helper on the list view.
     */
    private static View item(SceneActivity scenes, int i) {
        return item(scenes.findViewById(R.id.scenelist), i);
    }

    private static void apply(SceneActivity scenes, int i) {
        ListView list = (ListView) scenes.findViewById(R.id.scenelist);
        // Passes i as both position and id, so the list's click listener sees row i as tapped,
        // which applies that scene.
        list.performItemClick(item(scenes, i), i, i);
    }

    /** Types into the name dialog that shows last and presses its OK. */
    private static EditText nameDialog(String name, boolean ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.dialog_edit_text_name);
        edit.setText(name);
        // The dialog's own layout is the first child of the content view; its last child holds the
        // buttons, and the one at index 1 is clicked as OK. With ok false the dialog stays open,
        // so the caller can keep typing into the returned field.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        if (ok)
            ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1).performClick();
        return edit;
    }

    /** Types the text a character at a time at the cursor, as the keyboard does. */
    private static void type(EditText edit, String text) {
        // Moves the cursor to the end, then inserts one character at a time, so any input filter
        // on the field judges each character against the text already there rather than the whole
        // string at once.
        edit.setSelection(edit.length());
        for (char c : text.toCharArray())
            edit.getText().insert(edit.getSelectionEnd(), String.valueOf(c));
    }

    /**
     * Gives the scene one entry per light in Config.lights, each with color rgb(9, 8, 7),
     * brightness 100 and the given mode. The scene is then appended to Config.sceneList, so call
     * this after toFrame and before the list is opened.
     */
    private static Config.Scenestruct scene(String name, int mode) {
        Config.Scenestruct scene = new Config.Scenestruct();
        scene.name = name;
        for (Config.Light light : Config.lights) {
            Config.Scenelight sl = new Config.Scenelight();
            sl.addr = light.address;
            sl.color = Color.rgb(9, 8, 7);
            sl.br = 100;
            sl.scenemode = mode;
            scene.SceneLight.add(sl);
        }
        Config.sceneList.add(scene);
        return scene;
    }

    @Test
    public void addedSceneIsSavedAndAppliedLater() throws Exception {
        SceneActivity scenes = scenes(toFrame(2));
        ChooseThemeActivity theme = theme(scenes);
        // The first color swatch must sit at the very top of its container, offset 0.
        assertEquals(0, ((ViewGroup) theme.findViewById(R.id.addColorView)).getChildAt(0).getTop());
        slide((SeekBar) theme.findViewById(R.id.seekBar), 80);
        Host.run(100);
        settle();
        // Sliding to 80 changes the first light's brightness before saving, so the saved scene
        // carries 80 and reapplying it restores 80.
        assertEquals(80, lights.get(0).br);
        theme.OnSave(null);
        nameDialog("Dinner", true);
        Host.run(100);
        assertEquals(1, Config.sceneList.size());
        Config.Scenestruct saved = Config.sceneList.get(0);
        assertEquals("Dinner", saved.name);
        assertEquals(2, saved.SceneLight.size());
        // The scene is also written as text under scenelist in the delite preferences.
        assertTrue(Host.app().getSharedPreferences("delite", 0).getString("scenelist", "").contains("Dinner"));
        assertEquals("Dinner", ((TextView) item(scenes, 0).findViewById(R.id.scene_name)).getText().toString());
        // Both lights are set to color 1 first, so the checks below pass only if applying the
        // scene sent its own colors.
        lights.get(0).color = lights.get(1).color = 0x000001;
        apply(scenes, 0);
        settle();
        // Masked to the low 24 bits because the stub light holds red, green and blue only, while
        // the saved color may carry alpha bits.
        assertEquals(saved.SceneLight.get(0).color & 0xffffff, lights.get(0).color);
        assertEquals(saved.SceneLight.get(1).color & 0xffffff, lights.get(1).color);
        assertEquals(80, lights.get(0).br);
    }

    @Test
    public void sceneIsEditedAndDeleted() throws Exception {
        FrameActivity frame = toFrame(2);
        scene("Old", Config.MODE_COLOR);
        SceneActivity scenes = scenes(frame);
        // Light 0's mode is changed after the list is shown but before the edit screen builds its
        // rows.
        Config.lights.get(0).scenemode = Config.MODE_STROBE;
        // Long press opens a sheet where item 0 leads to the edit screen and item 1, used at the
        // end, deletes.
        item(scenes, 0).performLongClick();
        sheetItem(0);
        AddsceneActivity edit = (AddsceneActivity) Host.follow(scenes).get();
        assertEquals("Old", text(edit, R.id.scenename));
        // a reused row shows the light it is given now
        ListView rows = (ListView) edit.findViewById(R.id.sceneitem);
        // Builds row 0 from the view first made for row 1, as a list does when it recycles rows,
        // so row 0 must set its own swatch background and not keep row 1's.
        View row = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.lightbmp).getBackground()).getColor());
        Config.lights.get(1).mConnectionState = Config.DISCONNECTED;
        // With light 1 disconnected, its rebuilt row shows no type icon; the state is set back to
        // connected at once.
        assertNull(((ImageView) rows.getAdapter().getView(1, row, rows).findViewById(R.id.lighttype)).getDrawable());
        Config.lights.get(1).mConnectionState = Config.CONNECTED;
        // Tapping row 1 leaves light 1 out, so the saved scene keeps one light.
        item(edit.findViewById(R.id.sceneitem), 1).performClick();
        edit.OnName(null);
        nameDialog("New", true);
        edit.OnSaveColor(null);
        Host.run(100);
        // The edit is saved into the existing entry at index 0 under the new name, not added as a
        // second scene.
        assertEquals("New", Config.sceneList.get(0).name);
        assertEquals(1, Config.sceneList.get(0).SceneLight.size());
        assertEquals("New", ((TextView) item(scenes, 0).findViewById(R.id.scene_name)).getText().toString());
        item(scenes, 0).performLongClick();
        sheetItem(1);
        assertTrue(Config.sceneList.isEmpty());
        // Deleting the last scene writes an empty JSON array, not an empty string.
        assertEquals("[]", Host.app().getSharedPreferences("delite", 0).getString("scenelist", ""));
    }

    @Test
    public void nameStopsAtEighteenBytes() throws Exception {
        FrameActivity frame = toFrame(1);
        SceneActivity scenes = scenes(frame);
        scenes.OnAdd(null);
        AddsceneActivity add = (AddsceneActivity) Host.follow(scenes).get();
        add.OnName(null);
        EditText edit = nameDialog("", false);
        // Each of these characters takes three bytes in UTF-8, so six reach eighteen bytes and the
        // seventh is refused.
        type(edit, "\u706f\u706f\u706f\u706f\u706f\u706f\u706f");
        assertEquals("\u706f\u706f\u706f\u706f\u706f\u706f", edit.getText().toString());
        edit.setText("");
        // These letters are one byte each, so the nineteenth is dropped.
        type(edit, "abcdefghijklmnopqrs");
        assertEquals("abcdefghijklmnopqr", edit.getText().toString());
    }

    @Test
    public void musicSceneStartsOnlyWithTheMicrophone() throws Exception {
        FrameActivity frame = toFrame(1);
        scene("Party", Config.MODE_DISCO);
        SceneActivity scenes = scenes(frame);
        apply(scenes, 0);
        // After a refused prompt no dance thread may be running; null passes too, because none
        // need have been made.
        Host.answerPrompt(scenes, false);
        Host.run(300);
        assertTrue(Config.danceThread == null || !Config.danceThread.isAlive());
        apply(scenes, 0);
        Host.answerPrompt(scenes, true);
        Host.run(300);
        settle();
        // With the prompt allowed, light 0 must have received at least one frame that
        // framesOf(0x0d) matches.
        assertFalse(lights.get(0).framesOf(0x0d).isEmpty());
        // the picture screen asks too, and plays once it is allowed
        Thread played = Config.danceThread;
        // Audio recording is denied again, so the picture screen has to ask for it itself.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ChooseThemeActivity theme = theme(scenes);
        // The new scene's first light is put in disco mode before message 1014 reaches the picture
        // screen's handler.
        Config.newscene.SceneLight.get(0).scenemode = Config.MODE_DISCO;
        theme.mHandler.obtainMessage(1014, 0, 0).sendToTarget();
        Host.run(100);
        Host.answerPrompt(theme, true);
        assertNotSame(played, Config.danceThread);
        Config.lights.get(0).scenemode = Config.MODE_COLOR;
    }

    @Test
    public void galleryPictureComesThroughTakePhoto() throws Exception {
        ChooseThemeActivity theme = theme(scenes(toFrame(1)));
        theme.OnPic(null);
        // Sheet item 1 leads to an ACTION_PICK request.
        sheetItem(1);
        // A permission prompt is answered only when the screen asked for one.
        if (shadowOf(theme).getLastRequestedPermission() != null)
            Host.answerPrompt(theme, true);
        ShadowActivity.IntentForResult pick = shadowOf(theme).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(Host.app().getCacheDir(), "photo.png");
        // The picked photo is a copy of a drawable from the project's sources; the relative path
        // needs the tests to run from the module root.
        Files.copy(new File("src/main/res/drawable/scenebg1.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(theme).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(theme).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The crop's result is made by writing the photo to the output URI the crop request named,
        // then returning RESULT_OK.
        Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(theme).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // After the crop the screen keeps a non-empty compressed JPEG whose path ends in
        // _compress.jpg in Config.picpath.
        assertTrue(Config.picpath.endsWith("_compress.jpg"));
        assertTrue(new File(Config.picpath).length() > 0);
        theme.OnSave(null);
        nameDialog("Photo", true);
        // The saved scene keeps that same path as its picture.
        assertEquals(Config.picpath, Config.sceneList.get(0).pic);
    }
}
