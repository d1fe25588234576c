/*
 * Gathers, in the nested Param class, the literal query parameter names that requests to the
 * backend carry. Only the string values reach the wire, so changing one changes what the backend
 * sees, and what the tests see, since they look parameters up by these literal names.
 */
package com.qualetia.android;

/**
 * Names used in the URLs of the backend.
 */
class Urls {
    /**
     * Names of the parameters sent to the backend.
     */
    static class Param {
        static final String APP_ID = "app_id";
        static final String ANDROID_ID = "android_id";
        static final String TEST_MODE = "test_mode";
        static final String MARKET_APP_ID = "market_app_id";
        static final String APP_VERSION = "app_version";
        static final String USER_INFO = "user_info";
        static final String SEQUENCE = "sequence";
        static final String CONNECTION_TYPE = "connection_type";
        static final String SDK_VERSION = "sdk_version";
        static final String LOCAL_TIME = "local_time";
        static final String TIME_SINCE_APP_OPENED = "time_since_app_opened";
        static final String VIEW_ID = "view_id";
        static final String VIEW_SEQUENCE = "view_sequence";
        static final String TIME_SINCE_VIEW_OPENED = "time_since_view_opened";
        /**
         * The tests expect this on the impression request as a JSON object with field_type,
         * em_count and width, and not on the click.
         */
        static final String LAYOUT_TEXT_INFO = "layout_text_info";
        static final String AD_UNIT_ID = "ad_unit_id";
        static final String CONTINUATION_TOKEN = "continuation_token";
        static final String FORMAT_TYPE = "format_type";
        static final String CARRIER = "carrier";
        static final String SCREEN_WIDTH = "screen_width";
        static final String SCREEN_HEIGHT = "screen_height";
        static final String BATMAN = "batman";
        static final String DEBUG_CAMPAIGN_ID = "debug_campaign_id";
        static final String GENDER = "gender";
        static final String EDUCATION = "education";
        static final String RELATION_STATUS = "relation_status";
        static final String AGE = "age";
        static final String SEARCH_TERMS = "search_terms";
        /**
         * The tests expect a year-month-day value such as 1992-05-17.
         */
        static final String BIRTHDAY = "birthday";
        /**
         * Sent once per value, like KEYWORD below; the tests read each as a list of values under
         * one name.
         */
        static final String INTEREST = "interest";
        static final String KEYWORD = "keyword";
    }
}
