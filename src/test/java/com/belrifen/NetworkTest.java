/*
 * Tests the firmware upgrade, About and feedback through Robolectric against the server object
 * from the test base class. Helpers reach the settings screens by clicks and Host.follow, and
 * waitFor polls a status text until it matches. Each upgrade test first puts a fixed firmware
 * image on the server, then asserts on what the app shows and on the packets the test-side light
 * received. Config is static, so a test that sets Config.isUpdating puts it back before returning.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.belrifen.delite.AboutActivity;
import com.belrifen.delite.CfgActivity;
import com.belrifen.delite.FeedActivity;
import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.MoreActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.UpdateActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * J15 and J16: the firmware upgrade, About and feedback against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTest {

    /** 1005 bytes of firmware: 50 whole packets of 20 and a last one of 5. */
    private void offerFirmware(String version) {
        server.firmwareVersion = version;
        // 1005 = 50 × 20 + 5, which gives the 51 packets and the last packet's length of 5
        // asserted later; seed 7 yields the same bytes on every run.
        server.firmware = new byte[1005];
        new Random(7).nextBytes(server.firmware);
    }

    private void waitFor(Activity a, int id, int text) throws Exception {
        // Polls at most 100 times, running the app 200 between checks, then asserts, so a text
        // that never appears fails instead of looping forever.
        for (int t = 0; t < 100 && !text(a, id).equals(Host.app().getString(text)); t++)
            Host.run(200);
        assertEquals(Host.app().getString(text), text(a, id));
    }

    private MoreActivity more(FrameActivity frame) throws Exception {
        // Long-pressing the first row and picking sheet item 0 opens that light's settings screen.
        row(frame, 0).findViewById(R.id.lightname).performLongClick();
        Host.run(100);
        sheetItem(0);
        return (MoreActivity) Host.follow(frame).get();
    }

    /** The app's settings, from the list's settings button. */
    private CfgActivity cfg() throws Exception {
        FrameActivity frame = toFrame(1);
        frame.findViewById(R.id.cfgbtn).performClick();
        return (CfgActivity) Host.follow(frame).get();
    }

    @Test
    public void aboutShowsTheAppIsCurrentAndOpensItsLinks() throws Exception {
        CfgActivity cfg = cfg();
        cfg.OnAbout(null);
        AboutActivity about = (AboutActivity) Host.follow(cfg).get();
        about.OnCheckUpdate(null);
        waitFor(about, R.id.apptext, R.string.appisnew);
        about.OnWebsite(null);
        // Each link button is checked only by the intent it starts: the data string for website,
        // mail and support, the action for the phone.
        assertEquals(Host.app().getString(R.string.websitemsg), shadowOf(about).getNextStartedActivity().getDataString());
        about.OnSendMail(null);
        assertEquals("mailto:" + Host.app().getString(R.string.mailmsg), shadowOf(about).getNextStartedActivity().getDataString());
        about.OnCallphone(null);
        assertEquals(Intent.ACTION_DIAL, shadowOf(about).getNextStartedActivity().getAction());
        about.OnSupport(null);
        assertEquals(Host.app().getString(R.string.supportmsg), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackReachesTheServerAndEmptyFieldsOrNoNetworkAreRefused() throws Exception {
        CfgActivity cfg = cfg();
        cfg.OnFeedback(null);
        FeedActivity feed = (FeedActivity) Host.follow(cfg).get();
        EditText contact = (EditText) feed.findViewById(R.id.feed_contact);
        EditText text = (EditText) feed.findViewById(R.id.feed_feedback);
        // With both fields empty contactisempty comes first, so the contact is checked before the
        // feedback text, and the network only after both.
        feed.OnSend(null);
        assertEquals(Host.app().getString(R.string.contactisempty), toast());
        contact.setText("me@home");
        feed.OnSend(null);
        assertEquals(Host.app().getString(R.string.feedbackisempty), toast());
        text.setText("bright");
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The saved NetworkInfo is put back after the refused send so the next send can reach the
        // server.
        shadowOf(cm).setActiveNetworkInfo(null);
        feed.OnSend(null);
        assertEquals(Host.app().getString(R.string.sendfailure), toast());
        shadowOf(cm).setActiveNetworkInfo(network);
        feed.OnSend(null);
        // Polls up to 50 times for the server to record the feedback before asserting exactly one
        // submission.
        for (int t = 0; t < 50 && server.feedback.isEmpty(); t++)
            Host.run(100);
        assertEquals(1, server.feedback.size());
        assertEquals("me@home", server.feedback.get(0).get("contact"));
        // The content is expected as the typed text after an "android-delite-" prefix, and the
        // contact field is expected cleared after a successful send.
        assertEquals("android-delite-bright", server.feedback.get(0).get("content"));
        assertEquals("", contact.getText().toString());
    }

    @Test
    public void offeredUpgradeSucceedsFromTheLightSettings() throws Exception {
        offerFirmware("3.30");
        FrameActivity frame = toFrame(1);
        // The offer is expected to mark the light as soon as the list shows, with the newfirmware
        // dialog as the latest one.
        assertTrue(Config.lights.get(0).hasnewVer);
        assertEquals(Host.app().getString(R.string.newfirmware), Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        MoreActivity more = more(frame);
        View upgrade = more.findViewById(R.id.more_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        Activity update = Host.follow(more).get();
        waitFor(update, R.id.textstatus, R.string.upgradesuccess);
        // All 51 packets arrive, the last of 5 bytes, after which the model reports 3.30 and no
        // pending upgrade.
        assertEquals(51, lights.get(0).packets.size());
        assertEquals(5, lights.get(0).packets.get(50).length);
        assertEquals("3.30", Config.lights.get(0).ver);
        assertFalse(Config.lights.get(0).hasnewVer);
    }

    @Test
    public void upgradeFromTheBadgeIsOfferedOnceAndOnlyForAnOlderVersion() throws Exception {
        offerFirmware("3.30");
        light(1, 0);
        // Byte 12 of the second light's version is changed so that, as the asserts expect, only
        // the first light is marked for the offer.
        light(2, 1).version[12] = 30;
        FrameActivity frame = toFrame(2);
        assertTrue(Config.lights.get(0).hasnewVer);
        assertFalse(Config.lights.get(1).hasnewVer);
        int offers = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            offers += Host.texts(d.getWindow().getDecorView()).contains(Host.app().getString(R.string.newfirmware)) ? 1 : 0;
        assertEquals(1, offers);
        assertEquals(View.GONE, row(frame, 1).findViewById(R.id.upimage).getVisibility());
        View badge = row(frame, 0).findViewById(R.id.upimage);
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        Host.run(100);
        Activity update = Host.follow(frame).get();
        waitFor(update, R.id.textstatus, R.string.upgradesuccess);
        lights.get(0).version[12] = 30; // the light now runs what it took
        // The app runs long enough to read the light's new version, after which the badge is
        // expected hidden again.
        Host.run(12000);
        assertEquals(View.GONE, row(frame, 0).findViewById(R.id.upimage).getVisibility());
    }

    @Test
    public void upgradeStopsOnABadChecksumOrAFailureAnswer() throws Exception {
        offerFirmware("3.30");
        FrameActivity frame = toFrame(1);
        MoreActivity more = more(frame);
        // Changing the first byte after the offer is expected to fail the check before any packet
        // is sent: dataerror appears and the packet list stays empty.
        server.firmware[0]++;
        more.OnUpgrade(null);
        ActivityController<UpdateActivity> update = Host.follow(more);
        for (int t = 0; t < 50 && ShadowDialog.getLatestDialog().findViewById(R.id.customtoast_message) == null; t++)
            Host.run(100);
        assertEquals(Host.app().getString(R.string.dataerror), toast());
        assertTrue(lights.get(0).packets.isEmpty());
        // The failed screen is cancelled and taken through pause, stop and destroy so it is gone
        // before the second attempt.
        update.get().OnCancel(null);
        update.pause().stop().destroy();
        // With the byte restored the image passes its check, so this attempt fails only through
        // lostPacket 10, after 50 of the 51 packets.
        server.firmware[0]--;
        lights.get(0).lostPacket = 10;
        more.OnUpgrade(null);
        waitFor(Host.follow(more).get(), R.id.textstatus, R.string.upgradefailure);
        assertEquals(50, lights.get(0).packets.size());
        // the watchdogs of both screens are gone: a later upgrade keeps its flag
        Config.isUpdating = true;
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        assertTrue(Config.isUpdating);
        // Reset because Config's static state outlives the test.
        Config.isUpdating = false;
    }
}
