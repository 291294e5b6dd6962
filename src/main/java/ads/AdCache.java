package ads;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.RequestParams;
import listener.AdListener;
import ly.persona.sdk.SdkCore;

/**
 * The popup offer of a placement, shown by PopupOfferActivity; one instance per placement id.
 */
public class AdCache extends BaseAd<AdCache, AdListener> {
    public static final Map<String, AdCache> instances = new ConcurrentHashMap<>();

    // The URL of the placement's offer page: <base>/popup?placementId=<id>.
    @Override
    public String getHtml() {
        ApiRequest request = new ApiRequest("GET", "/popup");
        RequestParams params = new RequestParams();
        params.params.add(params.new Param("placementId", placementId));
        request.params = params;
        return request.getUrl();
    }

    @Override
    public boolean isReady() {
        return SdkCore.isInitialized() && !TextUtils.isEmpty(placementId);
    }
}
