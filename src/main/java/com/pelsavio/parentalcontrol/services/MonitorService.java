package com.pelsavio.parentalcontrol.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;
import com.pelsavio.parentalcontrol.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Background monitor: the float window in class and sleep time, the walking warning and the
 * copy of the phone's calls and messages into the log database.
 */
public class MonitorService extends Service implements SensorEventListener {
	private static final String TAG = "MonitorService";

	static final long TICK_MS = 60 * 1000L;
	static final Uri SMS_URI = Uri.parse("content://sms");
	private static final String PREFS = "monitor";
	private static final String LAST_CALL_ID = "last_call_id";
	private static final String LAST_SMS_ID = "last_sms_id";
	/** one window of samples, as CMotionDetector fills it */
	private static final long WINDOW_MS = CMotionDetector.FFTWindow * 1000L / CMotionDetector.SampleRate;

	private Handler mHandler;
	private SensorManager mSensorManager;
	private CMotionDetector mMotionDetector;
	private int mWalkSeconds;
	private long mLastWalkTime = -1;
	private ContentObserver mLogObserver;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			checkBlock();
			checkSafety();
			copyLogs();
			mHandler.postDelayed(this, TICK_MS);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedFileControl.setContext(getApplicationContext());
		mHandler = new Handler();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mLogObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				copyLogs();
			}
		};
		ContentResolver resolver = getContentResolver();
		resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, mLogObserver);
		resolver.registerContentObserver(SMS_URI, true, mLogObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(mTick);
		mTick.run();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mTick);
		getContentResolver().unregisterContentObserver(mLogObserver);
		stopMotionDetect();
		super.onDestroy();
	}

	/** The float window of allowed apps is up while class or sleep mode blocks. */
	void checkBlock() {
		Intent floatIntent = new Intent(this, FloatService.class);
		if (Utils.whetherClassModeBlock() || Utils.whetherSleepModeBlock()) {
			startService(floatIntent);
		} else {
			stopService(floatIntent);
		}
	}

	/** The accelerometer is read while the safety switch is on. */
	void checkSafety() {
		if (SharedFileControl.getSafetySwitch()) {
			if (mMotionDetector == null) {
				Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (sensor == null) {
					return;
				}
				mMotionDetector = new CMotionDetector(copyModel());
				mWalkSeconds = 0;
				mLastWalkTime = -1;
				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		} else {
			stopMotionDetect();
		}
	}

	private void stopMotionDetect() {
		if (mMotionDetector != null) {
			mSensorManager.unregisterListener(this);
			mMotionDetector = null;
		}
	}

	/** CMotionDetector reads its model from a file: the raw resource is copied to one. */
	private File copyModel() {
		File file = new File(getFilesDir(), "walking_model.txt");
		InputStream in = getResources().openRawResource(R.raw.walking_model);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "copy model", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return file;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mMotionDetector == null) {
			return;
		}
		long ms = event.timestamp / 1000000L;
		int res = mMotionDetector.ProcessSample(ms, event.values[0], event.values[1], event.values[2]);
		if (res == 1) {
			// a walking window that doesn't follow the last one starts the count again
			if (mLastWalkTime < 0 || ms - mLastWalkTime > WINDOW_MS + CMotionDetector.maxIdleMS) {
				mWalkSeconds = 0;
			}
			mLastWalkTime = ms;
			mWalkSeconds += CMotionDetector.FFTWindow / CMotionDetector.SampleRate;
			if (mWalkSeconds >= SharedFileControl.getSensitiveValue()) {
				startService(new Intent(this, ShowToastService.class));
				mWalkSeconds = 0;
			}
		} else if (res == -1) {
			mWalkSeconds = 0;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** New calls and messages of the phone go into the log database. */
	void copyLogs() {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		ContentResolver resolver = getContentResolver();
		HashMap<String, Long> numIds = new HashMap<String, Long>();

		long lastCallId = prefs.getLong(LAST_CALL_ID, 0);
		Cursor c = resolver.query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
						CallLog.Calls.DURATION, CallLog.Calls.TYPE },
				CallLog.Calls._ID + " > ?", new String[] { String.valueOf(lastCallId) },
				CallLog.Calls._ID + " ASC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put(LogContract.CallTbl.PHONE_NUM_ID, getPhoneNumId(c.getString(1), numIds));
					values.put(LogContract.CallTbl.DATE, c.getLong(2));
					values.put(LogContract.CallTbl.DURATION, c.getLong(3));
					values.put(LogContract.CallTbl.TYPE, c.getInt(4));
					resolver.insert(LogContract.CallTbl.CONTENT_URI, values);
					lastCallId = c.getLong(0);
				}
			} finally {
				c.close();
				prefs.edit().putLong(LAST_CALL_ID, lastCallId).commit();
			}
		}

		long lastSmsId = prefs.getLong(LAST_SMS_ID, 0);
		// only received (1) and sent (2) messages, the types SmsTbl keeps
		c = resolver.query(SMS_URI, new String[] { "_id", "address", "body", "date", "type" },
				"_id > ? AND (type = 1 OR type = 2)", new String[] { String.valueOf(lastSmsId) }, "_id ASC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put(LogContract.SmsTbl.PHONE_NUM_ID, getPhoneNumId(c.getString(1), numIds));
					values.put(LogContract.SmsTbl.MESSAGE, c.getString(2));
					values.put(LogContract.SmsTbl.DATE, c.getLong(3));
					values.put(LogContract.SmsTbl.TYPE, c.getInt(4));
					resolver.insert(LogContract.SmsTbl.CONTENT_URI, values);
					lastSmsId = c.getLong(0);
				}
			} finally {
				c.close();
				prefs.edit().putLong(LAST_SMS_ID, lastSmsId).commit();
			}
		}
	}

	/** The number's row in the numbers table; the provider stores each number once. */
	private long getPhoneNumId(String number, HashMap<String, Long> numIds) {
		if (number == null) {
			number = "";
		}
		Long id = numIds.get(number);
		if (id == null) {
			ContentValues values = new ContentValues();
			values.put(LogContract.PhoneNumTbl.PHONE_NUM, number);
			id = ContentUris.parseId(getContentResolver().insert(LogContract.PhoneNumTbl.CONTENT_URI, values));
			numIds.put(number, id);
		}
		return id;
	}
}
