package com.pelsavio.lib.urlrating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsavio.parentalcontrol.utils.GlobalConstants;
import com.pelsavio.stubs.wtp.RatingServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** URL rating through the stub "wtp" library and the stand-in rating server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UrlRatingTest {
    private RatingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new RatingServer(Collections.singletonMap("games.example.org", new int[] {14, 40, 2}));
        System.setProperty("wtp.server", server.getAddress());
        setWifiProxy(null, null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("wtp.server");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        setWifiProxy(null, null, null);
    }

    @Test
    public void ratedHostFillsEntry() {
        // empty proxy fields are unset, as ProxyInformation treats them: the request goes direct
        setWifiProxy("", "", null);
        WtpUrlEntry entry = new WtpUrlEntry();
        assertTrue(UrlRating.checkUrlFromRatingServer("http://Games.example.org:8080/play?id=1", entry));
        assertEquals(14, entry.nResType);
        assertEquals(40, entry.nResScore);
        assertEquals(2, entry.nResRisk);
        assertTrue(entry.bRatingException);
        assertEquals(Arrays.asList("/rating?host=games.example.org&path=%2Fplay%3Fid%3D1&port=8080"),
                server.getRequests());
    }

    @Test
    public void unknownHostGetsUnknownCategory() {
        WtpUrlEntry entry = new WtpUrlEntry(-1, -1, -1, false, -1);
        assertTrue(UrlRating.checkUrlFromRatingServer("news.example.net", entry));
        int[] unknown = GlobalConstants.WTP_GROUP_UNKNOWN_MAP.clone();
        Arrays.sort(unknown);
        assertTrue(Arrays.binarySearch(unknown, entry.nResType) >= 0);
        assertTrue(server.getRequests().get(0).endsWith("&port=80"));
    }

    @Test
    public void failuresReturnFalseAndClearFlag() throws Exception {
        WtpUrlEntry entry = new WtpUrlEntry(-1, -1, -1, false, -1);
        // a URL the library can't split
        entry.bRatingException = true;
        assertFalse(UrlRating.checkUrlFromRatingServer("ftp://games.example.org/", entry));
        assertFalse(entry.bRatingException);
        // an answer other than 200 is not parsed
        System.setProperty("wtp.server", server.getAddress() + "/missing");
        entry.bRatingException = true;
        assertFalse(UrlRating.checkUrlFromRatingServer("games.example.org", entry));
        assertFalse(entry.bRatingException);
        // the server is down
        System.setProperty("wtp.server", "http://127.0.0.1:" + closedPort());
        entry.bRatingException = true;
        assertFalse(UrlRating.checkUrlFromRatingServer("http://games.example.org/", entry));
        assertFalse(entry.bRatingException);
        assertEquals(-1, entry.nResType);
    }

    @Test
    public void requestGoesThroughWifiProxy() throws Exception {
        int closed = closedPort();
        // the rating server's address is closed: only the proxy (the stand-in) can answer
        System.setProperty("wtp.server", "http://127.0.0.1:" + closed);
        setWifiProxy("127.0.0.1", String.valueOf(server.getPort()), null);
        WtpUrlEntry entry = new WtpUrlEntry();
        assertTrue(UrlRating.checkUrlFromRatingServer("games.example.org/", entry));
        assertEquals(14, entry.nResType);
        assertEquals(Arrays.asList("http://127.0.0.1:" + closed + "/rating?host=games.example.org&path=%2F&port=80"),
                server.getRequests());
    }

    @Test
    public void proxyRulesByNetworkAndFields() {
        System.setProperty("http.proxyHost", "127.0.0.2");
        System.setProperty("http.proxyPort", "8081");
        setWifiProxy("127.0.0.1", "3128", "kid");

        // Wi-Fi: the configured proxy counts
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("127.0.0.1", ProxyInformation.getAuProxyHost(context));
        assertEquals(3128, ProxyInformation.getAuProxyPort(context));
        assertEquals("kid", ProxyInformation.getAuProxyUsername(context));
        assertNull(ProxyInformation.getAuProxyPassword(context));

        // an empty field: the system's Wi-Fi proxy instead
        setWifiProxy("127.0.0.1", "", "kid");
        assertEquals("127.0.0.2", ProxyInformation.getAuProxyHost(context));
        assertEquals(8081, ProxyInformation.getAuProxyPort(context));
        assertNull(ProxyInformation.getAuProxyUsername(context));
        System.setProperty("http.proxyPort", "x");
        assertEquals(-1, ProxyInformation.getAuProxyPort(context));

        // mobile: the configured proxy doesn't count, the mobile network's (none here) does
        setWifiProxy("127.0.0.1", "3128", "kid");
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(ProxyInformation.isMobileNetworkConnected(context));
        assertNull(ProxyInformation.getAuProxyHost(context));
        assertEquals(-1, ProxyInformation.getAuProxyPort(context));
        assertNull(ProxyInformation.getAuProxyUsername(context));

        // no connected network: none
        network(-1);
        setWifiProxy(null, null, null);
        assertNull(ProxyInformation.getAuProxyHost(context));
        assertEquals(-1, ProxyInformation.getAuProxyPort(context));
    }

    private static int closedPort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    private static void setWifiProxy(String host, String port, String user) {
        ProxyInformation.setWifiProxyHost(host);
        ProxyInformation.setWifiProxyPort(port);
        ProxyInformation.setWifiProxyUsername(user);
        ProxyInformation.setWifiProxyPassword(null);
    }

    /** Makes the given type (or none, -1) the one connected network. */
    private void network(int connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean on = type == connected;
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on);
            shadowOf(cm).setNetworkInfo(type, info);
            if (on) {
                active = info;
            }
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }
}
