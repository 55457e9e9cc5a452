/*
 * Downloads an APK whose address comes in the starting intent into the public Downloads folder,
 * then opens the system package installer on it. Each intent runs on the IntentService worker
 * thread. Bytes go to a ".part" file, and each rise in whole percent is broadcast with the app id
 * and also posted to a handler made in onCreate, which updates one ongoing notification. A
 * complete download is renamed to its final name before install. A failure posts 100 to clear the
 * notification and deletes the part file.
 */
package com.pelsavio.updateagent.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.updateagent.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadExecutableService extends IntentService {
    private static final String TAG = DownloadExecutableService.class.getSimpleName();
    /**
     * Built once per download and then reused for each percent update; it is reset to null at 100,
     * so the next download builds a fresh one with its own ticker.
     */
    private Notification mUpdateNotification;
    private String mAppUrl;
    private String mAppName;
    private String mAppPackageName;
    private int mAppId;
    /**
     * Extra keys read by onHandleIntent; the app id is also echoed in every progress broadcast.
     */
    public static final String EXECUTABLE_URL = "apk.url";
    public static final String EXECUTABLE_NAME = "apk.name";
    public static final String EXECUTABLE_PACKAGE_NAME = "apk.package.name";
    public static final String EXECUTABLE_APP_ID = "apk.id";
    public static final String EXECUTABLE_SUFFIX = ".apk";

    private static final String DOWNLOADING_FILE_SUFFIX = ".part";
    public static final String DOWNLOADED_PERCENT = "com.pelsavio.updateagent.service.DOWNLOADED_PERCENT";
    public static final String DOWNLOADED_PERCENT_UPDATE = "com.pelsavio.updateagent.service.UPDATE_PROGRESS_BAR";

    private Handler mNotificationHanler = null;

    public DownloadExecutableService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so the handler made here handles its messages there
        // rather than on the worker thread that sends them.
        mNotificationHanler = new NotifyHandler(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mAppUrl = intent.getStringExtra(EXECUTABLE_URL);
        mAppName = intent.getStringExtra(EXECUTABLE_NAME);
        mAppPackageName = intent.getStringExtra(EXECUTABLE_PACKAGE_NAME);
        // A missing id defaults to 0.
        mAppId = intent.getIntExtra(EXECUTABLE_APP_ID, 0);

        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // The result of mkdirs is not checked; if the folder is absent, the FileOutputStream below
        // fails into the catch.
        path.mkdirs();

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        // Named after the package, so "com.example" gives "com.example.apk.part", and a later
        // download of the same package reuses that file.
        File outputTmpFile = new File(path, mAppPackageName + EXECUTABLE_SUFFIX + DOWNLOADING_FILE_SUFFIX);
        try {
            URL url = new URL(mAppUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // Any other status skips everything without a file, notification or installer.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                fos = new FileOutputStream(outputTmpFile);
                // This is -1 when the server sends no length.
                int executableSize = conn.getContentLength();

                // Starting below zero lets the first chunk of a known-length download, even at 0%,
                // be reported.
                int downloadPercent = -1;
                byte[] buf = new byte[256];

                /*broadcast and notify the downloaded percentage whenever it grows*/
                int totalReadSize = 0;
                do {
                    int readSize = is.read(buf);
                    if (readSize > 0) {
                        fos.write(buf, 0, readSize);
                        totalReadSize += readSize;
                        // without a length (-1) there is no percentage to tell
                        int tmpPercent = executableSize > 0 ? (int) (((long) totalReadSize * 100) / executableSize) : -1;
                        // With an unknown length tmpPercent stays -1, which never exceeds -1, so
                        // no broadcast or notification is ever sent.
                        if (tmpPercent > downloadPercent) {
                            downloadPercent = tmpPercent;
                            announceDownloadedPercentageChanges(downloadPercent);
                            // The percent travels in arg1 from the worker thread to NotifyHandler;
                            // a value of 100 cancels the notification there.
                            Message msg = Message.obtain(mNotificationHanler);
                            msg.arg1 = downloadPercent;
                            msg.sendToTarget();
                        }

                        continue;
                    }

                    // only install when the whole file has arrived; without a length, the end of the stream ends it
                    if (totalReadSize == executableSize || executableSize < 0) {
                        File outputExecutableFile = new File(path, mAppPackageName + EXECUTABLE_SUFFIX);
                        // Removes any earlier final file so the rename does not meet an existing
                        // target.
                        outputExecutableFile.delete();

                        // If the rename fails, the part file stays and no installer starts,
                        // without any exception.
                        if (outputTmpFile.renameTo(outputExecutableFile)) {
                            startPackageInstallerActivity(outputExecutableFile);
                        }
                    } else {
                        // Caught just below, which clears the notification and deletes the part
                        // file.
                        throw new IOException("download cut at " + totalReadSize + " of " + executableSize);
                    }

                    break;
                } while (true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a failed download leaves neither its progress notification nor its part file
            Message.obtain(mNotificationHanler, 0, 100, 0).sendToTarget();
            outputTmpFile.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }

            close(fos, is);
        }

    }

    /**
     * Output is closed first and any error from it is ignored; the finally block still closes the
     * input.
     */
    private void close(Closeable fos, Closeable is) {
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception ignore) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateNotify(int percent) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The string resource id doubles as the notification id, so every download shares one
        // notification slot.
        int id = R.string.notify_ticker_downloading;
        if (percent >= 100) {
            mNotificationManager.cancel(id);
            mUpdateNotification = null;
        } else {
            if (mUpdateNotification == null) {
                int icon = R.drawable.ua__ic_stat_notify_downloading;
                CharSequence tickerText = getString(id) + mAppName;
                long when = System.currentTimeMillis();

                mUpdateNotification = new Notification(icon, tickerText, when);
                // FLAG_NO_CLEAR keeps the user from clearing the notification while the download
                // runs.
                mUpdateNotification.flags |= Notification.FLAG_NO_CLEAR;
            }

            // At 42 percent the title reads as the ticker text plus app name followed by "(42%)".
            CharSequence contentTitle = String.format("%s(%d%%)", getString(R.string.notify_ticker_downloading) + mAppName, percent);
            CharSequence contentText = null;
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            mUpdateNotification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
            mNotificationManager.notify(id, mUpdateNotification);
        }
    }

    private void startPackageInstallerActivity(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type lets the package installer take the file.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

        startActivity(intent);
    }

    private static class NotifyHandler extends Handler {
        /**
         * Held weakly so pending messages do not keep the service reachable.
         */
        private final WeakReference<DownloadExecutableService> mService;

        public NotifyHandler(DownloadExecutableService service) {
            mService = new WeakReference<DownloadExecutableService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadExecutableService service = mService.get();
            service.updateNotify(msg.arg1);
        }
    }

    private void announceDownloadedPercentageChanges(int downloadPercent) {
        // Carries the percent and the app id, so a receiver can tell which download the update
        // belongs to.
        Intent intentAnnounce = new Intent(DOWNLOADED_PERCENT_UPDATE);
        intentAnnounce.putExtra(DOWNLOADED_PERCENT, downloadPercent);
        intentAnnounce.putExtra(EXECUTABLE_APP_ID, mAppId);
        sendBroadcast(intentAnnounce);
    }
}
