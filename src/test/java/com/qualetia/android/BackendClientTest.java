/*
 * Checks each task of BackendClient against an AdServer, with a fresh server and a client set up
 * by BackendClientExample.newClient for every test, and the server stopped afterwards. Requests go
 * out through the client. The tests then read what the listeners received, waiting through the
 * example's await, or what the server recorded in adServer.hits, filtered by path through hits,
 * lastHit and awaitHit. One test answers from its own HttpServer to feed malformed JSON, and one
 * checks Connectivity.getConnectionType directly against shadowed network states.
 */
package com.qualetia.android;

import static com.qualetia.android.BackendClientExample.AD_UNIT_ID;
import static com.qualetia.android.BackendClientExample.ERROR_IMAGE;
import static com.qualetia.android.BackendClientExample.FORMAT_TYPE;
import static com.qualetia.android.BackendClientExample.PLACEHOLDER;
import static com.qualetia.android.BackendClientExample.VIEW_ID;
import static com.qualetia.android.BackendClientExample.await;
import static com.qualetia.android.BackendClientExample.awaitValue;
import static com.qualetia.android.BackendClientExample.errorInto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each task of BackendClient against the stand-in ad server, set up as the example sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {
    private AdServer adServer;
    private BackendClient client;

    @Before
    public void setUp() throws Exception {
        adServer = new AdServer(0);
        client = BackendClientExample.newClient(adServer);
    }

    @After
    public void tearDown() {
        adServer.stop();
    }

    @Test
    public void requestAdsReportsMissingApplicationIdThenDeactivatedSdk() throws Exception {
        // Built directly, the client has no application ID and is not active; the missing ID is
        // reported first, and only once an ID is set does the deactivated state show.
        final BackendClient newClient = new BackendClient(RuntimeEnvironment.getApplication());
        final AtomicReference<VolleyError> missingId = new AtomicReference<VolleyError>();
        newClient.requestAds(FORMAT_TYPE, null, VIEW_ID, AD_UNIT_ID, null, 0, null, errorInto(missingId));
        assertEquals("Missing application ID", awaitValue(missingId).getMessage());

        newClient.setApplicationId("app");
        final AtomicReference<VolleyError> inactive = new AtomicReference<VolleyError>();
        newClient.requestAds(FORMAT_TYPE, null, VIEW_ID, AD_UNIT_ID, null, 0, null, errorInto(inactive));
        assertEquals("Deactivated SDK", awaitValue(inactive).getMessage());
    }

    @Test
    public void requestAdsSendsTargetingAndReturnsTheServedAds() throws Exception {
        // For token "9" and minimum position 9 the server is expected to place ads at 9, 12 and 15
        // and hand back token "18".
        final AdResponse page = BackendClientExample.requestAds(client, BackendClientExample.targeting(), "9", 9);

        assertArrayEquals(new int[] {9, 12, 15}, page.getPositioning().getPositions());
        assertEquals("18", page.getPositioning().getContinuationToken());
        final AdDataImpl ad = page.getAds()[1];
        assertEquals("ad-12", ad.getId());
        assertEquals(adServer.url() + "/impression?ad_id=ad-12", ad.getImpressionTrackingUrl());
        assertEquals(NamoActionType.INSTALL, ad.getActionType());

        final AdServer.Hit hit = lastHit("/ad");
        assertEquals("example-app", hit.param("app_id"));
        assertEquals(FORMAT_TYPE, hit.param("format_type"));
        assertEquals(AD_UNIT_ID, hit.param("ad_unit_id"));
        assertEquals("9", hit.param("continuation_token"));
        // Screen.getScreenSize reads DisplayMetrics, which under Robolectric's default
        // configuration measures 320 by 470 pixels.
        assertEquals("320", hit.param("screen_width"));
        assertEquals("470", hit.param("screen_height"));
        // With ACCESS_NETWORK_STATE granted and Robolectric's default active network, the
        // connection type is expected as mobile.
        assertEquals("mobile", hit.param("connection_type"));
        assertEquals("FEMALE", hit.param("gender"));
        assertEquals("34", hit.param("age"));
        // The example's birthday uses month 4, counted from 0, so May is sent as 05.
        assertEquals("1992-05-17", hit.param("birthday"));
        // Compared as sets because the targeting keeps interests and keywords in HashSets, whose
        // order is not fixed; params holds every value sent under a name.
        assertEquals(new HashSet<String>(Arrays.asList("cycling", "cooking")), new HashSet<String>(hit.params.get("interest")));
        assertEquals(new HashSet<String>(Arrays.asList("bikes", "recipes")), new HashSet<String>(hit.params.get("keyword")));
    }

    @Test
    public void trackingSendsLayoutInfoOnceAndNothingWhenInactive() throws Exception {
        final AdDataImpl ad = BackendClientExample.requestAds(client, null, null, 0).getAds()[0];
        final TextView textView = new TextView(RuntimeEnvironment.getApplication());
        textView.setText(ad.getShortText());
        textView.layout(0, 0, 250, 30);

        // The em count of 3 is expected back unchanged in the JSON as em_count.
        client.logLayoutInfo("short_text", ad.getId(), 3, textView);
        client.logImpression(ad, VIEW_ID);
        client.logClick(ad, VIEW_ID);
        awaitHit("/impression");
        awaitHit("/click");

        final AdServer.Hit impression = lastHit("/impression");
        assertEquals(ad.getId(), impression.param("ad_id"));
        assertEquals("example-app", impression.param("app_id"));
        // layout_text_info arrives as a JSON string, parsed here to check its fields; width 250
        // matches the layout above.
        final JSONObject layout = new JSONObject(impression.param("layout_text_info"));
        assertEquals("short_text", layout.getString("field_type"));
        assertEquals(3, layout.getInt("em_count"));
        assertEquals(250, layout.getInt("width"));
        // The layout info goes out once, with the impression, and not again with the click.
        assertFalse(lastHit("/click").params.containsKey("layout_text_info"));

        // An inactive client queues nothing, so nothing goes out once it is active again.
        final int sent = adServer.hits.size();
        // The impression logged while inactive must not be held back and sent later.
        client.setActive(false);
        client.logImpression(ad, VIEW_ID);
        client.setActive(true);
        client.logClick(ad, VIEW_ID);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adServer.hits.size() > sent;
            }
        });
        // A real 300 ms pause gives any request logged while inactive time to arrive before the
        // count, so exactly one new hit means only the click went out.
        Thread.sleep(300);
        assertEquals(sent + 1, adServer.hits.size());
        assertEquals("/click", adServer.hits.get(sent).path);
    }

    @Test
    public void fetchSizedImageShowsPlaceholderThenBitmapAndCachesIt() throws Exception {
        final String url = BackendClientExample.requestAds(client, null, null, 0).getAds()[0].getImageUrl();
        final ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        client.fetchSizedImage(url, first, PLACEHOLDER, ERROR_IMAGE);
        // The placeholder is in the view as soon as fetchSizedImage returns, before any network
        // answer.
        assertEquals(PLACEHOLDER, shadowOf(first.getDrawable()).getCreatedFromResId());

        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.getDrawable() instanceof TransitionDrawable;
            }
        }));
        final Bitmap bitmap = ((BitmapDrawable) ((TransitionDrawable) first.getDrawable()).getDrawable(1)).getBitmap();
        // The server answers this URL with a 40 by 30 pixel image.
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());

        // A second view with the same URL gets the bitmap at once, from the memory cache.
        final ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        client.fetchSizedImage(url, second, PLACEHOLDER, ERROR_IMAGE);
        // The second view gets the very same Bitmap, set as a plain BitmapDrawable with no fade,
        // because it comes from memory.
        assertSame(bitmap, ((BitmapDrawable) second.getDrawable()).getBitmap());

        final ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
        // A path the server never serves makes the fetch fail, and the error image replaces the
        // placeholder.
        client.fetchSizedImage(adServer.url() + "/image/never-served.png", missing, PLACEHOLDER, ERROR_IMAGE);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(missing.getDrawable()).getCreatedFromResId() == ERROR_IMAGE;
            }
        }));
        // One request for the image despite two views confirms the second came from the cache.
        assertEquals(1, hits("/image/ad-0.png").size());
    }

    @Test
    public void testModeAndDebugSettings() throws Exception {
        final String androidId = Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device is known, and sent, only by the SHA-1 of its Android ID.
        final String deviceId = String.format("%040X",
                new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(androidId.getBytes())));
        // The ID built above uses %040X to pad the hex digest to 40 digits, the length of a
        // 20-byte SHA-1, so a digest starting with a zero byte keeps its leading zeros. The
        // boolean is false in both calls, so the change in test_mode comes from the device ID.
        client.setTestDevices(false, deviceId);
        // A numeric campaign ID is expected on the request as debug_campaign_id and back in the
        // ad's debug info as Campaign ID.
        client.setDebugPref("debug_campaign_id", "42");

        final AdDataImpl ad = BackendClientExample.requestAds(client, null, null, 0).getAds()[0];
        final AdServer.Hit hit = lastHit("/ad");
        assertEquals(deviceId, hit.param("android_id"));
        assertEquals("1", hit.param("test_mode"));
        assertEquals("1", hit.param("batman"));
        assertEquals("42", hit.param("debug_campaign_id"));
        assertEquals("42", ad.getDebugInfo().get("Campaign ID"));
        assertEquals("true", ad.getDebugInfo().get("Test Mode"));

        // With another device ID and a non-numeric campaign ID, test_mode is sent as 0 and batman
        // is left out.
        client.setTestDevices(false, "another-device");
        client.setDebugPref("debug_campaign_id", "not-a-number");
        BackendClientExample.requestAds(client, null, null, 0);
        assertEquals("0", lastHit("/ad").param("test_mode"));
        assertFalse(lastHit("/ad").params.containsKey("batman"));

        assertEquals(adServer.url() + "/ad", client.getDebugPref("ad_server_url"));
        assertTrue(client.isImageServerUrl(adServer.url() + "/image/ad-0.png"));
        // Clearing image_server_url with null falls back to a default, so URLs on the AdServer no
        // longer count as image server URLs.
        client.setDebugPref("image_server_url", null);
        assertFalse(client.isImageServerUrl(adServer.url() + "/image/ad-0.png"));
        assertEquals("http://i.ads.example", client.getDebugPref("image_server_url"));
        // The non-numeric campaign ID set above reads back as null.
        assertNull(client.getDebugPref("debug_campaign_id"));
    }

    @Test
    public void badAnswersAndNoServerReachTheErrorListener() throws Exception {
        final AtomicReference<String> body = new AtomicReference<String>();
        // A bare HttpServer on a free local port answers every path with status 200 and whatever
        // body currently holds, so each request can get a chosen malformed answer.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        client.setDebugPref("ad_server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ad");
        // One ad but two positions: the counts differ, and a ParseError is expected.
        body.set("{\"ads\": [{}], \"positioning\": {\"positions\": [1, 2]}}");
        assertTrue(requestAdsError() instanceof ParseError);
        // Two ads whose positions go down, 5 then 3, are also expected to give a ParseError.
        body.set("{\"ads\": [{}, {}], \"positioning\": {\"positions\": [5, 3]}}");
        assertTrue(requestAdsError() instanceof ParseError);

        server.stop(0);
        // With the server stopped, the request cannot connect and a NoConnectionError is expected.
        assertTrue(requestAdsError() instanceof NoConnectionError);
    }

    @Test
    public void connectionTypeFollowsTheActiveNetworkAndThePermission() {
        assertConnection(Connectivity.NetworkStatus.CONNECTED_WIFI, ConnectivityManager.TYPE_WIFI, true);
        // TYPE_MOBILE_HIPRI is expected to count as mobile, and ethernet as other.
        assertConnection(Connectivity.NetworkStatus.CONNECTED_MOBILE, ConnectivityManager.TYPE_MOBILE_HIPRI, true);
        assertConnection(Connectivity.NetworkStatus.CONNECTED_OTHER, ConnectivityManager.TYPE_ETHERNET, true);
        assertConnection(Connectivity.NetworkStatus.DISCONNECTED, ConnectivityManager.TYPE_WIFI, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // With the permission denied, the status is UNKNOWN even though a connected Wi-Fi network
        // is active.
        assertConnection(Connectivity.NetworkStatus.UNKNOWN, ConnectivityManager.TYPE_WIFI, true);
    }

    private static void assertConnection(Connectivity.NetworkStatus expected, int type, boolean connected) {
        final Application application = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
        assertEquals(expected, Connectivity.getConnectionType(application));
    }

    private VolleyError requestAdsError() throws Exception {
        try {
            BackendClientExample.requestAds(client, null, null, 0);
        } catch (VolleyError error) {
            return error;
        }
        return null;
    }

    /**
     * Gives up silently after ten seconds; a later lastHit on the same path then fails.
     */
    private void awaitHit(final String path) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hits(path).isEmpty();
            }
        });
    }

    /**
     * Throws if no hit has that path, because the index would be -1.
     */
    private AdServer.Hit lastHit(String path) {
        final List<AdServer.Hit> hits = hits(path);
        return hits.get(hits.size() - 1);
    }

    /**
     * Matches the path exactly; query parameters are kept apart in each hit's params, so
     * /impression matches whatever ad_id was sent.
     */
    private List<AdServer.Hit> hits(String path) {
        final List<AdServer.Hit> hits = new ArrayList<AdServer.Hit>();
        for (final AdServer.Hit hit : adServer.hits) {
            if (hit.path.equals(path)) {
                hits.add(hit);
            }
        }
        return hits;
    }
}
