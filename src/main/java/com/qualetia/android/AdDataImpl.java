/*
 * Holds the values of one ad that the backend served, read through package-private getters, and is
 * filled only through the nested Builder because the constructor is private. The Builder creates a
 * single AdDataImpl up front. Each setter writes one field straight into it and returns the
 * Builder for chaining, and create hands out that same instance. Fields never set stay null, and
 * the debug map stays empty until putDebugInfo is called.
 */
package com.qualetia.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ad that the backend served.
 */
class AdDataImpl {
    private String id;
    private String advertiserName;
    private String advertiserLogoUrl;
    private String shortText;
    private String mediumText;
    private String longText;
    private String imageUrl;
    private String imageMetadata;
    private String clickTrackingUrl;
    private String clickTargetUrl;
    private String impressionTrackingUrl;
    private NamoActionType actionType;
    /**
     * LinkedHashMap keeps the entries in the order they were put, so whatever shows the debug info
     * lists them as the builder added them. The map is created with the ad and never replaced, so
     * getDebugInfo never returns null.
     */
    private final Map<String, String> debugInfo = new LinkedHashMap<String, String>();

    private AdDataImpl() {
    }

    String getId() {
        return id;
    }

    String getAdvertiserName() {
        return advertiserName;
    }

    String getAdvertiserLogoUrl() {
        return advertiserLogoUrl;
    }

    String getShortText() {
        return shortText;
    }

    String getMediumText() {
        return mediumText;
    }

    String getLongText() {
        return longText;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getImageMetadata() {
        return imageMetadata;
    }

    String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    String getClickTargetUrl() {
        return clickTargetUrl;
    }

    String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    /**
     * Returns the ad's call to action, or null when the backend named none that the SDK knows.
     */
    NamoActionType getActionType() {
        return actionType;
    }

    /**
     * Returns what the debug settings show of the ad, by name; empty outside debugging.
     */
    Map<String, String> getDebugInfo() {
        return debugInfo;
    }

    /**
     * Builds an ad from the values that the backend sent.
     */
    static class Builder {
        /**
         * The one instance every setter writes into; it exists from the Builder's construction, so
         * an ad can be read even if only some setters were called.
         */
        private final AdDataImpl ad = new AdDataImpl();

        /**
         * @param backendClient the client that parses the ad.
         */
        Builder(BackendClient backendClient) {
        }

        Builder setId(String id) {
            ad.id = id;
            return this;
        }

        Builder setAdvertiserName(String advertiserName) {
            ad.advertiserName = advertiserName;
            return this;
        }

        Builder setAdvertiserLogoUrl(String advertiserLogoUrl) {
            ad.advertiserLogoUrl = advertiserLogoUrl;
            return this;
        }

        Builder setShortText(String shortText) {
            ad.shortText = shortText;
            return this;
        }

        Builder setMediumText(String mediumText) {
            ad.mediumText = mediumText;
            return this;
        }

        Builder setLongText(String longText) {
            ad.longText = longText;
            return this;
        }

        Builder setImageUrl(String imageUrl) {
            ad.imageUrl = imageUrl;
            return this;
        }

        Builder setImageMetadata(String imageMetadata) {
            ad.imageMetadata = imageMetadata;
            return this;
        }

        Builder setClickTrackingUrl(String clickTrackingUrl) {
            ad.clickTrackingUrl = clickTrackingUrl;
            return this;
        }

        Builder setClickTargetUrl(String clickTargetUrl) {
            ad.clickTargetUrl = clickTargetUrl;
            return this;
        }

        Builder setImpressionTrackingUrl(String impressionTrackingUrl) {
            ad.impressionTrackingUrl = impressionTrackingUrl;
            return this;
        }

        Builder setActionType(NamoActionType actionType) {
            ad.actionType = actionType;
            return this;
        }

        /**
         * A second put with the same key replaces the value but keeps the key's first place in the
         * order.
         */
        Builder putDebugInfo(String key, String value) {
            ad.debugInfo.put(key, value);
            return this;
        }

        /**
         * Returns the same instance on every call, not a copy, so setter calls made after create
         * still change the ad already handed out.
         */
        AdDataImpl create() {
            return ad;
        }
    }
}
