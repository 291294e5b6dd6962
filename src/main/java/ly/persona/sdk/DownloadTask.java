package ly.persona.sdk;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * A download of a campaign's files into its folder. A failed download adds false to the shared
 * results, which cacheCampaigns reads once every task has ended.
 */
abstract class DownloadTask implements Runnable {
    final CampaignResponse.Campaign campaign;
    final File folder;
    private final Set<Boolean> results;

    DownloadTask(CampaignResponse.Campaign campaign, File folder, Set<Boolean> results) {
        this.campaign = campaign;
        this.folder = folder;
        this.results = results;
    }

    abstract void download() throws IOException;

    @Override
    public void run() {
        try {
            download();
        } catch (Throwable t) {
            SdkEnvironment.getInstance().network.logError(t, "Download of " + campaign.campaignId + " failed");
            results.add(false);
        }
    }

    void save(String url, File file) throws IOException {
        SdkEnvironment.getInstance().network.getClient().download(url, file);
    }

    // Saves url in the folder under its last path segment.
    void saveAsset(String url) throws IOException {
        save(url, new File(folder, Uri.parse(url).getLastPathSegment()));
    }
}
