/*
 * Fetches ad campaigns for a placement, downloads each campaign's files to local storage, and
 * exposes the current cached campaign as HTML or a video URI. loadAds checks its input and state,
 * sets loading, and runs cacheCampaigns on the background executor. cacheCampaigns requests
 * campaigns, skips any already in this instance's store or in the shared global cache, downloads
 * the rest with small thread pools, and records the outcome in loaded. getInstance keeps one
 * instance per placement id in a shared map. The getters read campaignCache.getCurrent(), so their
 * results follow whatever campaign the store currently points to.
 */
package ly.persona.sdk;

import ads.ApiRequest;
import ads.BaseAd;
import util.BackgroundExecutor;
import util.NetworkUtils;
import common.AdError;
import common.RequestParams;
import listener.AdListener;
import storage.FileStorage;
import logging.Logger;
import com.facebook.appevents.CollectionUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class CampaignAd extends BaseAd<CampaignAd, AdListener> {
    /**
     * One instance per placement id. getInstance maps a null id to the empty string before lookup
     * because ConcurrentHashMap rejects null keys.
     */
    public static final Map<String, CampaignAd> instances = new ConcurrentHashMap<>();
    /**
     * Per-instance store of downloaded campaigns. Its getCurrent() drives isReady, getHtml and the
     * other getters, and its ids are sent back to the server as cachedCampaignIds.
     */
    public final CampaignStore campaignCache = new CampaignStore();

    /**
     * Blocks the calling thread for the whole request and all downloads, which is why loadAds runs
     * it on the background executor. A pass succeeds only when every campaign in the response ends
     * up cached; loaded is set from that, and loading is cleared at the end.
     */
    public static void cacheCampaigns(CampaignAd instance, int count) {
        instance.loading = true;
        boolean cached = false;
        // The counter goes 3, 2, 1, 0, so there are at most three passes. A failed request leaves
        // the response null and the next pass requests again; when the request worked but
        // downloads failed, only the downloads are repeated.
        int attemptsLeft = 3;
        CampaignResponse campaignsResponse = null;
        boolean notCached;
        // Up to three attempts; a response fetched once is reused by later attempts.
        while (true) {
            // Computed at the top of each pass, so at exit it mirrors the final value of cached
            // and later decides whether the retry alarm is scheduled.
            notCached = !cached;
            if (!notCached || attemptsLeft <= 0) {
                break;
            }
            if (campaignsResponse == null) {
                NetworkHelper networkHelper = SdkEnvironment.getInstance().network;
                String placementId = instance.placementId;
                CampaignStore store = instance.campaignCache;
                // Ids of campaigns this instance already holds are sent as repeated
                // cachedCampaignIds parameters. Null entries and empty ids are dropped.
                ArrayList<String> cachedIds = new ArrayList<>();
                for (int index = 0; index < store.campaigns.size(); index++) {
                    CampaignResponse.Campaign valueAt = store.campaigns.valueAt(index);
                    if (valueAt != null && !TextUtils.isEmpty(valueAt.campaignId)) {
                        cachedIds.add(valueAt.campaignId);
                    }
                }
                try {
                    String connectionType = NetworkUtils.getConnectionType();
                    ApiRequest apiRequest = new ApiRequest("GET", "/campaigns");
                    apiRequest.baseUrl = "https://sdk.adserver.example/api";
                    apiRequest.addHeaders(networkHelper.headers);
                    apiRequest.tag = "CAMPAIGNS";
                    RequestParams requestParams = new RequestParams();
                    if (!TextUtils.isEmpty(connectionType)) {
                        requestParams.params.add(requestParams.new Param("connectionType", connectionType));
                    }
                    if (!TextUtils.isEmpty(placementId)) {
                        requestParams.params.add(requestParams.new Param("placementId", placementId));
                    }
                    // count is the numOfCampaigns value that loadAds has already checked to be
                    // between 1 and 3.
                    requestParams.params.add(requestParams.new Param("numOfCampaigns", String.valueOf(count)));
                    if (CollectionUtils.isNotEmpty(cachedIds)) {
                        for (String cachedId : cachedIds) {
                            if (!TextUtils.isEmpty(cachedId)) {
                                requestParams.params.add(requestParams.new Param("cachedCampaignIds", cachedId));
                            }
                        }
                    }
                    apiRequest.params = requestParams;
                    campaignsResponse = CampaignResponse.parse(networkHelper.getClient().execute(apiRequest));
                    networkHelper.logResponse(campaignsResponse, apiRequest);
                } catch (Throwable t) {
                    // Any failure, parsing included, is logged and leaves the response null, so
                    // the next pass repeats the request.
                    networkHelper.logError(t, "Request of get campaign failed");
                }
            }
            // A missing or empty campaign list leaves cached false, which counts as a failed pass.
            if (campaignsResponse != null && CollectionUtils.isNotEmpty(campaignsResponse.campaigns)) {
                instance.log("Got Campaign entity");
                for (int index = 0; index < campaignsResponse.campaigns.size(); index++) {
                    CampaignResponse.Campaign campaign = campaignsResponse.campaigns.valueAt(index);
                    instance.log(campaign.isVideo() ? "Try to cache campaign video" : "Try to cache campaign playable html");
                    // A campaign with no type, impression id or file name is treated as not cached
                    // and ends this pass. The same happens when its file name resolves outside
                    // either the video or the playable directory.
                    if (!TextUtils.isEmpty(campaign.type) && !TextUtils.isEmpty(campaign.impressionId)
                            && !TextUtils.isEmpty(campaign.fileName)
                            && staysInside(FileStorage.getVideoDir(), new File(FileStorage.getVideoDir(), campaign.fileName))
                            && staysInside(FileStorage.getPlayableDir(), new File(FileStorage.getPlayableDir(), campaign.fileName))) {
                        // A campaign is reused without downloading when it is already in this
                        // store or, failing that, in the global cache shared by all instances. A
                        // global hit is copied into this store.
                        cached = instance.campaignCache.contains(campaign);
                        if (!cached) {
                            cached = instance.campaignCache.isGloballyCached(campaign);
                            if (cached) {
                                instance.campaignCache.add(campaign);
                            } else {
                                // The non-empty check above guarantees type is not null here. A
                                // type other than rewardedVideo or playable downloads nothing and
                                // fails the pass.
                                String type = campaign.type;
                                boolean downloaded = false;
                                if (type.equals("rewardedVideo")) {
                                    try {
                                        File videoFolder = new File(FileStorage.getVideoDir(), campaign.fileName);
                                        if (!videoFolder.exists()) {
                                            videoFolder.mkdirs();
                                        }
                                        if (CollectionUtils.isNotEmpty(campaign.videoUrls)) {
                                            // The set starts with one entry, and success is read
                                            // as its size still being one after the tasks end.
                                            // Adding true again changes nothing, while any other
                                            // value a task adds counts as failure.
                                            CopyOnWriteArraySet copyOnWriteArraySet = new CopyOnWriteArraySet();
                                            copyOnWriteArraySet.add(true);
                                            // shutdown followed by an unbounded awaitTermination
                                            // makes this thread wait for both tasks to finish
                                            // before the result is read.
                                            ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(3);
                                            newFixedThreadPool.execute(new VideoDownloadTask(campaign, videoFolder, copyOnWriteArraySet));
                                            newFixedThreadPool.execute(new VideoAssetDownloadTask(campaign, videoFolder, copyOnWriteArraySet));
                                            newFixedThreadPool.shutdown();
                                            newFixedThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                                            downloaded = copyOnWriteArraySet.size() == 1;
                                        }
                                    } catch (Throwable t) {
                                        SdkEnvironment.getInstance().network.logError(t, "Download video is failed");
                                    }
                                } else if (type.equals("playable")) {
                                    // A playable without a video URL needs its HTML plus every
                                    // asset URL. An empty asset list leaves downloaded false.
                                    if (TextUtils.isEmpty(campaign.videoUrl)) {
                                        try {
                                            String htmlUrl = campaign.htmlUrl;
                                            if (!TextUtils.isEmpty(htmlUrl)) {
                                                File file = new File(FileStorage.getPlayableDir(), campaign.fileName);
                                                if (!file.exists()) {
                                                    file.mkdirs();
                                                }
                                                List<String> list = campaign.assetUrls;
                                                if (CollectionUtils.isNotEmpty(list)) {
                                                    CopyOnWriteArraySet copyOnWriteArraySet = new CopyOnWriteArraySet();
                                                    copyOnWriteArraySet.add(true);
                                                    ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(3);
                                                    for (String assetUrl : list) {
                                                        // One task per asset URL, all sharing the same
                                                        // result set, with at most three running at once.
                                                        newFixedThreadPool.execute(new AssetDownloadTask(assetUrl, file, campaign, copyOnWriteArraySet));
                                                    }
                                                    newFixedThreadPool.execute(new HtmlDownloadTask(htmlUrl, campaign, file, copyOnWriteArraySet));
                                                    newFixedThreadPool.shutdown();
                                                    newFixedThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                                                    downloaded = copyOnWriteArraySet.size() == 1;
                                                }
                                            }
                                        } catch (Throwable t) {
                                            SdkEnvironment.getInstance().network.logError(t, "Download playable files are failed");
                                        }
                                    } else {
                                        // A playable with a video URL downloads that video next to
                                        // its HTML in the playable folder.
                                        try {
                                            String htmlUrl = campaign.htmlUrl;
                                            if (!TextUtils.isEmpty(htmlUrl)) {
                                                File file = new File(FileStorage.getPlayableDir(), campaign.fileName);
                                                if (!file.exists()) {
                                                    file.mkdirs();
                                                }
                                                if (!TextUtils.isEmpty(campaign.videoUrl)) {
                                                    CopyOnWriteArraySet copyOnWriteArraySet = new CopyOnWriteArraySet();
                                                    copyOnWriteArraySet.add(true);
                                                    ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(3);
                                                    newFixedThreadPool.execute(new VideoFileDownloadTask(campaign, file, copyOnWriteArraySet));
                                                    newFixedThreadPool.execute(new PlayableHtmlDownloadTask(htmlUrl, campaign, file, copyOnWriteArraySet));
                                                    newFixedThreadPool.shutdown();
                                                    newFixedThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                                                    downloaded = copyOnWriteArraySet.size() == 1;
                                                }
                                            }
                                        } catch (Throwable t) {
                                            SdkEnvironment.getInstance().network.logError(t, "Download playable files are failed");
                                        }
                                    }
                                }
                                // After a successful download the campaign is put in the global
                                // cache under cacheKey(), unless another instance already put it
                                // there, and is then added to this store.
                                cached = downloaded;
                                if (cached) {
                                    if (!instance.campaignCache.isGloballyCached(campaign)) {
                                        CampaignStore.globalCache.put(campaign.cacheKey(), campaign);
                                        Logger.debug("CAMPAIGNS", "added Entry to global cache: " + campaign.cacheKey());
                                    }
                                    instance.campaignCache.add(campaign);
                                }
                            }
                        }
                    } else {
                        cached = false;
                    }
                    // The first campaign that is not cached ends this pass, so one failure among
                    // several campaigns fails the whole pass.
                    if (!cached) {
                        break;
                    }
                }
            }
            // The guard keeps the counter from going below zero.
            if (attemptsLeft != 0) {
                attemptsLeft--;
            }
        }
        instance.loading = false;
        // A successful pass ends the loop with cached true, so loaded reflects the last pass only.
        instance.loaded = cached;
        instance.log(instance.loaded ? "Campaign caching is finished" : "Campaign caching failed");
        // Locking on the receiver class makes the timerStarted check-and-set atomic across
        // instances loading at the same time, so at most one repeating alarm is registered.
        synchronized (CampaignAlarmReceiver.class) {
            Logger.debug("CampaignAlarmReceiver", "start(): " + notCached);
            // The hourly alarm is only scheduled when caching did not succeed.
            if (notCached) {
                try {
                    if (!CampaignAlarmReceiver.timerStarted) {
                        Context applicationContext = SdkCore.context.getApplicationContext();
                        long currentTimeMillis = System.currentTimeMillis();
                        CampaignAlarmReceiver.timerStarted = true;
                        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(applicationContext, CampaignAlarmReceiver.class);
                        intent.setAction("CAMPAIGN_ALARM_ACTION");
                        // The first trigger is now, then every hour. Request code 9 identifies
                        // this broadcast.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeMillis, AlarmManager.INTERVAL_HOUR,
                                PendingIntent.getBroadcast(applicationContext, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        Logger.debug("CampaignAlarmReceiver", "timerStarted");
                    }
                } catch (Throwable t) {
                    SdkEnvironment.getInstance().network.logError(t, "Can't start CampaignAlarmReceiver");
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, which removes .. segments, then requires the target to
     * start with the base plus a separator. With base /data/v, the name ../x gives /data/x and
     * fails, while abc gives /data/v/abc and passes. The added separator stops a sibling such as
     * /data/vx from matching. An IOException counts as outside.
     */
    private static boolean staysInside(Object baseDir, File target) {
        try {
            String base = new File(String.valueOf(baseDir)).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The unlocked read serves the common case. The repeated check inside the lock on
     * CampaignAd.class makes two threads asking for the same new id share one instance.
     */
    public static CampaignAd getInstance(String placementId) {
        if (placementId == null) {
            placementId = "";
        }
        Map<String, CampaignAd> instances = CampaignAd.instances;
        CampaignAd ad = null;
        if (instances.containsKey(placementId)) {
            ad = instances.get(placementId);
        }
        if (ad == null) {
            synchronized (CampaignAd.class) {
                if (instances.containsKey(placementId)) {
                    ad = instances.get(placementId);
                }
                if (ad == null) {
                    ad = new CampaignAd();
                    ad.placementId = placementId;
                    instances.put(placementId, ad);
                }
            }
        }
        return ad;
    }

    @Override
    public String getHtml() {
        boolean ready = isReady();
        String data = null;
        if (ready) {
            CampaignResponse.Campaign campaign = this.campaignCache.getCurrent();
            if (campaign.isVideo()) {
                try {
                    File folder = new File(FileStorage.getVideoDir(), campaign.fileName);
                    data = FileStorage.readText(new File(folder, "index.html"));
                    String replaced = campaign.impressionId;
                    // Pattern.quote is needed because braces are regex metacharacters; unquoted,
                    // the placeholder would not compile as a pattern.
                    data = data.replaceAll(Pattern.quote("{{impressionId}}"), replaced);
                } catch (Throwable t) {
                    // A failure is only printed, and data keeps the last value assigned: null if
                    // the file could not be read.
                    t.printStackTrace();
                }
            } else {
                File folder = new File(FileStorage.getPlayableDir(), campaign.fileName);
                File file = new File(folder, "index.html");
                if (file.exists()) {
                    data = "file://" + Uri.fromFile(file).getPath();
                } else {
                    data = "";
                }
            }
        }
        return data;
    }

    @Override
    public boolean isReady() {
        // All three conditions must hold. An instance with an empty placementId never becomes
        // ready, even with a campaign in the store.
        return SdkCore.isInitialized() && this.campaignCache.getCurrent() != null && !TextUtils.isEmpty(this.placementId);
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        CampaignResponse.Campaign campaign = this.campaignCache.getCurrent();
        // Muting marks the current campaign as shown, which is the condition loadAds checks before
        // it will fetch more. Unmuting leaves the flag as it is.
        if (muted && campaign != null) {
            campaign.shown = true;
        }
    }

    @Override
    public void logReward() {
        // Logs only completed campaigns whose rewardMethod equals client, ignoring case. Other
        // reward methods produce nothing here.
        if (this.campaignCache.getCurrent() != null && this.campaignCache.getCurrent().isCompleted()) {
            CampaignResponse.Campaign campaign = this.campaignCache.getCurrent();
            if ("client".equalsIgnoreCase(campaign.rewardMethod)) {
                log("User rewarded: Impression{impressionId='" + campaign.impressionId + "', type='" + campaign.type
                        + "', rewardMethod='" + campaign.rewardMethod + "', adUnitType='" + campaign.adUnitType
                        + "', rewardAmount=" + campaign.rewardAmount + "}");
            }
        }
    }

    @Override
    public void loadNextAd() {
        // Requests a single campaign, so every check in loadAds applies.
        loadAds(1);
    }

    public String getImpressionId() {
        return this.campaignCache.getCurrent() != null ? this.campaignCache.getCurrent().impressionId : null;
    }

    public Uri getVideoUri() {
        CampaignResponse.Campaign current = this.campaignCache.getCurrent();
        String fName = current != null ? current.fileName : null;
        if (!isReady() || TextUtils.isEmpty(fName)) {
            return null;
        }
        // The video file sits in a folder named after the file and has that same name: file name
        // abc gives videoDir/abc/abc.
        File file = new File(new File(FileStorage.getVideoDir(), fName), fName);
        return Uri.fromFile(file);
    }

    public boolean isIncomplete() {
        return !isCompleted();
    }

    public boolean isCompleted() {
        return this.campaignCache.getCurrent() != null && this.campaignCache.getCurrent().isCompleted();
    }

    public boolean hasVideo() {
        return this.campaignCache.getCurrent() != null && this.campaignCache.getCurrent().isVideo();
    }

    public void loadAds(final int count) {
        // The checks run in a fixed order and only the first failure is reported through
        // notifyError. A count outside 1 to 3, an uninitialized SDK and an empty placement id give
        // code 1, a load already running gives code 5, and an unshown cached campaign gives code
        // 121.
        if (count < 1 || count > 3) {
            notifyError(new AdError(1, "numOfCampaigns should be: 0 < numOfCampaigns <= 3"));
        } else if (!SdkCore.isInitialized()) {
            notifyError(new AdError(1, "You should initialize sdk first."));
        } else if (TextUtils.isEmpty(this.placementId)) {
            notifyError(new AdError(1, "placementId should not be empty."));
        } else if (this.loading) {
            notifyError(new AdError(5, "This ad is loading now, please wait some while"));
        } else {
            CampaignResponse.Campaign campaign = this.campaignCache.getCurrent();
            boolean canLoad = true;
            // A cached campaign still waiting to be shown blocks further loads. With no current
            // campaign, loading is allowed.
            if (campaign != null && !campaign.shown) {
                canLoad = false;
            }
            if (!canLoad) {
                notifyError(new AdError(121, "Please show an cached ad in order to load more"));
            } else {
                Runnable loader = new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            // Runs on the background executor. Each early exit clears loading
                            // itself because cacheCampaigns, which clears it otherwise, is not
                            // reached.
                            boolean networkAvailable = NetworkHelper.isNetworkAvailable(SdkCore.context);
                            Handler handler = null;
                            if (!networkAvailable) {
                                CampaignAd.this.loading = false;
                                CampaignAd.this.loaded = false;
                                CampaignAd.this.notifyError(new AdError(3, "No network"));
                            } else if (TextUtils.isEmpty(SdkEnvironment.getInstance().appKey)) {
                                CampaignAd.this.loading = false;
                                CampaignAd.this.notifyError(new AdError(1, "You should initialize sdk first."));
                            } else {
                                // Listener callbacks are posted to the main looper while caching
                                // runs here on the background thread. So onLoadStarted is queued
                                // before caching starts, and the failure check below is queued
                                // after caching ends.
                                handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        AdListener adListener = CampaignAd.this.listener;
                                        if (adListener != null) {
                                            adListener.onLoadStarted();
                                        }
                                    }
                                });
                                CampaignAd.cacheCampaigns(CampaignAd.this, count);
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        AdListener adListener = CampaignAd.this.listener;
                                        // Only failure is reported here; a successful load
                                        // produces no callback in this method.
                                        if (adListener != null && !CampaignAd.this.loaded) {
                                            adListener.onLoadFailed(new RuntimeException("No ads available now"));
                                        }
                                    }
                                });
                            }
                        } catch (Throwable t) {
                            // Any throwable, including one from cacheCampaigns, resets both flags
                            // and is reported as code 2.
                            CampaignAd.this.loading = false;
                            CampaignAd.this.loaded = false;
                            CampaignAd.this.notifyError(new AdError(2, "loadAd", t));
                        }
                    }
                };
                // Set before the task starts, so that a second call meets error 5.
                this.loading = true;
                BackgroundExecutor.executor.execute(loader);
            }
        }
    }
}
