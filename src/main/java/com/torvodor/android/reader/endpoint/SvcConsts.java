/*
 * Public constants: base addresses for static resources and the backend service, store identifier
 * strings, and key names for a JSON configuration file, all compile-time strings with no
 * behaviour.
 */
package com.torvodor.android.reader.endpoint;

public class SvcConsts {

    public static final String APP_RESOURCE_URL = "http://static.content-store.example/europa";
    /**
     * Written out in full rather than built from APP_RESOURCE_URL, so changing that base needs
     * this line changed too.
     */
    public static final String APP_IMAGE_RESOURCE_URL = "http://static.content-store.example/europa/img";
    public static final String APP_CONF_URL = APP_RESOURCE_URL + "/conf/android-conf-v1.1.json";

    public static final String RESOURCE_BASE_URL = "http://static.content-store.example";
    /**
     * Same text as the host part of RESOURCE_BASE_URL; keep the two in step.
     */
    public static final String AWS_S3_BUCKET_NAME = "static.content-store.example";
    /**
     * Plain http on explicit port 9190, while the SSL address below uses the https default port
     * 443.
     */
    public static final String DEFAULT_SVC_URL = "http://backend.service-node.example:9190";
    public static final String DEFAULT_SVC_SSL_URL = "https://backend.service-node.example";

    public static final String STORE_GOOGLE_PLAY = "GooglePlayStore";
    public static final String STORE_NAVER = "NaverStore";
    public static final String STORE_SKT = "TStore";
    public static final String STORE_XIAOMI = "XiaomiStore";

    public static final String CONF_KEY_API_SVC_URL = "apiSvcUrl";
    public static final String CONF_KEY_API_SVC_SSL_URL = "apiSvcSslUrl";
    public static final String CONF_KEY_ANDROID_MIN_SDK_VERSION = "androidMinSdkVersion";
    public static final String CONF_KEY_LATEST_VERSION = "latestVersion";
    public static final String CONF_KEY_MAX_VOCAB_SIZE = "maxVocabularySize";
    public static final String CONF_KEY_POLICY_URL = "policyUrl";
    public static final String CONF_KEY_STORES = "stores";
    /**
     * Dotted name, unlike the camelCase keys, still one literal key string.
     */
    public static final String CONF_KEY_STORE_TO_OPEN = "store.to.open";
    public static final String CONF_KEY_BANNER = "banner";
    public static final String CONF_KEY_TRACKER = "tracker";
    public static final String CONF_KEY_TRACKER_URL = "trackerUrl";
    public static final String CONF_KEY_TRACKER_SITE_ID = "siteId";
    public static final String CONF_KEY_TRACKER_DRY_RUN = "dryRun";
    public static final String CONF_KEY_TRACKER_DISPATCH_INTERVAL = "dispatchInterval";

}
