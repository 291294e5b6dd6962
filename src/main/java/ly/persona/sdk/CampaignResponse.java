/*
 * Parses the JSON answer listing campaigns into Campaign objects keyed by position, so key 0 is
 * the first campaign the server sent. Fields are read leniently: a missing string becomes null, a
 * missing list becomes empty, and a missing rewardAmount becomes 0. Only completed and shown
 * change after parsing, and cacheKey lets stores match the same campaign across answers and
 * placements.
 */
package ly.persona.sdk;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The ad server's answer to GET /campaigns: {"campaigns":[{...}]}, kept in response order.
 */
public class CampaignResponse {
    public final SparseArray<Campaign> campaigns = new SparseArray<>();

    public static CampaignResponse parse(String json) throws JSONException {
        CampaignResponse response = new CampaignResponse();
        // A body that isn't a JSON object, or that lacks "campaigns", throws JSONException to the
        // caller; an empty array gives no campaigns.
        JSONArray array = new JSONObject(json).getJSONArray("campaigns");
        for (int index = 0; index < array.length(); index++) {
            response.campaigns.put(index, new Campaign(array.getJSONObject(index)));
        }
        return response;
    }

    public static class Campaign {
        public final String campaignId;
        public final String type;
        public final String impressionId;
        public final String fileName;
        public final List<String> videoUrls;
        public final String videoUrl;
        public final String htmlUrl;
        public final List<String> assetUrls;
        public final String rewardMethod;
        public final String adUnitType;
        public final int rewardAmount;
        // Set by the app's player when the campaign has played to its end.
        public volatile boolean completed;
        public volatile boolean shown;

        Campaign(JSONObject json) {
            campaignId = json.optString("campaignId", null);
            type = json.optString("type", null);
            impressionId = json.optString("impressionId", null);
            fileName = json.optString("fileName", null);
            videoUrls = strings(json.optJSONArray("videoUrls"));
            videoUrl = json.optString("videoUrl", null);
            htmlUrl = json.optString("htmlUrl", null);
            assetUrls = strings(json.optJSONArray("assetUrls"));
            rewardMethod = json.optString("rewardMethod", null);
            adUnitType = json.optString("adUnitType", null);
            // optInt gives 0 for a missing or non-numeric value.
            rewardAmount = json.optInt("rewardAmount");
        }

        private static List<String> strings(JSONArray array) {
            List<String> list = new ArrayList<>();
            for (int index = 0; array != null && index < array.length(); index++) {
                // Non-string elements become text, e.g. [1,"a"] gives ["1","a"].
                list.add(array.optString(index));
            }
            return list;
        }

        public boolean isVideo() {
            return "rewardedVideo".equals(type);
        }

        public boolean isCompleted() {
            return completed;
        }

        public int cacheKey() {
            // Only campaignId and fileName count, so two campaigns that share both map to one
            // entry in CampaignStore and its globalCache, even if their URLs differ; nulls are
            // allowed.
            return Objects.hash(campaignId, fileName);
        }
    }
}
