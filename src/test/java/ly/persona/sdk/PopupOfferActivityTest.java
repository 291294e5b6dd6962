package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.Consumer;

import ads.AdCache;

@RunWith(RobolectricTestRunner.class)
public class PopupOfferActivityTest extends StandInTestBase {
    /**
     * The SDK is initialized before the activity is built, and setup() runs it through create,
     * start and resume, so the page load and show tracking have begun on return. A null
     * placementId puts a null "PopupOfferAd" extra.
     */
    private PopupOfferActivity open(String placementId) {
        SdkCore.init(context, "app-key-1");
        Intent intent = new Intent(context, PopupOfferActivity.class).putExtra("PopupOfferAd", placementId);
        return Robolectric.buildActivity(PopupOfferActivity.class, intent).setup().get();
    }

    /**
     * Built from the server's port, which is picked at random on each start, so expected URLs must
     * come from here.
     */
    private String offerPage() {
        return server.baseUrl() + "/popup?placementId=popup-1";
    }

    @Test
    public void showsTheOfferPageOverATransparentWindowAndTracksTheShowOnce() throws Exception {
        PopupOfferActivity activity = open("popup-1");
        assertEquals(offerPage(), shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(activity.webView).getJavascriptInterface("AdBridge"));
        // Color 0 is fully transparent in ARGB, so whatever lies behind the window shows through.
        assertEquals(0, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        drain();
        // Robolectric's web view does not fetch the page, so the only request recorded is the show
        // event, and opening must send it exactly once.
        assertEquals(List.of("/track?event=show&placementId=popup-1"), server.requests);
    }

    @Test
    public void theBridgeClicksClosesAndReplays() throws Exception {
        // Three bridge entry points, each expected to open the offer page in an outside
        // ACTION_VIEW intent and then finish the popup.
        List<Consumer<PopupOfferActivity>> clicks = List.of(a -> a.click(), a -> a.reportClick(), a -> a.click("offer"));
        for (Consumer<PopupOfferActivity> click : clicks) {
            PopupOfferActivity activity = open("popup-1");
            click.accept(activity);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(offerPage(), opened.getDataString());
            assertTrue(activity.isFinishing());
        }
        drain();
        // count matches by prefix, so the three activities together must have sent three click
        // events.
        assertEquals(3, server.count("/track?event=click&placementId=popup-1"));

        // The third close path goes through doAction with the name "closeAd" and a null argument.
        List<Consumer<PopupOfferActivity>> closes = List.of(a -> a.closeAd(), a -> a.skipAd(), a -> a.doAction("closeAd", null));
        for (Consumer<PopupOfferActivity> close : closes) {
            PopupOfferActivity activity = open("popup-1");
            close.accept(activity);
            assertTrue(activity.isFinishing());
        }

        PopupOfferActivity activity = open("popup-1");
        // Loading a blank page first proves that replay() loads the offer page again, rather than
        // the test seeing the first load.
        activity.webView.loadUrl("about:blank");
        activity.replay();
        assertEquals(offerPage(), shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.reportFinished();
        // reportFinished must log the placement id followed by "Ad finished".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("popup-1: Ad finished")));
    }

    @Test
    public void aFinishedPageElsewhereIsOpenedOutsideTheApp() {
        PopupOfferActivity activity = open("popup-1");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // When the offer page itself finishes, the progress bar hides and the popup neither starts
        // anything nor closes.
        client.onPageFinished(activity.webView, offerPage());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Any other finished URL is handed to an outside activity and the popup closes.
        client.onPageFinished(activity.webView, "https://offer.example/landing");
        assertEquals("https://offer.example/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyPlacementOrAPageErrorReachesTheListener() {
        // The same listener is put on AdCache entries under both the empty id and "popup-1", so
        // errors for either placement land in listener.events.
        for (String placementId : new String[]{"", "popup-1"}) {
            AdCache ad = new AdCache().setListener(listener);
            ad.placementId = placementId;
            AdCache.instances.put(placementId, ad);
        }
        // A missing placement id must close the popup at once and report error code 1.
        assertTrue(open(null).isFinishing());
        assertEquals(List.of("error 1"), listener.events);

        PopupOfferActivity activity = open("popup-1");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; such a page error must report error code 3 and
        // leave the popup open.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "host lookup", offerPage());
        assertEquals(List.of("error 1", "error 3"), listener.events);
        assertFalse(activity.isFinishing());
    }
}
