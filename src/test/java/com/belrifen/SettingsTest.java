/*
 * Exercises the settings page's screens, the screen shown with no lights, and the home screen
 * widget, each checked against the stub lights in lights and the state in Config. Every settings
 * screen is reached through open. It taps an entry on the frame's settings page and returns the
 * screen started, or null when the frame refuses, as it does for a group. Rule tests fill the
 * light's rule store with records built by rule before the list opens. They then wait in rules
 * until Config.rulelist holds them all, and later checks read the light's stored bytes to see what
 * each edit sent.
 */
package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.belrifen.delite.FrameActivity;
import com.belrifen.delite.R;
import com.belrifen.delite.RandomActivity;
import com.belrifen.delite.RuleeditActivity;
import com.belrifen.delite.RulelistActivity;
import com.belrifen.delite.TimerActivity;
import com.belrifen.delite.activity.ChooseThemeActivity;
import com.belrifen.delite.activity.NoDeviceActivity;
import com.belrifen.delite.lib.Config;
import com.belrifen.stubs.Host;
import com.belrifen.utils.AppWidgetProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * J9 to J13, J17 and J18: the settings page's screens, the no-device screen and the widget.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTest {

    /** The settings page's entry with the given id, tapped; the screen it opens, if any. */
    private static Activity open(FrameActivity frame, int entry) throws Exception {
        // Empties the queue of started activities, so the peek below sees only what this tap
        // starts and never an earlier screen.
        while (shadowOf(frame).getNextStartedActivity() != null)
            ;
        frame.OnSetting(null);
        frame.findViewById(entry).performClick();
        // Gives the tap 1500 ms of scheduled work to start its screen or show its toast.
        Host.run(1500);
        // Returns null when no screen was started, as when a group is refused a one-light setting.
        return shadowOf(frame).peekNextStartedActivity() == null ? null : Host.follow(frame).get();
    }

    /** The day box is wholly on the screen, where it can be tapped, and its name can be read. */
    private static void shown(View day) {
        Rect seen = new Rect();
        // The visible rectangle must exist and be as wide as the view, so the box is not cut off
        // at the screen's edge.
        assertTrue(day.getGlobalVisibleRect(seen));
        assertTrue(seen.width() > 0 && seen.width() == day.getWidth());
        readable(day);
    }

    /** A rule record as the light keeps it. */
    private static byte[] rule(int id, int weekdays, int hour, int minute, int color) {
        // Byte layout as the tests read it back: 0 id, 1 enabled (starts at 1), 3 weekday bits, 4
        // once-day (26), 7 and 8 hour and minute, 9 fade time (5), 11 to 13 red, green and blue,
        // 14 brightness (150).
        return new byte[] {(byte) id, 1, 1, (byte) weekdays, 26, 12, 24, (byte) hour, (byte) minute, 5, 0,
                (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color), (byte) 150};
    }

    /** The rule list of the one light, once its count rules have come. */
    private RulelistActivity rules(int count) throws Exception {
        RulelistActivity list = (RulelistActivity) open(toFrame(1), R.id.rulebtn);
        // Rules arrive page by page, so up to 40 rounds of settle plus 100 ms are allowed; the
        // assert below fails if the count is still short.
        for (int t = 0; t < 40 && Config.rulelist.size() < count; t++) {
            settle();
            Host.run(100);
        }
        assertEquals(count, Config.rulelist.size());
        return list;
    }

    private static View ruleRow(RulelistActivity list, int i) {
        return item(list.findViewById(R.id.listrule), i);
    }

    @Test
    public void timerIsSetReadBackAndStopped() throws Exception {
        FrameActivity frame = toFrame(1);
        TimerActivity timer = (TimerActivity) open(frame, R.id.timebtn);
        Host.run(300);
        settle();
        assertEquals(View.VISIBLE, timer.findViewById(R.id.starttimerbtn).getVisibility());
        timer.findViewById(R.id.timer_3m).performClick();
        settle();
        assertTrue(lights.get(0).timerOn);
        // Three minutes is 180 seconds; one second either way allows for time passing during the
        // call.
        assertTrue(Math.abs(lights.get(0).timerLength - 180) <= 1);
        TimerActivity again = (TimerActivity) open(frame, R.id.timebtn);
        Host.run(300);
        settle();
        Host.run(100);
        assertEquals(View.VISIBLE, again.findViewById(R.id.stoptimerbtn).getVisibility());
        reattach(again.findViewById(R.id.timer_tickview));
        Host.run(100);
        Host.draw(again);
        assertEquals("00", text(again, R.id.timer_hour));
        // Minutes and seconds are turned into seconds left, e.g. 02 and 55 give 175, which lies
        // inside the 170 to 180 window.
        int left = Integer.parseInt(text(again, R.id.timer_min)) * 60 + Integer.parseInt(text(again, R.id.timer_sec));
        assertTrue("left " + left, left > 170 && left <= 180);
        again.OnStop(null);
        settle();
        assertFalse(lights.get(0).timerOn);
        assertEquals(View.VISIBLE, again.findViewById(R.id.starttimerbtn).getVisibility());
        // a timer the light reports as ending in a month of another length than this one
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 40);
        // Moves the end forward a day at a time until its month has a different number of days
        // than the current month, so the countdown spans months of unequal length.
        while (end.getActualMaximum(Calendar.DAY_OF_MONTH) == Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH))
            end.add(Calendar.DAY_OF_MONTH, 1);
        int seconds = (int) ((end.getTimeInMillis() - System.currentTimeMillis()) / 1000);
        // Seven bytes as the light reports an end: second, minute, hour, day, month counted from
        // 1, then the year's high and low byte; a year of 1000 would give 3 and 232.
        byte[] reported = {(byte) end.get(Calendar.SECOND), (byte) end.get(Calendar.MINUTE), (byte) end.get(Calendar.HOUR_OF_DAY),
                (byte) end.get(Calendar.DAY_OF_MONTH), (byte) (end.get(Calendar.MONTH) + 1), (byte) (end.get(Calendar.YEAR) / 256), (byte) end.get(Calendar.YEAR)};
        System.arraycopy(reported, 0, lights.get(0).timer, 0, 7);
        lights.get(0).timerLength = seconds;
        lights.get(0).timerOn = true;
        TimerActivity later = (TimerActivity) open(frame, R.id.timebtn);
        Host.run(300);
        settle();
        Host.run(100);
        // The hour field shows the whole time left in hours, hundreds here after more than 40
        // days, and may differ by one.
        assertEquals(seconds / 3600, Integer.parseInt(text(later, R.id.timer_hour)), 1);
    }

    @Test
    public void groupTimerGoesToEachSelectedLight() throws Exception {
        FrameActivity frame = toFrame(3);
        ((CheckBox) row(frame, 2).findViewById(R.id.lightcheck)).performClick();
        // Row 2's check box takes the third light out of the selection, so the timer screen shows
        // the group title and only the first two lights get the timer.
        TimerActivity timer = (TimerActivity) open(frame, R.id.timebtn);
        assertEquals(Host.app().getString(R.string.group), text(timer, R.id.portname));
        timer.OnStart(null);
        settle();
        assertTrue(lights.get(0).timerOn && lights.get(1).timerOn);
        assertFalse(lights.get(2).timerOn);
    }

    @Test
    public void rulesComePageByPageAndAreToggledAddedEditedAndDeleted() throws Exception {
        light(1, 1);
        for (int i = 1; i <= 4; i++)
            lights.get(0).rules.add(rule(i, 1 << i, 6 + i, 30, Color.rgb(i, 2 * i, 3 * i)));
        RulelistActivity list = rules(4);
        // Index 3 holds the fourth record, id 4, whose fields are checked against what rule wrote.
        Config.Rulestruct third = Config.rulelist.get(3);
        assertEquals(4, third.id);
        assertEquals(1 << 4, third.weekday);
        assertEquals(10, third.time[0]);
        assertEquals(30, third.time[1]);
        assertEquals(26, third.onceday[0]);
        assertEquals(5, third.fadetime);
        assertEquals(Color.rgb(4, 8, 12), third.color);
        assertEquals(150, third.BR);
        assertTrue(list.findViewById(R.id.addbtn).isEnabled());

        // The first row's switch sends the rule disabled: byte 1 of the stored record goes from 1
        // to 0.
        ruleRow(list, 0).findViewById(R.id.enablebtn).performClick();
        settle();
        assertEquals(0, lights.get(0).rules.get(0)[1]);

        list.OnAdd(null);
        RuleeditActivity add = (RuleeditActivity) Host.follow(list).get();
        // The first save, at 00:00 with no day box ticked, is refused with the editrules_hint1
        // toast; the count of 5 after the second save shows it sent nothing.
        Config.newrule.time[0] = 0;
        Config.newrule.time[1] = 0;
        add.OnRuleSave(null);
        assertEquals(Host.app().getString(R.string.editrules_hint1), toast());
        add.findViewById(R.id.checkweek1).performClick();
        // Both ends of the row of day boxes must be fully on screen.
        shown(add.findViewById(R.id.checkweek1));
        shown(add.findViewById(R.id.checkweek6));
        Config.newrule.time[0] = 21;
        add.OnColor(null);
        ChooseThemeActivity theme = (ChooseThemeActivity) Host.follow(add).get();
        // OnLight then OnSave on the color screen set the new rule's color to white.
        theme.OnLight(null);
        theme.OnSave(null);
        assertEquals(Color.WHITE, Config.newrule.color);
        add.OnRuleSave(null);
        settle();
        assertEquals(5, lights.get(0).rules.size());
        // Ticking the first day box sets bit 1, so the weekday byte reads 2; red 255 kept in a
        // signed byte reads -1.
        assertEquals(2, lights.get(0).rules.get(4)[3]);
        assertEquals(21, lights.get(0).rules.get(4)[7]);
        assertEquals(-1, lights.get(0).rules.get(4)[11]);

        ruleRow(list, 1).performClick();
        Host.run(100);
        RuleeditActivity edit = (RuleeditActivity) Host.follow(list).get();
        readable(edit.findViewById(R.id.bulbname));
        Config.newrule.time[0] = 22;
        edit.OnRuleSave(null);
        settle();
        // Editing row 1 changes its hour to 22, and the record keeps id 2.
        assertEquals(22, lights.get(0).rules.get(1)[7]);
        assertEquals(2, lights.get(0).rules.get(1)[0]);

        // the long press is taken, so letting go does not also open the rule
        assertTrue(ruleRow(list, 2).performLongClick());
        Host.run(100);
        // Sheet item 1 deletes the record with id 3, leaving four, and id 4 moves up to index 2.
        sheetItem(1);
        settle();
        assertEquals(4, lights.get(0).rules.size());
        assertEquals(4, lights.get(0).rules.get(2)[0]);
    }

    @Test
    public void addButtonStopsAtTwelveRules() throws Exception {
        light(1, 1);
        for (int i = 1; i <= 12; i++)
            lights.get(0).rules.add(rule(i, 127, 8, i, Color.RED));
        // Twelve stored rules, each every day at 8 o'clock, are enough to disable the add button.
        RulelistActivity list = rules(12);
        assertFalse(list.findViewById(R.id.addbtn).isEnabled());
    }

    @Test
    public void awayModeIsReadSetAndRefused() throws Exception {
        light(1, 1);
        // Away record: byte 0 on, 1 weekday bits (0x41 sets bits 0 and 6, the first and seventh
        // boxes), 2 and 3 start 18:00, 4 and 5 stop 23:30.
        byte[] away = {1, 0x41, 18, 0, 23, 30};
        System.arraycopy(away, 0, lights.get(0).away, 0, 6);
        FrameActivity frame = toFrame(1);
        RandomActivity random = (RandomActivity) open(frame, R.id.antibtn);
        settle();
        Host.run(100);
        assertTrue(((ToggleButton) random.findViewById(R.id.enablebtn)).isChecked());
        assertEquals("18:00", text(random, R.id.starttime));
        assertEquals("23:30", text(random, R.id.stoptime));
        assertTrue(((CheckBox) random.findViewById(R.id.weekday1)).isChecked());
        // Day box ids are taken as weekday1 plus the day's index, so the seven ids must follow one
        // another in order.
        assertTrue(((CheckBox) random.findViewById(R.id.weekday1 + 6)).isChecked());
        assertFalse(((CheckBox) random.findViewById(R.id.weekday1 + 1)).isChecked());
        shown(random.findViewById(R.id.weekday7));
        random.OnSave(null);
        settle();
        // Saving with nothing changed sends the same weekday byte back.
        assertEquals(0x41, lights.get(0).away[1]);

        RandomActivity again = (RandomActivity) open(frame, R.id.antibtn);
        settle();
        Host.run(100);
        for (int i = 0; i < 7; i++)
            ((CheckBox) again.findViewById(R.id.weekday1 + i)).setChecked(false);
        again.OnSave(null);
        // With no day ticked, saving is refused with random_hint2.
        assertEquals(Host.app().getString(R.string.random_hint2), toast());
        ((CheckBox) again.findViewById(R.id.weekday1 + 2)).setChecked(true);
        again.OnFinish(null);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 59);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A stop at 18:59 against the 18:00 start is refused with random_hint1, while 19:00 below
        // is accepted.
        again.OnSave(null);
        assertEquals(Host.app().getString(R.string.random_hint1), toast());
        again.OnFinish(null);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(19, 0);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        again.OnSave(null);
        settle();
        // Only the third box, bit 2, is ticked, so the weekday byte is 4, and the stop is 19:00.
        assertEquals(4, lights.get(0).away[1]);
        assertEquals(19, lights.get(0).away[4]);
        assertEquals(0, lights.get(0).away[5]);
    }

    @Test
    public void proximitySwitchReachesTheLightAndIsSaved() throws Exception {
        FrameActivity frame = toFrame(1);
        Activity proximity = open(frame, R.id.proximitybtn);
        proximity.findViewById(R.id.proximityFunctionBt).performClick();
        settle();
        // The switch reaches both the stub light and the app's own entry for it.
        assertEquals(1, lights.get(0).nfc);
        assertEquals(1, Config.lights.get(0).nfc);
    }

    @Test
    public void callReminderAsksForThePhoneStateFirst() throws Exception {
        TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        FrameActivity frame = toFrame(1);
        Activity reminder = open(frame, R.id.remindingbtn);
        View toggle = reminder.findViewById(R.id.phoneCallsRemindingBt);
        toggle.performClick();
        // Refusing the phone-state prompt leaves cmg at 0 and brings up an alert dialog.
        Host.answerPrompt(reminder, false);
        assertEquals(0, Config.lights.get(0).cmg);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        toggle.performClick();
        toggle.performClick();
        // Once the prompt is allowed, cmg becomes 1 and is written into the light list kept under
        // list in the delite preferences.
        Host.answerPrompt(reminder, true);
        assertEquals(1, Config.lights.get(0).cmg);
        assertTrue(Host.app().getSharedPreferences("delite", 0).getString("list", "").contains("\"cmg\":1"));
        // One more tap turns it off again.
        toggle.performClick();
        assertEquals(0, Config.lights.get(0).cmg);
    }

    @Test
    public void groupRefusesTheOneLightSettings() throws Exception {
        FrameActivity frame = toFrame(2);
        for (int entry : new int[] {R.id.rulebtn, R.id.antibtn, R.id.proximitybtn, R.id.remindingbtn}) {
            // With two lights, each one-light entry starts no screen and shows the not_rule_hint
            // toast instead.
            assertNull(open(frame, entry));
            assertEquals(Host.app().getString(R.string.not_rule_hint), toast());
        }
        // an earlier toast's timer leaves a later toast up
        open(frame, R.id.rulebtn);
        Thread.sleep(1200);
        open(frame, R.id.antibtn);
        Dialog second = ShadowDialog.getLatestDialog();
        // The second toast is checked 900 ms after it appears, which is 2100 ms after the first.
        Thread.sleep(900);
        Host.run(100);
        assertTrue(second.isShowing());
    }

    @Test
    public void noDeviceScreenQuitsTheApp() throws Exception {
        FrameActivity frame = toFrame(0);
        frame.OnColor(null);
        NoDeviceActivity none = (NoDeviceActivity) Host.follow(frame).get();
        // Back is handled, returning true, and brings up a dialog whose button at index 1 of its
        // last child is clicked, as in the scene name dialog.
        assertTrue(none.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1).performClick();
        Host.run(100);
        // Quitting clears Config.Mhandler, stops bleThread and finishes both screens.
        assertNull(Config.Mhandler);
        assertFalse(Config.bleThread.isAlive());
        assertTrue(none.isFinishing() && frame.isFinishing());
    }

    @Test
    public void widgetButtonsReachTheConnectedLights() throws Exception {
        toFrame(2);
        AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
        // Views are recreated on every update, so the widget's view shows the latest state.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(AppWidgetProviders.class, R.layout.appwidget_provider));
        widget.findViewById(R.id.close).performClick();
        Host.run(100);
        settle();
        // close turns both lights off, and open below turns both on.
        assertFalse(lights.get(0).on || lights.get(1).on);
        widget.findViewById(R.id.open).performClick();
        Host.run(100);
        settle();
        assertTrue(lights.get(0).on && lights.get(1).on);
        widget.findViewById(R.id.lighting).performClick();
        Host.run(100);
        settle();
        // lighting sets white at brightness 200.
        assertEquals(0xffffff, lights.get(1).color);
        assertEquals(200, lights.get(1).br);
        // An extra entry added to Config.lights after the widget was made must keep MODE_COLOR
        // after color_cycle, while the frame's lights switch to MODE_KALE.
        Config.Light away = new Config.Light();
        Config.lights.add(away);
        widget.findViewById(R.id.color_cycle).performClick();
        Host.run(100);
        settle();
        assertEquals(Config.MODE_KALE, lights.get(0).mode);
        assertEquals(Config.MODE_KALE, Config.lights.get(1).scenemode);
        assertEquals(Config.MODE_COLOR, away.scenemode);
        // Tapping the widget's background starts CoverActivity.
        widget.findViewById(R.id.appWidget_rl).performClick();
        assertEquals(com.belrifen.delite.activity.CoverActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
