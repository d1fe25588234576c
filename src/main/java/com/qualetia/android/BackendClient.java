/*
 * Builds and sends ad requests and interaction logs through one Volley request queue, and loads ad
 * images into ImageViews. Every outgoing request passes through appendCommonParams, which stamps
 * device, app and timing data and advances both a global and a per-view sequence counter, so the
 * order of calls fixes the numbers sent. setApplicationId and setActive(true) must come first:
 * until then logInteraction drops calls without a message and requestAds reports an error. Ad
 * responses are parsed into AdResponse objects whose positions must rise strictly, and layout info
 * stored by logLayoutInfo rides along only with the next logged interaction.
 */
package com.qualetia.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the backend from the Namo SDK.
 */
class BackendClient {
    /**
     * Formats local time for the LOCAL_TIME param with 24-hour HH; the quoted Z is emitted as a
     * literal letter, not as a zone offset, and this one instance is shared by every request built
     * here.
     */
    private final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
    /**
     * Formats a targeting birthday as year-month-day only, with no time part.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy'-'MM'-'dd");

    private final Context appContext;
    private final RequestQueue requestQueue;
    private final ImageLoader volleyImageLoader;

    /**
     * Maps each ImageView to the image load it is currently waiting on, so rebinding the view to a
     * new URL can cancel the old load; weak keys let a discarded view drop out without explicit
     * removal.
     */
    private final WeakHashMap<ImageView, ImageLoader.ImageContainer> imageRequestContainers;

    /**
     * Uppercase SHA-1 hex of the platform ANDROID_ID, sent as the device identifier and matched
     * against testDeviceIds.
     */
    private final String deviceId;
    private final boolean isEmulator;
    private final String marketAppId;
    private final String marketAppVersion;
    private final String sdkVersion;
    /**
     * Set once to an empty string and sent as USER_INFO on every request.
     */
    private final String userInfo;
    private final String carrier;
    /**
     * Creation time of this client; TIME_SINCE_APP_OPENED is measured from here.
     */
    private final long startTimeMillis;

    /**
     * Default ad endpoint; only setDebugPref can replace it, and only in debug builds.
     */
    private String adServerUrl = "http://r.ads.example/ad";
    /**
     * Used here only as the prefix tested by isImageServerUrl and as a debug preference.
     */
    private String imageServerUrl = "http://i.ads.example";

    /**
     * Stays null until setApplicationId; while null, interactions are dropped and ad requests
     * fail.
     */
    private String applicationId;
    /**
     * Pending layout info from logLayoutInfo; the next logged interaction sends it and resets it
     * to null, so a newer call overwrites one not yet sent.
     */
    private JSONObject layoutTextInfo;
    /**
     * Starts false, so nothing is sent until setActive(true).
     */
    private boolean isActive;

    /**
     * Paramters that are only set in debug mode.
     */
    private HashSet<String> testDeviceIds;
    /**
     * Consulted instead of testDeviceIds when isEmulator is true.
     */
    private boolean isEmulatorInTestMode;
    /**
     * Zero means no debug campaign; any other value adds debug params to ad requests and debug
     * info to parsed ads.
     */
    private long debugCampaignId;

    /**
     * Information regarding the current view, used to serve relevant ads.
     */
    private class ViewInfo {
        final long id;
        final long startTimeMillis;
        /**
         * Counts requests for this view; starts at zero for each new ViewInfo and is sent as
         * VIEW_SEQUENCE.
         */
        int sequenceNum;

        ViewInfo(long viewId, long startTimeMillis) {
            this.id = viewId;
            this.startTimeMillis = startTimeMillis;
            this.sequenceNum = 0;
        }
    }
    /**
     * Replaced whenever a request carries a different view id, so switching views A, B, then A
     * again creates a fresh ViewInfo for A, resetting its sequence and start time.
     */
    private ViewInfo currentViewInfo;

    /**
     * Global request counter across all views, never reset; post-increment means the first request
     * sends 0.
     */
    private int sequenceNum;

