/*
 * Saves one asset URL into the campaign folder under its last path segment; a failure reaches the
 * shared results through DownloadTask.run.
 */
package ly.persona.sdk;

import java.io.File;
import java.io.IOException;
import java.util.Set;

class AssetDownloadTask extends DownloadTask {
    private final String assetUrl;

    AssetDownloadTask(String assetUrl, File folder, CampaignResponse.Campaign campaign, Set<Boolean> results) {
        super(campaign, folder, results);
        this.assetUrl = assetUrl;
    }

    @Override
    void download() throws IOException {
        saveAsset(assetUrl);
    }
}
