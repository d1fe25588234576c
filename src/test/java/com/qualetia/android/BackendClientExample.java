/*
 * Drives a BackendClient through one app session against an AdServer started by the test, and
 * prints what comes back. It sets up a client as a device and app would, requests the first page
 * of ads and then the next page with the returned continuation token. It then logs layout info, an
 * impression and a click for the first ad, loads that ad's image, and finally deactivates the
 * client to show the error it reports. Answers arrive through listeners, so each step waits in
 * await, which runs the main looper until a condition holds. BackendClientTest reuses the static
 * helpers and constants.
 */
package com.qualetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs every task of BackendClient as an app would, against the stand-in ad server (stubs/AdServer).
 * Started by `mvn -q test -Dtest=BackendClientExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendClientExample {
    static final String FORMAT_TYPE = "news_feed";
    static final String AD_UNIT_ID = "unit-7";
    static final long VIEW_ID = 1;
    /**
     * Shown by fetchSizedImage until the image arrives; the test checks it is in the view right
     * after the call.
     */
    static final int PLACEHOLDER = android.R.drawable.ic_menu_gallery;
    static final int ERROR_IMAGE = android.R.drawable.ic_dialog_alert;

    @Test
    public void runEveryTask() throws Exception {
        final AdServer adServer = new AdServer(0);
        final BackendClient client = newClient(adServer);

        final NamoTargeting targeting = targeting();
        System.out.println("== First page of ads");
        // A null token and a minimum position of 0 ask for the first page.
        final AdResponse firstPage = requestAds(client, targeting, null, 0);
        printAds(firstPage);

        System.out.println("== Next page of ads");
        // The next page starts one past the last position served, so a first page ending at
        // position 15 asks from 16.
        final int[] positions = firstPage.getPositioning().getPositions();
        printAds(requestAds(client, targeting, firstPage.getPositioning().getContinuationToken(),
                positions[positions.length - 1] + 1));

        System.out.println("== Tracking the first ad");
        final AdDataImpl ad = firstPage.getAds()[0];
        final TextView textView = new TextView(RuntimeEnvironment.getApplication());
        textView.setText(ad.getShortText());
        textView.layout(0, 0, 300, 40);
        // Logged before the impression because the tests expect the layout info to go out with the
        // next impression.
        client.logLayoutInfo("short_text", ad.getId(), 0, textView);
        // Counted first so the wait below looks only for the two new requests, the impression and
        // the click.
        final int hitsBefore = adServer.hits.size();
        client.logImpression(ad, VIEW_ID);
        client.logClick(ad, VIEW_ID);
        // The result of await is not checked, so after ten seconds the run goes on even if the
        // hits never arrived.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adServer.hits.size() == hitsBefore + 2;
            }
        });

        System.out.println("== The first ad's image");
        final ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
        client.fetchSizedImage(ad.getImageUrl(), imageView, PLACEHOLDER, ERROR_IMAGE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // CrossFadeDrawable.setBitmap puts a TransitionDrawable in the view, so its
                // presence means the bitmap arrived; until then the placeholder is shown.
                return imageView.getDrawable() instanceof TransitionDrawable;
            }
        });
        final Bitmap bitmap = ((BitmapDrawable) ((TransitionDrawable) imageView.getDrawable()).getDrawable(1)).getBitmap();
        System.out.println("Image " + ad.getImageUrl() + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());

        System.out.println("== Deactivated");
        client.setActive(false);
        final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
        // No success listener is given because an inactive client is expected to answer only
        // through the error listener.
        client.requestAds(FORMAT_TYPE, targeting, VIEW_ID, AD_UNIT_ID, null, 0, null, errorInto(error));
        System.out.println("requestAds reported: " + awaitValue(error).getMessage());
        adServer.stop();
    }

    /**
     * Does what a device and the app do before the SDK runs: the device has an ANDROID_ID, the installed
     * app holds ACCESS_NETWORK_STATE, and the app sets up an active client that talks to the stand-in.
     */
    static BackendClient newClient(AdServer adServer) {
        final Application application = RuntimeEnvironment.getApplication();
        // A fixed Android ID, so testModeAndDebugSettings can hash the same value to build the
        // test device ID.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c1d7e3a4b60");
        // Without this permission the connection type reads as UNKNOWN, as
        // connectionTypeFollowsTheActiveNetworkAndThePermission checks.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        final BackendClient client = new BackendClient(application);
        client.setApplicationId("example-app");
        client.setActive(true);
        // These debug settings send ad and image requests to the AdServer instead of the default
        // addresses.
        client.setDebugPref("ad_server_url", adServer.url() + "/ad");
        client.setDebugPref("image_server_url", adServer.url() + "/image");
        return client;
    }

    /**
     * What an app may know of its user.
     */
    static NamoTargeting targeting() {
        final NamoTargeting targeting = new NamoTargeting();
        targeting.setGender(NamoTargeting.Gender.FEMALE);
        targeting.setAge(34);
        // GregorianCalendar counts months from 0, so 4 is May and the request carries 1992-05-17.
        targeting.setBirthDay(new GregorianCalendar(1992, 4, 17).getTime());
        targeting.setInterests(new HashSet<String>(Arrays.asList("cycling", "cooking")));
        targeting.setKeywords(new HashSet<String>(Arrays.asList("bikes", "recipes")));
        return targeting;
    }

    /**
     * Requests a page of ads and waits for the answer.
     */
    static AdResponse requestAds(BackendClient client, NamoTargeting targeting, String continuationToken,
                                 int minAdPosition) throws Exception {
        final AtomicReference<AdResponse> response = new AtomicReference<AdResponse>();
        final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
        client.requestAds(FORMAT_TYPE, targeting, VIEW_ID, AD_UNIT_ID, continuationToken, minAdPosition,
                new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse adResponse) {
                        response.set(adResponse);
                    }
                }, errorInto(error));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return response.get() != null || error.get() != null;
            }
        });
        // A VolleyError is an Exception, so it is rethrown for callers such as requestAdsError to
        // catch.
        if (error.get() != null) {
            throw error.get();
        }
        // Null if neither listener was called within await's ten seconds.
        return response.get();
    }

    static Response.ErrorListener errorInto(final AtomicReference<VolleyError> error) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                error.set(volleyError);
            }
        };
    }

    /**
     * Runs the main looper, as the device would, until the condition holds or ten seconds have passed;
     * returns whether it holds.
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // idleFor advances the main looper's clock by 50 ms and runs what falls due,
            // delivering listener calls; the short real sleep lets background network threads
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Checked once more so a condition met in the last pass still returns true.
        return condition.call();
    }

    /**
     * Returns null when nothing was set within ten seconds.
     */
    static <T> T awaitValue(final AtomicReference<T> value) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.get() != null;
            }
        });
        return value.get();
    }

    private static void printAds(AdResponse adResponse) {
        final AdDataImpl[] ads = adResponse.getAds();
        for (int i = 0; i < ads.length; i++) {
            // Pairs ads[i] with positions[i], so positions must have at least as many entries as
            // ads.
            System.out.println("position " + adResponse.getPositioning().getPositions()[i] + ": " + ads[i].getId()
                    + " [" + ads[i].getActionType() + "] " + ads[i].getShortText() + " | " + ads[i].getMediumText()
                    + " | " + ads[i].getLongText());
        }
        System.out.println("continuation token: " + adResponse.getPositioning().getContinuationToken());
    }
}
