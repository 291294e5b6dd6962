/*
 * Shows an ad's page in a full-screen WebView and lets the page's script act on the activity
 * through the AdBridge object. onCreate stops at onEmptyPlacement when there is no placement id;
 * otherwise it shows a centered progress bar and passes the layout to the subclass, and
 * setupLayout adds the WebView and loads the page. A finished URL reaches handleUrl, and a click
 * opens its target outside the app and then dismisses.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import listener.AdListener;
import logging.Logger;
import util.NetworkUtils;

/**
 * An activity that shows its ad's page in a WebView and answers the page's JavaScript bridge,
 * AdBridge.
 */
public abstract class BaseAdActivity extends Activity {
    public AdInterface ad;
    public WebView webView;
    public ProgressBar progressBar;
    public boolean pageLoaded;

    public abstract AdInterface getAd();

    public abstract void onLayoutCreated(RelativeLayout relativeLayout, Bundle bundle);

    public abstract void onEmptyPlacement();

    public abstract WebViewClient createWebViewClient();

    public abstract void dismiss();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getAd is asked before any view exists; an empty or null id returns here with webView and
        // progressBar still null.
        if (TextUtils.isEmpty(getAd().getPlacementId())) {
            onEmptyPlacement();
            return;
        }
        RelativeLayout layout = new RelativeLayout(this);
        progressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, params);
        setContentView(layout);
        onLayoutCreated(layout, bundle);
    }

    public void setupLayout(RelativeLayout relativeLayout) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());
        // Scripts reach the annotated methods below as AdBridge.click(), AdBridge.closeAd() and so
        // on.
        webView.addJavascriptInterface(this, "AdBridge");
        relativeLayout.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadPage();
    }

    // The ad's page: a URL is loaded as such, anything else as HTML.
    private void loadPage() {
        String html = getAd().getHtml();
        // A null or non-URL string takes the HTML branch; e.g. AdCache's popup URL is fetched,
        // while a markup string is rendered inline.
        if (NetworkUtils.isValidUrl(html)) {
            webView.loadUrl(html);
        } else {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    public AdListener getAdListener() {
        Object listener = getAd().getListener();
        return listener instanceof AdListener ? (AdListener) listener : null;
    }

    // A finished page: the ad's own page only hides the progress bar, any other is a click.
    public void handleUrl(String url) {
        progressBar.setVisibility(View.GONE);
        // The URL is compared with a fresh getHtml call: the ad's own page, returned the same each
        // time, only clears the spinner, and any other finished URL counts as a click.
        if (!url.equals(getAd().getHtml())) {
            handleClick(url);
        }
    }

    // Opens url, or the web view's current URL when null, outside the app, and dismisses.
    public void handleClick(final String url) {
        // Bridge calls arrive on a WebView thread, not the UI thread, so webView.getUrl and
        // startActivity are posted here.
        runOnUiThread(() -> {
            String target = url != null ? url : webView.getUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            dismiss();
        });
    }

    @JavascriptInterface
    public void click() {
        handleClick(null);
    }

    @JavascriptInterface
    public void reportClick() {
        click();
    }

    @JavascriptInterface
    public void closeAd() {
        dismiss();
    }

    @JavascriptInterface
    public void skipAd() {
        dismiss();
    }

    @JavascriptInterface
    public void replay() {
        // loadPage touches the WebView, so it is posted to the UI thread; it asks the ad for its
        // page again.
        runOnUiThread(this::loadPage);
    }

    @JavascriptInterface
    public void reportFinished() {
        getAd().logReward();
    }

    // Runs the bridge method named by action.
    @Deprecated
    @JavascriptInterface
    public void doAction(String action, String data) {
        // String.valueOf turns a null action into "null", which falls to default instead of
        // throwing in the switch.
        switch (String.valueOf(action)) {
            case "click":
                click();
                break;
            case "closeAd":
                closeAd();
                break;
            case "replay":
                replay();
                break;
            case "reportClick":
                reportClick();
                break;
            case "reportFinished":
                reportFinished();
                break;
            case "skipAd":
                skipAd();
                break;
            default:
                Logger.error("Unknown action: " + action);
        }
    }
}
