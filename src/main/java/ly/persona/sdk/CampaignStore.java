package ly.persona.sdk;

import android.util.SparseArray;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One placement's cached campaigns by cacheKey; globalCache holds every campaign downloaded in
 * this process, so another placement reuses its files.
 */
public class CampaignStore {
    public static final ConcurrentHashMap<Integer, CampaignResponse.Campaign> globalCache = new ConcurrentHashMap<>();
    public final SparseArray<CampaignResponse.Campaign> campaigns = new SparseArray<>();

    public boolean contains(CampaignResponse.Campaign campaign) {
        return campaigns.get(campaign.cacheKey()) != null;
    }

    public boolean isGloballyCached(CampaignResponse.Campaign campaign) {
        return globalCache.containsKey(campaign.cacheKey());
    }

    public void add(CampaignResponse.Campaign campaign) {
        campaigns.put(campaign.cacheKey(), campaign);
    }

    // The first campaign not yet shown, else null.
    public CampaignResponse.Campaign getCurrent() {
        for (int index = 0; index < campaigns.size(); index++) {
            CampaignResponse.Campaign campaign = campaigns.valueAt(index);
            if (!campaign.shown) {
                return campaign;
            }
        }
        return null;
    }
}
