/*
 * Process-wide singleton holding the app key and the NetworkHelper that tracking and downloads
 * share.
 */
package ly.persona.sdk;

public final class SdkEnvironment {
    private static final SdkEnvironment INSTANCE = new SdkEnvironment();

    public volatile String appKey;
    public final NetworkHelper network = new NetworkHelper();

    private SdkEnvironment() {
    }

    public static SdkEnvironment getInstance() {
        return INSTANCE;
    }
}
