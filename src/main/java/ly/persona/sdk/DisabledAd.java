package ly.persona.sdk;

import ads.BaseAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad type whose isReady returns false whether or not the SDK is initialized.
 */
public class DisabledAd extends BaseAd<DisabledAd, Object> {
    public static final Map<String, DisabledAd> instances = new HashMap<>();

    // Always reports that the ad is not ready.
    @Override
    public boolean isReady() {
        return false;
    }
}
