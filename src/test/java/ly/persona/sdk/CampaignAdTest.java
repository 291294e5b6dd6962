/*
 * Robolectric tests of CampaignAd against StubAdServer, with context, server, listener and drain
 * coming from StandInTestBase. Each test inits the SDK and binds placement-1 to the recording
 * listener. It then checks loading, folder layout, error codes, retries, cache reuse and reward
 * logging through the ad's state, the saved files and the server's request log.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import storage.FileStorage;
import util.BackgroundExecutor;

@RunWith(RobolectricTestRunner.class)
public class CampaignAdTest extends StandInTestBase {
    private CampaignAd ad;

    @Before
    public void init() {
        SdkCore.init(context, "app-key-1");
        ad = CampaignAd.getInstance("placement-1").setListener(listener);
    }

    @Test
    public void loadsAVideoCampaignAndReadsIt() throws Exception {
        ad.loadAds(1);
        drain();
        assertEquals(List.of("started"), listener.events);
        assertEquals("/campaigns?placementId=placement-1&numOfCampaigns=1", server.requests.get(0));
        assertTrue(ad.loaded);
        assertTrue(ad.isReady());
        assertTrue(ad.hasVideo());
        String impressionId = ad.getImpressionId();
        assertTrue(ad.getHtml().contains("Impression " + impressionId + "<"));
        // A video lands in a folder named after fileName and is saved under that same name, e.g.
        // video1 gives video/video1/video1.
        File video = new File(FileStorage.getVideoDir(), "video1/video1");
        assertEquals(video.getPath(), ad.getVideoUri().getPath());
        // The first of videoUrls is missing at the stand-in; the second is the one saved.
        assertEquals("placeholder video: not a real mp4\n", FileStorage.readText(video));
        // An asset is saved under its URL's last path segment, beside the video.
        assertTrue(new File(FileStorage.getVideoDir(), "video1/style.css").exists());
    }

    @Test
    public void loadsEachCampaignTypeIntoItsFolder() throws Exception {
        ad.loadAds(3);
        drain();
        assertTrue(ad.loaded);
        // playable1 holds its page and assets; playable2 holds its page and its video file
        // clip.mp4.
        for (String file : new String[]{"playable1/index.html", "playable1/style.css", "playable1/game.js",
                "playable2/index.html", "playable2/clip.mp4"}) {
            assertTrue(file, new File(FileStorage.getPlayableDir(), file).exists());
        }
        int shown = 0;
        // Each setMuted(true) marks the current campaign shown, so isReady turns false after the
        // third; the count proves all three were served.
        while (ad.isReady()) {
            CampaignResponse.Campaign current = ad.campaignCache.getCurrent();
            if (!ad.hasVideo()) {
                // A non-video campaign is served as a file URL to its saved index.html, which
                // BaseAdActivity loads with loadUrl.
                assertEquals("file://" + new File(FileStorage.getPlayableDir(), current.fileName + "/index.html"), ad.getHtml());
            }
            ad.setMuted(true);
            assertTrue(current.shown);
            shown++;
        }
        assertEquals(3, shown);
        // With every campaign shown, getCurrent finds none and getHtml returns null.
        assertNull(ad.getHtml());
    }

    @Test
    public void loadAdsReportsItsErrors() throws Exception {
        // Calls map to events in order: counts 0 and 4 and a null placement each give error 1, the
        // offline pair gives 5 then 3, the online load starts, and repeating it once loaded gives
        // 121.
        ad.loadAds(0);
        ad.loadAds(4);
        CampaignAd.getInstance(null).setListener(listener).loadAds(1);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Two calls in quick succession: the second finds the first still loading.
        BackgroundExecutor.executor.submit(() -> { ad.loadAds(1); ad.loadAds(1); }).get();
        drain();
        assertTrue(server.requests.isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ad.loadAds(1);
        drain();
        ad.loadAds(1);
        drain();
        assertEquals(List.of("error 1", "error 1", "error 1", "error 5", "error 3", "started", "error 121"), listener.events);
    }

    @Test
    public void aFailedDownloadOrAFileNameOutsideTheFoldersLeavesTheAdUnloaded() throws Exception {
        // The first campaign's page now comes from a path the load cannot fetch, so its download
        // fails.
        server.campaigns.getJSONObject(0).put("htmlUrl", "/files/gone.html");
        ad.loadAds(1);
        drain();
        assertFalse(ad.loaded);
        assertFalse(ad.isReady());
        assertEquals(List.of("started", "failed"), listener.events);
        // Three attempts: one request, then only the downloads again.
        assertEquals(1, server.count("/campaigns"));
        assertEquals(3, server.count("/files/gone.html"));

        // A fileName with .. must not be written outside the video folder; the unchanged count
        // shows that placement-2 started no download at all.
        server.campaigns.getJSONObject(0).put("fileName", "../x");
        CampaignAd other = CampaignAd.getInstance("placement-2");
        other.loadAds(1);
        drain();
        assertFalse(other.loaded);
        assertEquals(3, server.count("/files/gone.html"));
        assertFalse(new File(FileStorage.getVideoDir(), "../x").exists());
    }

    @Test
    public void shownAdsLetTheNextLoadAndOtherPlacementsReuseTheGlobalCache() throws Exception {
        ad.loadAds(1);
        drain();
        long downloads = server.count("/files/");
        CampaignAd other = CampaignAd.getInstance("placement-2");
        // placement-2 gets the same campaign, so the global cache makes it ready without a new
        // /files/ request.
        other.loadAds(1);
        drain();
        assertTrue(other.isReady());
        assertEquals(downloads, server.count("/files/"));

        ad.setMuted(true);
        assertFalse(ad.isReady());
        ad.loadNextAd();
        drain();
        // After the shown campaign, the next request lists the cached campaign id, and the new
        // current campaign is playable-1.
        assertTrue(server.requests.contains("/campaigns?placementId=placement-1&numOfCampaigns=1&cachedCampaignIds=video-1"));
        assertEquals("playable-1", ad.campaignCache.getCurrent().campaignId);
    }

    @Test
    public void rewardIsLoggedOnlyForACompletedClientCampaign() throws Exception {
        ad.loadAds(1);
        drain();
        // A fresh campaign is incomplete, so logReward writes no User rewarded line until
        // completed is set.
        assertTrue(ad.isIncomplete());
        ad.logReward();
        assertEquals(0, rewards());
        ad.campaignCache.getCurrent().completed = true;
        assertTrue(ad.isCompleted());
        assertFalse(ad.isIncomplete());
        ad.logReward();
        assertEquals(1, rewards());

        ad.setMuted(true);
        ad.loadNextAd();
        drain();
        ad.campaignCache.getCurrent().completed = true;
        ad.logReward();
        // The next campaign's rewardMethod is server, so even when completed it logs no reward and
        // the count stays 1.
        assertEquals("server", ad.campaignCache.getCurrent().rewardMethod);
        assertEquals(1, rewards());
    }

    @Test
    public void disabledAdIsNeverReady() {
        DisabledAd disabled = new DisabledAd();
        disabled.placementId = "placement-1";
        // A placement id alone doesn't make DisabledAd ready.
        assertFalse(disabled.isReady());
    }

    private static long rewards() {
        // Rewards are seen only through Robolectric's captured log messages.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains("User rewarded")).count();
    }
}
