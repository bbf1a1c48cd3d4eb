/*
 * The start command of README (not a test): starts the launcher activity on Robolectric with
 * three stand-in lights advertising and the stand-in server running, answers "allow" at each
 * permission prompt, lets the app lead on by itself, prints the screen in front and its texts
 * and saves it as target/start.png.
 */
package com.belrifen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.belrifen.delite.activity.CoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        Host.boot();
        // a phone on which the app was opened before: the guide has been seen
        Host.app().getSharedPreferences("delite", Context.MODE_PRIVATE).edit().putBoolean("guide", false).commit();
        StandInLight[] lights = {
            new StandInLight("C0:11:22:33:44:01", "Colour bulb", 0),
            new StandInLight("C0:11:22:33:44:02", "Warm bulb", 1),
            new StandInLight("C0:11:22:33:44:03", "Candle", 2) };
        Activity front = Robolectric.buildActivity(CoverActivity.class).setup().get();
        if (shadowOf(front).getLastRequestedPermission() != null)
            Host.answerPrompt(front, true);
        front = Host.follow(front).get();
        for (int t = 0; t < 60 && !front.isFinishing(); t++) {
            for (StandInLight light : lights)
                light.advertise();
            Host.run(500);
        }
        if (front.isFinishing())
            front = Host.follow(front).get();
        Host.run(15000);
        View root = front.getWindow().getDecorView();
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        for (String text : Host.texts(root))
            System.out.println("  " + text);
        Bitmap bitmap = Host.draw(front);
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        for (StandInLight light : lights)
            light.shutdown();
        server.stop();
    }
}
