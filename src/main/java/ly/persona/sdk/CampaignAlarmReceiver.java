package ly.persona.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives the hourly alarm that CampaignAd.cacheCampaigns schedules after a failed load, and
 * loads again each placement that is neither loaded nor loading.
 */
public class CampaignAlarmReceiver extends BroadcastReceiver {
    public static boolean timerStarted;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"CAMPAIGN_ALARM_ACTION".equals(intent.getAction())) {
            return;
        }
        for (CampaignAd ad : new ArrayList<>(CampaignAd.instances.values())) {
            if (!ad.loaded && !ad.loading) {
                ad.loadNextAd();
            }
        }
    }
}
