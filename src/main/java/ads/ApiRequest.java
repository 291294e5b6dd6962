/*
 * Builds the URL of one request to the ad server from a base, a path and ordered query parameters;
 * method, headers and tag are carried along for NetworkHelper.Client, which opens the URL, and for
 * logging.
 */
package ads;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import common.RequestParams;

/**
 * A request to the ad server. The system property sdk.baseUrl, when set, replaces baseUrl.
 */
public class ApiRequest {
    public final String method;
    public final String path;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public String baseUrl = "https://sdk.adserver.example/api";
    public String tag;
    public RequestParams params;

    public ApiRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    // base + path + "?" + the URL-encoded params in order.
    public String getUrl() {
        // The property is read on each call, so setting it after the request is built, as the
        // example app does, still redirects the request.
        StringBuilder url = new StringBuilder(System.getProperty("sdk.baseUrl", baseUrl)).append(path);
        if (params != null) {
            String separator = "?";
            for (RequestParams.Param param : params.params) {
                url.append(separator).append(URLEncoder.encode(param.name, StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(param.value, StandardCharsets.UTF_8));
                // Only the first pair gets "?"; e.g. a=1 and b=x y give ?a=1&b=x+y.
                separator = "&";
            }
        }
        return url.toString();
    }
}
