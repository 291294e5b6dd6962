package ly.persona.sdk;

import android.content.Context;

/**
 * The SDK's start: an app calls init once, before it loads any ad.
 */
public final class SdkCore {
    public static volatile Context context;

    private SdkCore() {
    }

    // An empty key still initializes; loadAds then reports error 1 from its background path.
    public static void init(Context context, String appKey) {
        SdkEnvironment environment = SdkEnvironment.getInstance();
        environment.appKey = appKey;
        environment.network.headers.put("appKey", appKey);
        SdkCore.context = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
