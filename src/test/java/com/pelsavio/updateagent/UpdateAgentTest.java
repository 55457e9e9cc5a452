package com.pelsavio.updateagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.updateagent.service.DownloadExecutableService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The update check against the list served on loopback through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAgentTest {
    private static final String PKG = "com.pelsavio.parentalcontrol";
    private static final String APK_URL = "http://dl.vendor.example/apk/parentalcontrol.apk";
    private final byte[] apk = new byte[1000];
    private Application app;
    private LoopbackProxy proxy;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is made the active, connected network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The listener is set through a static method, so it is cleared before and after each
        // test.
        UpdateAgent.setUpdateListener(null);
        // The bytes form a repeating run of distinct values, so a missing or misplaced block
        // changes the file that is compared.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        proxy = new LoopbackProxy().start();
        // the manifest's versionCode is 1: version 2 is newer
        proxy.pages.put(LoopbackProxy.LIST_URL, LoopbackProxy.list(
                LoopbackProxy.app("别的应用", "com.other.app", 9, "http://dl.vendor.example/other.apk"),
                LoopbackProxy.app("家长控制", PKG, 2, APK_URL)).getBytes("UTF-8"));
        proxy.pages.put(APK_URL, apk);
    }

    @After
    public void tearDown() {
        UpdateAgent.setUpdateListener(null);
        proxy.stop();
    }

    private AlertDialog check() throws Exception {
        // The request goes out on a background thread. Waiting for a new request, then for all
        // tasks, lets the answer's dialog appear.
        int before = proxy.requests.size();
        UpdateAgent.update(Robolectric.buildActivity(Activity.class).setup().get()); // as MainActivity calls it
        LoopbackProxy.await(() -> proxy.requests.size() > before);
        LoopbackProxy.settle();
        // This is null when no dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent download(Intent intent) throws Exception {
        DownloadExecutableService service =
                Robolectric.buildService(DownloadExecutableService.class, intent).create().get();
        // onHandleIntent is called directly on the test thread, so the download has finished when
        // the call returns.
        Method handle = DownloadExecutableService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when no activity was started, that is, when no installer was opened.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionAsksThenUpdateDownloadsAndOpensInstaller() throws Exception {
        AlertDialog dialog = check();
        assertEquals(app.getString(R.string.alert_title_update), shadowOf(dialog).getTitle().toString());
        // Each what_is_new item is followed by a newline.
        assertEquals("更快更稳定\n", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.toast_background_downloading), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadExecutableService.class.getName(), start.getComponent().getClassName());
        assertEquals(APK_URL, start.getStringExtra(DownloadExecutableService.EXECUTABLE_URL));

        Intent installer = download(start);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, PKG + ".apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // No .part file stays beside the finished download.
        assertFalse(new File(dir, PKG + ".apk.part").exists());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        List<Integer> percents = new ArrayList<Integer>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            assertEquals(DownloadExecutableService.DOWNLOADED_PERCENT_UPDATE, b.getAction());
            percents.add(b.getIntExtra(DownloadExecutableService.DOWNLOADED_PERCENT, -1));
        }
        // There must be more than one progress broadcast, and the last must be at 100.
        assertTrue(percents.size() > 1 && percents.get(percents.size() - 1) == 100);
    }

    @Test
    public void ignoredVersionAsksNoMore() throws Exception {
        AlertDialog dialog = check();
        // The negative button ignores this version, so the next check shows no dialog and starts
        // no service.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the reset, the first dialog would still count as the latest.
        ShadowAlertDialog.reset();
        assertNull(check());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void listenerGetsStatusInsteadOfDialog() throws Exception {
        final List<Integer> statuses = new ArrayList<Integer>();
        UpdateAgent.setUpdateListener(new UpdateAgent.UpdateListener() {
            @Override
            public void onUpdateReturned(int status, UpdateAgent.UpdateResponse info) {
                statuses.add(status);
                assertEquals("更快更稳定\n", info.getWhatIsNewString());
            }
        });
        // With a listener set, no dialog is shown.
        assertNull(check());
        // Version 1 equals the manifest's versionCode, so there is no update.
        proxy.pages.put(LoopbackProxy.LIST_URL, LoopbackProxy.list(
                LoopbackProxy.app("家长控制", PKG, 1, APK_URL)).getBytes("UTF-8"));
        assertNull(check());
        assertEquals(2, statuses.size());
        assertEquals(UpdateAgent.STATUS_NEED_UPDATE, (int) statuses.get(0));
        assertEquals(UpdateAgent.STATUS_NO_UPDATE, (int) statuses.get(1));
    }

    @Test
    public void serverErrorRaisesNothing() throws Exception {
        // Every request, the list included, gets a 500.
        proxy.status = 500;
        final List<Integer> statuses = new ArrayList<Integer>();
        assertNull(check());
        // The listener is added only for the second check, and the error gives it no status.
        UpdateAgent.setUpdateListener((status, info) -> statuses.add(status));
        assertNull(check());
        assertTrue(statuses.isEmpty());
    }

    private Intent downloadIntent() {
        return new Intent(app, DownloadExecutableService.class)
                .putExtra(DownloadExecutableService.EXECUTABLE_URL, APK_URL)
                .putExtra(DownloadExecutableService.EXECUTABLE_NAME, "家长控制")
                .putExtra(DownloadExecutableService.EXECUTABLE_PACKAGE_NAME, PKG);
    }

    @Test
    public void cutDownloadIsNotInstalledAndLeavesNothing() throws Exception {
        // 1500 bytes are declared and 1000 are sent.
        proxy.missingBytes = 500;
        assertNull(download(downloadIntent()));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(dir, PKG + ".apk").exists());
        assertFalse(new File(dir, PKG + ".apk.part").exists());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // A cut download posts no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void downloadWithoutLengthIsInstalled() throws Exception {
        // With no declared length the file is still installed, and every progress broadcast
        // carries a percent of 0 or more.
        proxy.chunked = true;
        Intent installer = download(downloadIntent());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(dir, PKG + ".apk")), installer.getData());
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, PKG + ".apk").toPath()));
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            assertTrue(b.getIntExtra(DownloadExecutableService.DOWNLOADED_PERCENT, -1) >= 0);
        }
    }
}
