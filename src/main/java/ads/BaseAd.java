/*
 * Holds what every ad of one placement shares (its id, listener and load flags) plus the behavior
 * of an ad with nothing to show: no page, a logged reward, and a loadNextAd that does nothing.
 * Errors reach an AdListener on the main looper. Show and click tracking is queued as a GET on the
 * single background thread, so the caller never waits on the network.
 */
package ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import common.AdError;
import common.RequestParams;
import listener.AdListener;
import logging.Logger;
import ly.persona.sdk.NetworkHelper;
import ly.persona.sdk.SdkEnvironment;
import util.BackgroundExecutor;

/**
 * An ad of one placement: its state, its listener, and the defaults of an ad without campaigns.
 */
public abstract class BaseAd<T extends BaseAd<T, L>, L> implements AdInterface {
    public String placementId;
    public L listener;
    /**
     * Volatile so that a flag written on one thread is seen by readers on another, such as
     * CampaignAlarmReceiver.
     */
    public volatile boolean loading;
    public volatile boolean loaded;
    public boolean muted;

    /**
     * The unchecked cast gives back the subclass type so that calls chain, as in
     * getInstance(id).setListener(l).loadAds(n).
     */
    @SuppressWarnings("unchecked")
    public T setListener(L listener) {
        this.listener = listener;
        return (T) this;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public Object getListener() {
        return listener;
    }

    public void log(String message) {
        Logger.debug(getClass().getSimpleName(), placementId + ": " + message);
    }

    // Logs the error and posts it to an AdListener on the main looper.
    public void notifyError(final AdError error) {
        Logger.error(placementId + ": " + error);
        // A listener of any other type gets no callback; the error is only logged.
        if (listener instanceof AdListener) {
            new Handler(Looper.getMainLooper()).post(() -> ((AdListener) listener).onAdError(error));
        }
    }

    public void trackShow(String impressionId) {
        track("show", impressionId);
    }

    public void trackClick(String impressionId, String url) {
        track("click", impressionId);
    }

    // GET <base>/track on the background executor; a failure is only logged.
    private void track(String event, String impressionId) {
        NetworkHelper network = SdkEnvironment.getInstance().network;
        ApiRequest request = new ApiRequest("GET", "/track");
        request.tag = "TRACK";
        // The shared headers, including the app key from SdkCore.init, are copied into the request
        // when tracking is asked for, not when it runs.
        request.addHeaders(network.headers);
        RequestParams params = new RequestParams();
        params.params.add(params.new Param("event", event));
        params.params.add(params.new Param("placementId", placementId));
        if (!TextUtils.isEmpty(impressionId)) {
            params.params.add(params.new Param("impressionId", impressionId));
        }
        request.params = params;
        BackgroundExecutor.executor.execute(() -> {
            try {
                network.getClient().execute(request);
            } catch (Throwable t) {
                network.logError(t, "Tracking " + event + " failed");
            }
        });
    }

    public abstract boolean isReady();

    @Override
    public String getHtml() {
        return null;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void logReward() {
        log("Ad finished");
    }

    public void loadNextAd() {
    }
}
