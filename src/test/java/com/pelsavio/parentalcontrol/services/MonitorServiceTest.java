package com.pelsavio.parentalcontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelsavio.parentalcontrol.content_providers.LogContract;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Calendar;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        SharedFileControl.setContext(app);
    }

    /** The service as MainActivity starts it. */
    private ServiceController<MonitorService> start() {
        // An explicit Intent for the service, as MainActivity uses.
        return Robolectric.buildService(MonitorService.class, new Intent(app, MonitorService.class))
                .create().startCommand(0, 0);
    }

    /**
     * Turns minutes since midnight into "H:MM", for example 125 gives "2:05". There is no wrap, so
     * 1441 gives "24:01".
     */
    private static String hm(int minutes) {
        return minutes / 60 + ":" + String.format("%02d", minutes % 60);
    }

    @Test
    public void classModeStartsFloatWindowAndSwitchOffStopsIt() {
        Calendar now = Calendar.getInstance();
        int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        SharedFileControl.setClassSwitch(true);
        SharedFileControl.setChooseDay("true;true;true;true;true;true;true");
        SharedFileControl.setMorningCheckbox(true);
        SharedFileControl.setAfternoonCheckbox(false);
        // a period around now (the hour may pass 23 near midnight: "24:01" still compares right)
        SharedFileControl.setMorningTimeFrom(min < 2 ? "0:-1" : hm(min - 2));
        // Two minutes on either side of now keep now inside the period even if a minute passes
        // during the test.
        SharedFileControl.setMorningTimeTo(hm(min + 2));
        start();
        assertEquals(FloatService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());

        SharedFileControl.setClassSwitch(false);
        // The switch is checked on a tick on the main looper, and one minute of idling runs it.
        // Only a stop follows, no new start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(FloatService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }

    /**
     * This is a field so that each feed() carries on the same rising timeline from 1000 ms.
     */
    private long time = 1000;

    /** 50 samples a second for the given seconds: 0 still, 1 walking (2 Hz vertical), 2 shaking. */
    private void feed(SensorManager sm, Sensor sensor, int kind, int seconds) {
        // A fixed seed makes the shaking samples the same on every run.
        Random random = new Random(7);
        // 50 samples a second, 20 ms apart.
        for (int i = 0; i < seconds * 50; i++, time += 20) {
            double s = time / 1000.0;
            float x = 0.3f, y = 0.5f, z = 9.8f;
            if (kind == 1) {
                // A 2 Hz sine with amplitude 3 around 9.8.
                z += (float) (3 * Math.sin(2 * Math.PI * 2 * s));
            } else if (kind == 2) {
                x += (float) random.nextGaussian() * 3;
                y += (float) random.nextGaussian() * 3;
                z += (float) random.nextGaussian() * 3;
            }
            // Sensor timestamps are in ns: ms * 1,000,000.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] { x, y, z })
                    .setTimestamp(time * 1000000L).build());
        }
    }

    @Test
    public void walkingForTheChosenTimeShowsTheWarning() {
        SharedFileControl.setSafetySwitch(true);
        SharedFileControl.setSensitiveValue(30);
        SensorManager sm = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(sensor);
        MonitorService service = start().get();
        // With the safety switch on, the service registers itself for the accelerometer.
        assertTrue(shadowOf(sm).hasListener(service));

        // 40 s of stillness and 40 s of shaking must not trigger the warning.
        feed(sm, sensor, 0, 40);
        feed(sm, sensor, 2, 40);
        // walking with a pause in it counts again from the pause
        feed(sm, sensor, 1, 20);
        // Two 20 s walks, each followed by a 4 s pause, never reach the chosen time.
        feed(sm, sensor, 0, 4);
        feed(sm, sensor, 1, 20);
        feed(sm, sensor, 0, 4);
        assertNull(shadowApp.getNextStartedService());

        // 40 s of walking without a break triggers the warning, and only one start follows.
        feed(sm, sensor, 1, 40);
        assertEquals(ShowToastService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());

        SharedFileControl.setSafetySwitch(false);
        // The tick notices the switch is off and unregisters the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(shadowOf(sm).hasListener(service));
    }

    @Test
    public void warningCanBeCancelledThroughTheBinder() {
        // Starting the service shows a toast, and the binder's CancelToast cancels it.
        ShowToastService service = Robolectric.buildService(ShowToastService.class).create()
                .startCommand(0, 0).get();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        ((ShowToastService.LocalBinder) service.onBind(new Intent())).getService().CancelToast();
        assertTrue(shadowOf(toast).isCancelled());
    }

    /** The phone's store of calls or messages, for the test. */
    public abstract static class HostStore extends ContentProvider {
        private SQLiteDatabase db;

        abstract String columns();

        abstract String table();

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE " + table() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(table(), null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    public static class CallLogStore extends HostStore {
        /**
         * The column names match what the service reads.
         */
        String columns() {
            return "number TEXT, date INTEGER, duration INTEGER, type INTEGER";
        }

        String table() {
            return "calls";
        }
    }

    public static class SmsStore extends HostStore {
        String columns() {
            return "address TEXT, body TEXT, date INTEGER, type INTEGER";
        }

        String table() {
            return "sms";
        }
    }

    private void addCall(String number, long date) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", date);
        v.put("duration", 42);
        v.put("type", android.provider.CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, v);
    }

    private void addSms(String address, String body, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", 1700000000000L);
        v.put("type", type);
        app.getContentResolver().insert(MonitorService.SMS_URI, v);
    }

    private Cursor log(Uri uri, String[] projection) {
        return app.getContentResolver().query(uri, projection, null, null, "_id");
    }

    @Test
    public void callsAndMessagesAreCopiedOnce() {
        // Registered under "call_log" and "sms", so these providers answer for
        // CallLog.Calls.CONTENT_URI and MonitorService.SMS_URI.
        Robolectric.setupContentProvider(CallLogStore.class, "call_log");
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        // Rows added before the start are copied when the service starts.
        addCall("13800000001", 1700000000000L);
        addSms("13800000001", "放学了", 1);
        addSms("10086", "好的", 2);
        // Type 3 is a draft in the platform's SMS store, and it is not copied: only two messages
        // reach the log.
        addSms("10086", "草稿", 3);
        ServiceController<MonitorService> controller = start();

        // a new call is copied when the call log changes
        addCall("10086", 1700000100000L);
        // Idling delivers the change to the service's observer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, log(LogContract.CallTbl.CONTENT_URI, null).getCount());
        // the tick and a second run copy nothing again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Restarting the service must not copy the stored rows a second time.
        controller.destroy();
        start();

        Cursor calls = log(LogContract.CallTbl.CONTENT_URI, new String[] { "phoneNumId", "date", "duration" });
        Cursor smses = log(LogContract.SmsTbl.CONTENT_URI, new String[] { "phoneNumId", "message", "type" });
        Cursor nums = log(LogContract.PhoneNumTbl.CONTENT_URI, new String[] { "_id", "phone_num" });
        assertEquals(2, calls.getCount());
        assertEquals(2, smses.getCount());
        // 13800000001 and 10086 are each stored once, even though each has both a call and a
        // message.
        assertEquals(2, nums.getCount());
        nums.moveToFirst();
        long first = nums.getLong(0);
        assertEquals("13800000001", nums.getString(1));
        calls.moveToFirst();
        smses.moveToFirst();
        // The first call and the first message both point at the first number's id.
        assertEquals(first, calls.getLong(0));
        assertEquals(42, calls.getLong(2));
        assertEquals(first, smses.getLong(0));
        assertEquals("放学了", smses.getString(1));
        smses.moveToNext();
        calls.moveToNext();
        // The second call and the second message share 10086's id.
        assertEquals(smses.getLong(0), calls.getLong(0));
        // A sent message keeps type 2.
        assertEquals(2, smses.getInt(2));
    }
}
