package ly.persona.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import adserver.StubAdServer;
import ads.AdCache;
import common.AdError;
import listener.AdListener;
import util.BackgroundExecutor;

/**
 * Starts the stand-in ad server for each test, points the SDK at it and clears the SDK's state.
 */
public abstract class StandInTestBase {
    protected Context context;
    protected final Events listener = new Events();
    protected StubAdServer server;

    @Before
    public void startStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new StubAdServer();
        System.setProperty("sdk.baseUrl", server.baseUrl());
        SdkCore.context = null;
        SdkEnvironment.getInstance().appKey = null;
        SdkEnvironment.getInstance().network.headers.clear();
        CampaignAd.instances.clear();
        AdCache.instances.clear();
        CampaignStore.globalCache.clear();
        CampaignAlarmReceiver.timerStarted = false;
    }

    @After
    public void stopStandIn() {
        System.clearProperty("sdk.baseUrl");
        server.stop();
    }

    // Waits for the SDK's background work, then runs what it posted to the main looper.
    protected static void drain() throws Exception {
        BackgroundExecutor.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A listener that records its callbacks as words.
    protected static class Events implements AdListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onLoadStarted() {
            events.add("started");
        }

        @Override
        public void onLoadFailed(Throwable cause) {
            events.add("failed");
        }

        @Override
        public void onAdError(AdError error) {
            events.add("error " + error.code);
        }
    }
}
