package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest extends StandInTestBase {
    @Test
    public void initStartsTheSdkAndSendsItsKeyWithEveryRequest() throws Exception {
        assertFalse(SdkCore.isInitialized());
        SdkCore.init(context, "app-key-1");
        assertTrue(SdkCore.isInitialized());
        assertSame(context.getApplicationContext(), SdkCore.context);
        // The key lives on the SdkEnvironment singleton, which the base class resets before each
        // test.
        assertEquals("app-key-1", SdkEnvironment.getInstance().appKey);

        CampaignAd ad = CampaignAd.getInstance("placement-1").setListener(listener);
        ad.loadAds(1);
        drain();
        // The stand-in answers 401 to a request without the appKey header.
        assertTrue(ad.isReady());
    }

    @Test
    public void loadEndsInError1BeforeInitAndWithAnEmptyKey() throws Exception {
        CampaignAd ad = CampaignAd.getInstance("placement-1").setListener(listener);
        // Loading before init must fail at once with error code 1.
        ad.loadAds(1);
        drain();
        assertEquals(List.of("error 1"), listener.events);

        // With an empty key, both loads below must still give error code 1 each, and the server
        // must see no request.
        SdkCore.init(context, "");
        ad.loadAds(1);
        drain();
        ad.loadAds(1);
        drain();
        assertEquals(List.of("error 1", "error 1", "error 1"), listener.events);
        assertTrue(server.requests.isEmpty());
    }
}
