package ly.persona.sdk;

import java.io.File;
import java.io.IOException;
import java.util.Set;

// A video campaign's page as <folder>/index.html, and each of its assets.
class VideoAssetDownloadTask extends DownloadTask {
    VideoAssetDownloadTask(CampaignResponse.Campaign campaign, File folder, Set<Boolean> results) {
        super(campaign, folder, results);
    }

    @Override
    void download() throws IOException {
        save(campaign.htmlUrl, new File(folder, "index.html"));
        for (String url : campaign.assetUrls) {
            saveAsset(url);
        }
    }
}