    BackendClient(Context context) {
        this.appContext = context;
        this.startTimeMillis = System.currentTimeMillis();

        // Only the hash is kept; the debug log below prints it so a developer can register this
        // device as a test device.
        this.deviceId = sha1(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // An emulator is recognised by matching Build.PRODUCT against three product names;
        // anything else counts as real hardware.
        this.isEmulator = "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT);
        // Created in every build, so the set is never null.
        this.testDeviceIds = new HashSet<String>();
        if (BuildConfig.DEBUG) {
            if (isEmulator) {
                LogHelper.i("The Namo SDK was initialized. It appears you are running in an emulator.");
            } else {
                LogHelper.i("The Namo SDK was initialized. Use Namo.setTestDevices(true, \"%s\"); to enable Test Mode.", deviceId);
            }
        }

        this.marketAppId = context.getPackageName();
        // Falls back to an empty string when the package lookup fails.
        this.marketAppVersion = getMarketAppVersion(context, marketAppId);
        this.sdkVersion = context.getResources().getString(R.string.namo_version);
        this.sequenceNum = 0;
        this.userInfo = "";
        this.carrier = getCarrier(context);

        // The queue returned by Volley.newRequestQueue is already started; setActive stops or
        // restarts it later.
        this.requestQueue = Volley.newRequestQueue(context);
        final ImageLoader.ImageCache imageCache = new BitmapMemCache();
        // Images share the request queue and use an in-memory bitmap cache, so a repeated URL can
        // be answered from memory.
        volleyImageLoader = new ImageLoader(requestQueue, imageCache);

        /** Keep track of current image request per image view, used to cancel requests no longer necessary */
        imageRequestContainers = new WeakHashMap<ImageView, ImageLoader.ImageContainer>();
    }

    /**
     * Reads versionName with no extra flags; a missing package logs a warning and yields an empty
     * string.
     */
    private String getMarketAppVersion(Context context, String marketAppId) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(marketAppId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.w("Unable to read package version");
        }

        return packageInfo != null ? packageInfo.versionName : "";
    }

    void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Read once at construction and sent as CARRIER on each ad request.
     */
    private String getCarrier(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Stopping the queue halts dispatch of queued requests; with isActive false no new
     * interactions or ad requests are queued either.
     */
    void setActive(boolean active) {
        isActive = active;
        if (isActive) {
            requestQueue.start();
        } else {
            requestQueue.stop();
        }
    }

    boolean getActive() {
        return isActive;
    }

    /**
     * Sends the ad's impression tracking URL as an interaction for the given view.
     */
    void logImpression(AdDataImpl adData, long viewId) {
        logInteraction(adData.getImpressionTrackingUrl(), viewId);
    }

    /**
     * Sends the ad's click tracking URL as an interaction for the given view.
     */
    void logClick(AdDataImpl adData, long viewId) {
        logInteraction(adData.getClickTrackingUrl(), viewId);
    }

    /**
     * Stores layout information that will be sent to the server with the next logged interaction.
     */
    void logLayoutInfo(String fieldType, String adId, int emCount, TextView textView) {
        // A fresh object each call; if a put fails partway, the partly filled object is still
        // stored below.
        final JSONObject layoutTextInfo = new JSONObject();
        try {
            layoutTextInfo.put("field_type", fieldType);
            layoutTextInfo.put("ad_id", adId);
            layoutTextInfo.put("em_count", emCount);

            FormatSerializer.appendTextViewProps(layoutTextInfo, textView);
        } catch (JSONException ex) {
            LogHelper.w("Unable to send text view formatting information to the server.");
        }

        this.layoutTextInfo = layoutTextInfo;
    }

    /**
     * Posts common params plus any pending layout info to the tracking URL; success only logs, and
     * failures go to defaultErrorListener.
     */
    private void logInteraction(String url, long viewId) {
        // Returns before any counter is touched, so dropped calls do not advance the sequence
        // numbers.
        if (applicationId == null || !isActive) {
            return;
        }

        final RequestParams params = new RequestParams();
        appendCommonParams(params, viewId);
        // Runs after appendCommonParams and consumes layoutTextInfo, so the same layout info is
        // sent at most once.
        appendLayoutInfoParams(params);

        final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogHelper.d("Logged an impression");
            }
        };

