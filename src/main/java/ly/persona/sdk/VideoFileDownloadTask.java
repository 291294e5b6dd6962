package ly.persona.sdk;

import java.io.File;
import java.util.Set;

// A playable's videoUrl, saved under its last path segment.
class VideoFileDownloadTask extends AssetDownloadTask {
    VideoFileDownloadTask(CampaignResponse.Campaign campaign, File folder, Set<Boolean> results) {
        super(campaign.videoUrl, folder, campaign, results);
    }
}
