/*
 * Drives the SDK as an app would. It points requests at StubAdServer and inits the SDK. For each
 * of two placements it loads, prints, calls setMuted(true) and loadNextAd, then prints again.
 * Finally it opens the popup activity and lists the tracking calls the server saw. Each step that
 * starts SDK work is followed by waitForSdk, so the output reflects finished work.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.StubAdServer;
import common.AdError;
import listener.AdListener;
import ly.persona.sdk.CampaignAd;
import ly.persona.sdk.PopupOfferActivity;
import ly.persona.sdk.SdkCore;
import util.BackgroundExecutor;

/**
 * The example app, hosted by Robolectric: mvn -B -q test -Dtest=ExampleApp
 * It uses the SDK as an app does, against the stand-in ad server, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer();
        // Must be set before any request runs; ApiRequest reads it in each getUrl.
        System.setProperty("sdk.baseUrl", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        SdkCore.init(app, "example-app-key");

        for (String placementId : new String[]{"rewarded-1", "playable-1"}) {
            CampaignAd ad = CampaignAd.getInstance(placementId).setListener(new PrintingListener(placementId));
            // rewarded-1 asks for one campaign, playable-1 for two.
            ad.loadAds(placementId.equals("rewarded-1") ? 1 : 2);
            waitForSdk();
            print(ad);
            ad.setMuted(true);
            ad.loadNextAd();
            waitForSdk();
            System.out.println(placementId + " after setMuted(true) and loadNextAd():");
            print(ad);
        }

        Intent intent = new Intent(app, PopupOfferActivity.class).putExtra("PopupOfferAd", "popup-1");
        // setup drives the activity from onCreate to resume; the extra carries the placement id
        // popup-1.
        PopupOfferActivity popup = Robolectric.buildActivity(PopupOfferActivity.class, intent).setup().get();
        waitForSdk();
        System.out.println("popup web view loaded: " + shadowOf(popup.webView).getLastLoadedUrl());
        System.out.println("tracking calls at the stand-in: " + server.requests.stream().filter(r -> r.startsWith("/track")).toList());
        server.stop();
    }

    private static void print(CampaignAd ad) {
        String html = ad.getHtml();
        // The page is cut to 80 characters, e.g. a 200-character page prints its first 80 and a
        // shorter one prints whole; null prints as null.
        System.out.println(ad.placementId + ": isReady=" + ad.isReady() + " hasVideo=" + ad.hasVideo()
                + " impressionId=" + ad.getImpressionId() + " videoUri=" + ad.getVideoUri()
                + " html=" + (html == null ? null : html.substring(0, Math.min(80, html.length()))));
    }

    // The SDK works on its background executor and calls back on the main looper.
    private static void waitForSdk() throws Exception {
        // An empty task waited on here finishes only after every task queued before it, since the
        // executor has one thread working in order; idle then runs the callbacks those tasks
        // posted to the main looper.
        BackgroundExecutor.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class PrintingListener implements AdListener {
        private final String placementId;

        PrintingListener(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onLoadStarted() {
            System.out.println(placementId + ": onLoadStarted");
        }

        @Override
        public void onLoadFailed(Throwable cause) {
            System.out.println(placementId + ": onLoadFailed " + cause.getMessage());
        }

        @Override
        public void onAdError(AdError error) {
            System.out.println(placementId + ": onAdError " + error);
        }
    }
}
