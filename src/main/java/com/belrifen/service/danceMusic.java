/*
 * Turns microphone loudness into light commands on a background thread. run starts a MediaRecorder
 * writing to /dev/null, then every 100 ms reads the peak amplitude, converts it to decibels, maps
 * that to a level from 0 to 9 and has SetLight send a packet to each connected light in disco
 * mode. The loop ends on exit, on a failed recorder start, or when no such light is found, and
 * stopRecord then releases the recorder and clears Config.danceMusic.
 */
package com.belrifen.service;

import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.belrifen.delite.lib.Config;

import java.io.IOException;

public class danceMusic extends Thread {
	private Handler handler = null;
	private MediaRecorder mMediaRecorder;
	private final String TAG = "MediaRecord";
	public static final int MAX_LENGTH = 1000 * 60 * 10;// 最大录音时长1000*60*10;
	/**
	 * Colour tables indexed by the 0–9 level from run, so each needs ten entries.
	 */
	private int red[] = { 158, 150, 0, 0, 0, 255, 200, 255, 150, 255 };
	private int green[] = { 202, 150, 0, 125, 255, 255, 0, 0, 0, 0 };
	private int blue[] = { 202, 150, 255, 125, 0, 0, 200, 100, 0, 0 };
	/**
	 * volatile so that exit, called from another thread, stops the loop in run.
	 */
	private volatile boolean isRun = true;

	public Handler getHandler() {
		return handler;
	}

	private String filePath = "/dev/null";

	public void startRecord() {
		if (mMediaRecorder == null)
			mMediaRecorder = new MediaRecorder();
		try {
			/* ②Setting audio file parameters */
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(filePath);
			mMediaRecorder.setMaxDuration(MAX_LENGTH);

			/* ③准备 */
			mMediaRecorder.prepare();
			/* ④开始 */
			mMediaRecorder.start();
		} catch (IllegalStateException e) {
			Log.i(TAG, "call startAmr(File mRecAudioFile) failed!"
					+ e.getMessage());
			// Clearing isRun makes run skip its loop and go straight to stopRecord.
			isRun = false;
		} catch (IOException e) {
			Log.i(TAG, "call startAmr(File mRecAudioFile) failed!"
					+ e.getMessage());
			isRun = false;
		}
	}

	public void stopRecord() {
		if (mMediaRecorder == null)
			return;
		try {
			mMediaRecorder.setOnErrorListener(null);
			mMediaRecorder.setOnInfoListener(null);
			mMediaRecorder.setPreviewDisplay(null);
			mMediaRecorder.stop();
		} catch (IllegalStateException e) {
			Log.i("Exception", Log.getStackTraceString(e));
		} catch (RuntimeException e) {
			Log.i("Exception", Log.getStackTraceString(e));
		} catch (Exception e) {
			Log.i("Exception", Log.getStackTraceString(e));
		}
		// reset and release run even if stop threw, and nulling the field lets startRecord build a
		// new recorder.
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
		Config.danceMusic = null;
	}

	@Override
	public void run() {
		startRecord();
		super.run();
		while (isRun) {

			if (mMediaRecorder != null) {
				// getMaxAmplitude reports the peak since the previous call, so each reading covers
				// about one 100 ms sleep.
				double ratio = (double) mMediaRecorder.getMaxAmplitude();// 最大振幅  
				double db = 0;// 分贝  
				if (ratio > 1) {
					db = 20 * Math.log10(ratio);
				}
				Log.d(TAG,"分贝值："+db);
				int 颜色 = 0;
				// Example: a peak of 10000 gives 20·log10(10000) = 80 dB; 80 − 50 = 30, 30 / 5 =
				// 6, so level 6. Under 55 dB gives 0, and 95 dB or more is capped at 9.
				颜色 = (int) (db < 50 ? 0 : db - 50);
				颜色 /= 5;
				if (颜色 > 9)
					颜色 = 9;
				SetLight(颜色);
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		stopRecord();
	}

	private void SetLight(int yanse) {
		byte[] data = new byte[14];
		data[0] = 0x0f;
		data[1] = 0x0a;
		data[2] = 0xd;
		data[3] = 0x00;
		data[4] = (byte) red[yanse];
		data[5] = (byte) green[yanse];
		data[6] = (byte) blue[yanse];
		// Grows with the level: 20 at level 0, 200 at level 9.
		data[7] = (byte) (20 + 20 * yanse);
		data[8] = 0x01;
		data[9] = 0x01;
		data[10] = 0x00;
		data[11] = 0x00;
		data[12] = (byte) 0xff;
		data[13] = (byte) 0xff;
		// Checksum is 1 plus bytes 2 through 10, low 8 bits kept; signed bytes give the same low
		// byte as unsigned ones.
		int createchecko = 0x01;
		for (int i = 2; i < data.length - 3; i++) {
			createchecko = (createchecko + data[i]);
		}
		data[11] = (byte) (createchecko & 0xFF);
		int n = 0;
		for (int i = 0; i < Config.lights.size(); i++) {
			if (Config.lights.get(i).mConnectionState == Config.CONNECTED
					&& Config.lights.get(i).scenemode == Config.MODE_DISCO) {
				n++;
				Config.SendMsg(null, Config.BLE_EFF_DANCE, i, data);
			}
		}
		// With no connected disco-mode light, the thread stops itself.
		if (n == 0) {
			this.isRun = false;
		}
	}

	public void exit() {
		this.isRun = false;
	}

}
