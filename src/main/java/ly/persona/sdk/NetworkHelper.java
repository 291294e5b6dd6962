/*
 * Runs the SDK's HTTP calls over HttpURLConnection and keeps the headers its requests share.
 * execute returns a body as text and download streams one to a file. Both go through open, which
 * sends the headers, reads the status and throws for anything outside 200 to 299 before any body
 * is read.
 */
package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import ads.ApiRequest;
import logging.Logger;

/**
 * Sends the SDK's requests. headers go with every request; SdkCore.init puts the app key there.
 */
public class NetworkHelper {
    /**
     * download sends these headers directly; execute sends the request's own headers, which
     * BaseAd.track copies from here.
     */
    public final Map<String, String> headers = new HashMap<>();
    private final Client client = new Client();

    public Client getClient() {
        return client;
    }

    public void logResponse(CampaignResponse response, ApiRequest request) {
        Logger.debug(request.tag, request.getUrl() + " answered " + response.campaigns.size() + " campaigns");
    }

    public void logError(Throwable t, String message) {
        Logger.error(message + ": " + t);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public class Client {
        // Returns the body of a 2xx answer; any other answer throws.
        public String execute(ApiRequest request) throws IOException {
            HttpURLConnection connection = open(request.getUrl(), request.method, request.headers);
            try (InputStream in = connection.getInputStream()) {
                // open has already checked the status; readAllBytes holds the whole body in
                // memory.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        }

        // Saves the body of a 2xx answer as file, sending the SDK's headers.
        public void download(String url, File file) throws IOException {
            HttpURLConnection connection = open(url, "GET", headers);
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING lets a later download overwrite a file of the same name instead
                // of failing.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
        }

        private HttpURLConnection open(String url, String method, Map<String, String> requestHeaders) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request and waits for the status; e.g. a 404 disconnects
            // and throws "HTTP 404 for <url>", which DownloadTask.run logs and records as a
            // failure.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            return connection;
        }
    }
}
