package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignAlarmReceiverTest extends StandInTestBase {
    @Test
    public void aFailedLoadSchedulesOneHourlyAlarmThatLoadsAgain() throws Exception {
        SdkCore.init(context, "app-key-1");
        // The list is copied before it is emptied in place, so the first campaign is kept for
        // restoring later.
        JSONArray campaigns = new JSONArray(server.campaigns.toString());
        while (server.campaigns.length() > 0) {
            server.campaigns.remove(0);
        }
        CampaignAd ad = CampaignAd.getInstance("placement-1");
        ad.loadAds(1);
        drain();
        // A second placement fails as well, yet the count below must still be 1, so further
        // failures must not add alarms.
        CampaignAd.getInstance("placement-2").loadAds(1);
        drain();
        assertFalse(ad.isReady());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // 3600000 ms is 60 × 60 × 1000, one hour.
        assertEquals(3600000L, scheduled.get(0).interval);

        server.campaigns.put(campaigns.get(0));
        // Sending the PendingIntent by hand stands for the alarm firing. Its broadcast runs when
        // the main looper idles, and drain() then completes the reload it starts.
        scheduled.get(0).operation.send();
        shadowOf(context.getMainLooper()).idle();
        drain();
        assertTrue(ad.isReady());
    }
}