        final JsonRequest request = new JsonRequest(url, params, successListener, defaultErrorListener);
        requestQueue.add(request);
    }

    /**
     * Request advertising information from the backend server.
     */
    JsonRequest requestAds(final String formatType, NamoTargeting targeting, long viewId,
                           String adUnitId, final String continuationToken, final int minAdPosition,
                           final Response.Listener<AdResponse> listener,
                           final Response.ErrorListener errorListener) {
        // Bound to the calling thread's Looper, so error callbacks are posted back to that thread.
        final Handler handler = new Handler();
        // Every error path, including the early returns below, runs defaultErrorListener first and
        // then the caller's errorListener if one was given, both through the handler.
        final Response.ErrorListener wrappedError = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        defaultErrorListener.onErrorResponse(volleyError);
                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                });
            }
        };

        // These failures are delivered later through the handler, and null is returned instead of
        // a request.
        if (applicationId == null) {
            LogHelper.w("The Namo SKD does not have a valid application. Did you forget to call Namo.initialize in your onCreate() method.");
            wrappedError.onErrorResponse(new VolleyError("Missing application ID"));
            return null;
        }

        if (!isActive) {
            LogHelper.w("The Namo SDK is currently deactivated. If you intentionally set it to inactive and wish to get rid of this log message, you can check Namo.isActive before  requesting ads.");
            wrappedError.onErrorResponse(new VolleyError("Deactivated SDK"));
            return null;
        }

        final RequestParams params = new RequestParams();
        appendCommonParams(params, viewId);
        appendRequestParams(params, formatType, continuationToken, adUnitId);
        // Targeting is optional; without it no targeting params are added.
        if (targeting != null) {
            appendTargetingParams(params, targeting);
        }

        final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                final AdResponse adResponse;
                try {
                    // minAdPosition is the lowest position allowed for the first ad; each later ad
                    // must exceed the one before.
                    adResponse = adResponseFromJson(jsonObject, minAdPosition);
                } catch (ParseError volleyError) {
                    // A parse failure goes straight to the caller's errorListener, without
                    // defaultErrorListener or the handler, and the success listener is not called.
                    if (errorListener != null) {
                        errorListener.onErrorResponse(volleyError);
                    }
                    return;
                }

                listener.onResponse(adResponse);
            }
        };
        final JsonRequest request = new JsonRequest(adServerUrl, params, successListener, wrappedError);
        requestQueue.add(request);
        // Returned so the caller can keep or cancel the queued request.
        return request;
    }

    /**
     * Fetches a sized version of the image from the image server and renders in within an ImageView
     *
     * @param url The URL to send the request to.
     */
    void fetchSizedImage(final String url, final ImageView imageView,
                         final int placeholderResId, final int errorResId) {
        // Find the current request if there's one in progress.
        final ImageLoader.ImageContainer currentRequest = imageRequestContainers.get(imageView);
        // A view with no tracked load yields null here and skips the cancel step.
        final String currentUrl = currentRequest == null ? null : currentRequest.getRequestUrl();

        // Base case: The request is already running.
        if (currentUrl != null) {
            // The same URL is still loading for this view, so it is left running and repeated
            // binds cost one request.
            if (currentUrl.equals(url)) {
                return;
            }

            // Otherwise, cancel the previous request if it's for a different url.
            currentRequest.cancelRequest();
            imageRequestContainers.remove(imageView);
        }

        // Show default image and return if the url is not valid.
        imageView.setImageResource(placeholderResId);
        // A null or empty URL leaves the placeholder showing and records no request.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Held weakly so a pending load does not keep a discarded view alive.
        final WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);
        final ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                final ImageView imageView = imageViewRef.get();
                // Volley's first, immediate answer has no bitmap when it isn't cached: the placeholder stays.
                if (imageView == null || response.getBitmap() == null) {
                    return;
                }

                // Removes ImageView reference as we are done processing this request.
                imageRequestContainers.remove(imageView);

                // A cache hit is set directly; a network result cross-fades in over the
                // placeholder.
                if (isImmediate) {
                    imageView.setImageBitmap(response.getBitmap());
                } else {
                    CrossFadeDrawable.setBitmap(imageView, response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                final ImageView imageView = imageViewRef.get();
                if (imageView == null) {
                    return;
                }
                // Removes ImageView reference as we are done processing this request.
                imageRequestContainers.remove(imageView);
                // Replaces the placeholder with the error image once the load fails.
                imageView.setImageResource(errorResId);
            }
        };
        // ImageLoader.get may call the listener from the cache before returning; the container it
        // returns is what a later call for this view compares and cancels.
        final ImageLoader.ImageContainer newRequest = volleyImageLoader.get(url, imageListener);

        // Saves reference of this ImageView's current image request.
        imageRequestContainers.put(imageView, newRequest);
    }

    /**
     * Hashes the default-charset bytes of the input and prints the digest as uppercase hex padded
     * to two characters per byte: a 20-byte SHA-1 gives the format %040X, so leading zero bytes
     * still appear and the result is always 40 characters.
     */
    private String sha1(String input) {
        try {
            final MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            final byte[] result = crypt.digest(input.getBytes());
            // The signum 1 makes BigInteger read the bytes as a positive number, so no minus sign
            // can appear.
            return String.format("%0" + (result.length * 2) + "X", new BigInteger(1, result));
        } catch (NoSuchAlgorithmException ex) {
            // Returns null if the platform lacks SHA-1.
            return null;
        }
    }

    /**
     * Parses the ad Json from the backend and returns an instance of AdResponse.
     */
    private AdResponse adResponseFromJson(JSONObject jsonObject, int minAdPosition) throws ParseError {
        // Missing ads, positioning or positions throws JSONException, which is rethrown as
        // ParseError.
        try {
            final JSONArray adsJson = jsonObject.getJSONArray("ads");
            final JSONObject positioningJson = jsonObject.getJSONObject("positioning");
            final JSONArray positionsJson = positioningJson.getJSONArray("positions");
            // A missing continuation token becomes an empty string.
            final String continuationToken = positioningJson.optString("continuation_token", "");

            final int numAds = adsJson.length();
            // Each ad pairs with the position at the same index, so the two arrays must match in
            // length.
            if (numAds != positionsJson.length()) {
                throw new ParseError(new Exception("Ad position mismatch with number of ads"));
            }

            final AdDataImpl[] ads = new AdDataImpl[numAds];
            final int[] positions = new int[numAds];

            for (int i = 0; i < numAds; i++) {
                final int position = positionsJson.getInt(i);
                // Positions must rise strictly: with minAdPosition 3 and positions 3, 5, 4, the 3
                // passes and the floor becomes 4, the 5 passes and the floor becomes 6, and the 4
                // fails.
                if (position < minAdPosition) {
                    throw new ParseError(new Exception("Ad positions not in sequential order"));
                }

                final JSONObject adJson = adsJson.getJSONObject(i);
                ads[i] = adFromJson(adJson);
                positions[i] = position;
                minAdPosition = position + 1;
            }

            final AdResponse.Positioning positioning = new AdResponse.Positioning(positions, continuationToken);

            return new AdResponse(ads, positioning);
        } catch (JSONException e) {
            throw new ParseError(e);
        }
    }

    /**
     * Missing fields become empty strings through optString rather than failing the parse.
     */
    private AdDataImpl adFromJson(JSONObject jsonObject) {
        final AdDataImpl.Builder adDataBuilder = new AdDataImpl.Builder(this);
        final String adId = jsonObject.optString("ad_id");
        adDataBuilder.setId(adId)
                .setAdvertiserName(jsonObject.optString("advertiser_name"))
                .setAdvertiserLogoUrl(jsonObject.optString("advertiser_logo"))
                .setShortText(jsonObject.optString("ad_short_text"))
                .setMediumText(jsonObject.optString("ad_medium_text"))
                .setLongText(jsonObject.optString("ad_long_text"))
                .setImageUrl(jsonObject.optString("ad_image"))
                .setImageMetadata(jsonObject.optString("ad_image_metadata"))
                .setClickTrackingUrl(jsonObject.optString("click_url"))
                .setClickTargetUrl(jsonObject.optString("click_target"))
                .setImpressionTrackingUrl(jsonObject.optString("impression_url"));

        // Debug info is attached only in debug builds with a nonzero debug campaign id.
        if (BuildConfig.DEBUG && debugCampaignId != 0) {
            adDataBuilder.putDebugInfo("Ad ID", adId);
            adDataBuilder.putDebugInfo("Campaign ID", Long.toString(debugCampaignId));
            adDataBuilder.putDebugInfo("App Key", applicationId);
            adDataBuilder.putDebugInfo("Device ID", deviceId);
            adDataBuilder.putDebugInfo("Test Mode", Boolean.toString(isInTestMode()));
            adDataBuilder.putDebugInfo("SDK Version", sdkVersion);
        }

        final String actionType = jsonObject.optString("action_type");
        adDataBuilder.setActionType(Enums.valueIfPresent(NamoActionType.class, actionType));

        return adDataBuilder.create();
    }

    private boolean isInTestMode() {
        // Never true outside debug builds; an emulator uses the emulator flag, and a device
        // qualifies only if its hashed id is in testDeviceIds.
        return BuildConfig.DEBUG && (isEmulator ? isEmulatorInTestMode : testDeviceIds.contains(deviceId));
    }

    /**
     * Shared by logging and ad requests; each call advances the global sequence and the current
     * view's sequence by one.
     */
    private void appendCommonParams(RequestParams params, long viewId) {
        // One timestamp feeds local time and both elapsed values so they agree with each other.
        final long time = System.currentTimeMillis();
        if (currentViewInfo == null || currentViewInfo.id != viewId) {
            currentViewInfo = new ViewInfo(viewId, time);
        }

        params.put(Urls.Param.APP_ID, applicationId);
        params.put(Urls.Param.ANDROID_ID, deviceId);
        params.put(Urls.Param.TEST_MODE, isInTestMode() ? "1" : "0");
        params.put(Urls.Param.MARKET_APP_ID, marketAppId);
        params.put(Urls.Param.APP_VERSION, marketAppVersion);
        params.put(Urls.Param.USER_INFO, userInfo);
        params.put(Urls.Param.SEQUENCE, Long.toString(sequenceNum++));
        params.put(Urls.Param.CONNECTION_TYPE, Connectivity.getConnectionType(appContext).toUrlString());
        params.put(Urls.Param.SDK_VERSION, sdkVersion);
        params.put(Urls.Param.LOCAL_TIME, dateTimeFormatter.format(new Date(time)));
        // Elapsed seconds as a double: a request 2500 ms after construction sends 2.5.
        params.put(Urls.Param.TIME_SINCE_APP_OPENED, Double.toString((time - startTimeMillis) / 1000.0));
        params.put(Urls.Param.VIEW_ID, Long.toString(currentViewInfo.id));
        params.put(Urls.Param.VIEW_SEQUENCE, Integer.toString(currentViewInfo.sequenceNum++));
        params.put(Urls.Param.TIME_SINCE_VIEW_OPENED,
                Double.toString((time - currentViewInfo.startTimeMillis) / 1000.0));
    }

    private void appendLayoutInfoParams(RequestParams params) {
        if (layoutTextInfo != null) {
            params.put(Urls.Param.LAYOUT_TEXT_INFO, layoutTextInfo.toString());
            // Cleared after use so the info goes out with only one interaction.
            layoutTextInfo = null;
        }
    }

    private void appendRequestParams(RequestParams params, final String formatType,
                                     final String continuationToken, String adUnitId) {
        final Point screenSize = Screen.getScreenSize(appContext);

        // The ad unit id is sent only when non-empty; the continuation token is sent as given.
        if (!TextUtils.isEmpty(adUnitId)) {
            params.put(Urls.Param.AD_UNIT_ID, adUnitId);
        }
        params.put(Urls.Param.CONTINUATION_TOKEN, continuationToken);
        params.put(Urls.Param.FORMAT_TYPE, formatType);
        params.put(Urls.Param.CARRIER, carrier);
        params.put(Urls.Param.SCREEN_WIDTH, Integer.toString(screenSize.x));
        params.put(Urls.Param.SCREEN_HEIGHT, Integer.toString(screenSize.y));

        // TEST MODE ONLY PARAMS
        if (BuildConfig.DEBUG) {
            // Debug campaign params are added only in debug builds with a nonzero campaign id.
            if (debugCampaignId != 0) {
                params.put(Urls.Param.BATMAN, "1");
                params.put(Urls.Param.DEBUG_CAMPAIGN_ID, Long.toString(debugCampaignId));
            }
        }
    }

    /**
     * Gender, education and relationship status are always sent in their toString form; age,
     * birthday and keywords only when set.
     */
    private void appendTargetingParams(RequestParams params, NamoTargeting targeting) {
        params.put(Urls.Param.GENDER, targeting.getGender().toString());
        params.put(Urls.Param.EDUCATION, targeting.getEducation().toString());
        params.put(Urls.Param.RELATION_STATUS, targeting.getRelationshipStatus().toString());
        final int age = targeting.getAge();
        // -1 marks an unset age.
        if (age != -1) {
            params.put(Urls.Param.AGE, Integer.toString(age));
        }
        params.put(Urls.Param.SEARCH_TERMS, targeting.getSearchTerms());
        final Date birthDay = targeting.getBirthDay();
        // Compared by reference with the NO_BIRTHDAY sentinel, so only that exact object counts as
        // unset.
        if (birthDay != NamoTargeting.NO_BIRTHDAY) {
            params.put(Urls.Param.BIRTHDAY, dateFormatter.format(birthDay));
        }
        // Interests go through putRepeatable even when empty, while keywords are skipped when
        // empty.
        params.putRepeatable(Urls.Param.INTEREST, targeting.getInterests());

        final Set<String> keywords = targeting.getKeywords();
        if (!keywords.isEmpty()) {
            params.putRepeatable(Urls.Param.KEYWORD, keywords);
        }
    }

    /**
     * Fallback that only logs; logInteraction uses it alone, and requestAds runs it before the
     * caller's listener.
     */
    private final Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            LogHelper.e("Network error on request" + volleyError);
        }
    };

    // -------------------------
    // DEBUG only operations
    // -------------------------

    /**
     * Sets any parameters that should only be enabled in Test Mode.
     */
    void setTestDevices(boolean isEmulatorInTestMode, String... testDeviceIds) {
        // Replaces rather than extends the list; ids must be the hashed device ids the constructor
        // logs, since isInTestMode compares against deviceId.
        if (BuildConfig.DEBUG) {
            this.testDeviceIds.clear();
            Collections.addAll(this.testDeviceIds, testDeviceIds);
            this.isEmulatorInTestMode = isEmulatorInTestMode;
        }
    }

    /**
     * Three keys are recognised: a null URL restores the built-in default, and a campaign id that
     * is empty or not all digits resets it to 0; every key, recognised or not, is logged.
     */
    void setDebugPref(String key, String value) {
        if (BuildConfig.DEBUG) {
            if ("ad_server_url".equals(key)) {
                adServerUrl = value == null ? "http://r.ads.example/ad" : value;
            } else if ("image_server_url".equals(key)) {
                imageServerUrl = value == null ? "http://i.ads.example" : value;
            } else if ("debug_campaign_id".equals(key)) {
                debugCampaignId = 0;
                // isDigitsOnly rejects a minus sign, so a negative id resets to 0; a digit string
                // beyond the long range makes parseLong throw.
                if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                    debugCampaignId = Long.parseLong(value);
                }
            }
            LogHelper.w("Debug Preference '%s' set to: %s", key, value);
        }

    }

    /**
     * Only the two URL preferences are readable; the campaign id, unknown keys and release builds
     * give null.
     */
    String getDebugPref(String key) {
        if (BuildConfig.DEBUG) {
            if ("ad_server_url".equals(key)) {
                return adServerUrl;
            } else if ("image_server_url".equals(key)) {
                return imageServerUrl;
            } else {
                return null;
            }
        }
        return null;
    }

    boolean isImageServerUrl(String url) {
        // False in release builds, for null, or when the URL does not start with the image server
        // prefix.
        return BuildConfig.DEBUG && (url != null && url.startsWith(imageServerUrl));
    }
}
