/*
 * Turns raw accelerometer events into shake callbacks. The constructor registers at once, so
 * readings start before any OnShakeListener is set. onSensorChanged keeps only events at least 70
 * ms after the last kept one and compares each with the previous kept reading. start() and stop()
 * register and unregister the same listener, and the last readings persist across them.
 */
package com.belrifen.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports a shake: a change of acceleration faster than
 * SPEED_SHRESHOLD between two readings at least UPTATE_INTERVAL_TIME apart.
 */
public class ShakeListener implements SensorEventListener {
	private static final int SPEED_SHRESHOLD = 3000;
	private static final int UPTATE_INTERVAL_TIME = 70;
	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private long lastUpdateTime;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		start();
	}

	public void start() {
		// With no SensorManager or no accelerometer, nothing is registered and no shake is ever
		// reported.
		if (sensorManager != null)
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Event timestamps are in nanoseconds, so dividing by 1,000,000 gives milliseconds. The
		// first event is measured against time 0 and readings of 0, so it always passes the
		// interval check.
		long currentUpdateTime = event.timestamp / 1000000;
		long timeInterval = currentUpdateTime - lastUpdateTime;
		if (timeInterval < UPTATE_INTERVAL_TIME)
			return;
		lastUpdateTime = currentUpdateTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// The speed is the length of the change vector divided by the interval in ms, then
		// multiplied by 10000. Example: x goes from 30 to -30 while y and z stay the same. That is
		// a length of 60 over 100 ms, and 60 / 100 * 10000 = 6000, which is over 3000.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_SHRESHOLD && onShakeListener != null)
			onShakeListener.onShake();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
