package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.services.DownloadService;
import com.pelsavio.updateagent.LoopbackProxy;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The recommend list served on loopback through the HTTP proxy setting, and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {
    private static final String PARK = "http://dl.vendor.example/apk/park.apk";
    private static final String CARDS = "http://dl.vendor.example/apk/cards.apk";
    private LoopbackProxy proxy;

    @Before
    public void setUp() throws Exception {
        proxy = new LoopbackProxy().start();
        // The list holds three apps, the first of them this app itself, and all three are shown.
        proxy.pages.put(LoopbackProxy.LIST_URL, LoopbackProxy.list(
                LoopbackProxy.app("家长控制", "com.pelsavio.parentalcontrol", 2, "http://dl.vendor.example/pc.apk"),
                LoopbackProxy.app("儿童乐园", "com.kids.park", 3, PARK),
                LoopbackProxy.app("识字卡片", "com.kids.cards", 1, CARDS)).getBytes("UTF-8"));
        // Sizes that can be checked: the saved park file must come to 3000 bytes.
        proxy.pages.put(PARK, new byte[3000]);
        proxy.pages.put(CARDS, new byte[500]);
        // the phone's download folder
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    @After
    public void tearDown() {
        proxy.stop();
    }

    @Test
    public void listsAppsAndTapQueuesDownloadOnceThenInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecommendActivity activity = Robolectric.setupActivity(RecommendActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.recommend_list);
        // The list loads in the background, so this polls until the adapter is set.
        LoopbackProxy.await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("儿童乐园", list.getAdapter().getItem(1).toString());
        assertEquals("识字卡片", list.getAdapter().getItem(2).toString());

        // park, park again, cards
        shadowOf(list).performItemClick(1);
        Intent park = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), park.getComponent().getClassName());
        assertEquals(PARK, park.getStringExtra("URL"));
        assertEquals("com.kids.park", park.getStringExtra("Apkname"));
        assertEquals("儿童乐园", park.getStringExtra("Activityname"));
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        // The activity recorded a start intent for each of the three taps. They are fed to one
        // service in order, with start ids 1, 2 and 3.
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, park).create().startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads run one after another, so the park installer comes first.
        Intent installer = awaitInstaller(app);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(new File(dir, "com.kids.park.apk")), installer.getData());
        assertEquals(3000, new File(dir, "com.kids.park.apk").length());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The progress notification uses id 100, and tapping it returns to RecommendActivity.
        Notification notification = shadowOf(nm).getNotification(100);
        assertEquals("正在下载儿童乐园", notification.tickerText.toString());
        assertEquals(RecommendActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // the second park tap was not queued: cards comes next
        installer = awaitInstaller(app);
        assertEquals(Uri.fromFile(new File(dir, "com.kids.cards.apk")), installer.getData());
        // The repeated park tap reached the service but never caused a second request.
        assertEquals(1, Collections.frequency(proxy.requests, PARK));
        service.destroy();
    }

    @Test
    public void failedDownloadOpensNoInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No page is registered for this URL, so its download fails.
        String gone = "http://dl.vendor.example/apk/gone.apk";
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent().putExtra("URL", gone).putExtra("Apkname", "com.kids.gone")
                        .putExtra("Activityname", "不见了")).create().startCommand(0, 1);
        service.withIntent(new Intent().putExtra("URL", PARK).putExtra("Apkname", "com.kids.park")
                .putExtra("Activityname", "儿童乐园")).startCommand(0, 2);
        // the server has no such file: the next download's installer is the first one opened
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The failed download opens no installer and does not stop the queue.
        assertEquals(Uri.fromFile(new File(dir, "com.kids.park.apk")), awaitInstaller(app).getData());
        assertTrue(proxy.requests.contains(gone));
        service.destroy();
    }

    private static Intent awaitInstaller(Application app) throws Exception {
        final Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda, since a captured local must
        // be effectively final.
        LoopbackProxy.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
