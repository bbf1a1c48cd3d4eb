package com.belrifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.belrifen.service.ShakeListener;
import com.belrifen.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void dateUtilGivesTodayAtTheHourAndWholeMinutesEitherWay() {
        Calendar c = DateUtil.calculateSunriseAndSunSet(6.5);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(18 * 60 + 15, DateUtil.calculateSunriseAndSunSet(18.25).get(Calendar.HOUR_OF_DAY) * 60
                + DateUtil.calculateSunriseAndSunSet(18.25).get(Calendar.MINUTE));
        GregorianCalendar a = new GregorianCalendar(2026, 0, 1, 6, 30);
        GregorianCalendar b = new GregorianCalendar(2026, 0, 1, 12, 0);
        assertEquals(330, DateUtil.getBetWeenMinute(b.getTime(), a.getTime()));
        assertEquals(330, DateUtil.getBetWeenMinute(a.getTime(), b.getTime()));
    }

    @Test
    public void shakeListenerReportsAShakeAndNotAGentleMove() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        ShakeListener listener = new ShakeListener(RuntimeEnvironment.getApplication());
        final int[] shakes = {0};
        listener.setOnShakeListener(() -> shakes[0]++);
        send(shadow, accelerometer, 0, 0, 9.8f);
        send(shadow, accelerometer, 0.3f, 0.2f, 9.8f);
        assertEquals(0, shakes[0]);
        send(shadow, accelerometer, 25f, -20f, 9.8f);
        assertEquals(1, shakes[0]);
        listener.stop();
        send(shadow, accelerometer, -25f, 20f, 9.8f);
        assertEquals(1, shakes[0]);
    }

    private static void send(ShadowSensorManager shadow, Sensor sensor, float x, float y, float z) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
}
