/*
 * Network helpers that use SdkCore.context instead of a passed Context, so init must come first
 * for getConnectionType. isValidUrl defers to Android's URLUtil, which BaseAdActivity uses to
 * choose between loading a URL and rendering HTML.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import ly.persona.sdk.SdkCore;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    // The active network's type name, such as "WIFI" or "MOBILE"; null when unknown.
    public static String getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) SdkCore.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null ? info.getTypeName() : null;
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }
}
