/*
 * Shows a popup offer as a web page in a transparent activity and passes the page's JavaScript
 * calls to the shared ad-activity base class. The ad comes from getPopupAd, which picks a
 * per-placement AdCache from the intent's PopupOfferAd extra and keeps it in this.ad, so the show
 * and click tracking calls reach the same object. Layout setup makes every layer transparent. The
 * web view client reports load errors and passes finished pages with valid URLs to handleUrl.
 */
package ly.persona.sdk;

import ads.AdCache;
import ads.AdInterface;
import ads.BaseAd;
import ads.BaseAdActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import common.AdError;
import logging.Logger;
import util.NetworkUtils;

import java.util.Map;

public final class PopupOfferActivity extends BaseAdActivity {
    @Override
    public final void onLayoutCreated(RelativeLayout relativeLayout, Bundle bundle) {
        // The progress bar is raised after layout so it is drawn above the web view, and the show
        // is tracked as soon as the layout exists.
        setupLayout(relativeLayout);
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            progressBar.bringToFront();
        }
        BaseAd popupAd = getPopupAd();
        popupAd.trackShow(null);
    }

    @JavascriptInterface
    public final void click(String str) {
        // The argument is ignored; this behaves the same as the no-argument click.
        click();
    }

    @Override
    @JavascriptInterface
    public final void closeAd() {
        super.closeAd();
    }

    @Override
    public final void onEmptyPlacement() {
        if (getAdListener() != null) {
            getAdListener().onAdError(new AdError(1, "placementId should not be empty."));
        }
        Logger.error("placementId should not be empty.");
        finish();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public final void doAction(String action, String data) {
        super.doAction(action, data);
    }

    @Override
    public final void setupLayout(RelativeLayout relativeLayout) {
        super.setupLayout(relativeLayout);
        // The web view, the layout and the window are all transparent, so the page is drawn
        // directly over whatever is behind the activity.
        webView.setBackgroundColor(Color.TRANSPARENT);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public final WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // pageLoaded is set only when a listener is attached; without one it stays
                // unchanged.
                if (PopupOfferActivity.this.getAdListener() != null && !PopupOfferActivity.this.pageLoaded) {
                    PopupOfferActivity.this.pageLoaded = true;
                }
                // Every finished page whose URL passes NetworkUtils.isValidUrl goes to handleUrl,
                // not only the first one.
                if (NetworkUtils.isValidUrl(url)) {
                    PopupOfferActivity.this.handleUrl(url);
                }
            }

            @Override
            public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // A load error is reported as code 3 only when a listener exists, and the activity
                // stays open.
                if (PopupOfferActivity.this.getAdListener() != null) {
                    PopupOfferActivity.this.getAdListener().onAdError(new AdError(3, "Error while loading"));
                }
            }
        };
    }

    @Override
    public final AdInterface getAd() {
        return getPopupAd();
    }

    @Override
    public final void dismiss() {
        finish();
    }

    // Returns the popup ad for the placement passed in the intent, creating and registering it on first use.
    public AdCache getPopupAd() {
        if (this.ad == null) {
            // A missing extra maps to the empty string, so an intent without one shares the
            // empty-id instance.
            String placementId = getIntent().getStringExtra("PopupOfferAd");
            if (placementId == null) {
                placementId = "";
            }
            Map<String, AdCache> instances = AdCache.instances;
            AdCache popupAd = null;
            if (instances.containsKey(placementId)) {
                popupAd = instances.get(placementId);
            }
            if (popupAd == null) {
                // Repeating the check under the lock on AdCache.class means two callers racing for
                // a new placement get the same instance.
                synchronized (AdCache.class) {
                    if (instances.containsKey(placementId)) {
                        popupAd = instances.get(placementId);
                    }
                    if (popupAd == null) {
                        popupAd = new AdCache();
                        popupAd.placementId = placementId;
                        instances.put(placementId, popupAd);
                    }
                }
            }
            this.ad = popupAd;
        }
        return (AdCache) this.ad;
    }

    @Override
    @JavascriptInterface
    public final void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public final void reportClick() {
        // A click reported from the page takes the same path as a direct click: it is tracked,
        // then handled.
        click();
    }

    @Override
    @JavascriptInterface
    public final void reportFinished() {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public final void skipAd() {
        super.skipAd();
    }

    @Override
    @JavascriptInterface
    public final void click() {
        BaseAd popupAd = getPopupAd();
        // The click is tracked before handleClick runs, with null arguments for both calls.
        popupAd.trackClick(null, null);
        handleClick(null);
    }
}
