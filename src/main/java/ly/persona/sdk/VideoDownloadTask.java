/*
 * Tries a video campaign's URLs in turn, so one failing URL does not fail the campaign.
 */
package ly.persona.sdk;

import java.io.File;
import java.io.IOException;
import java.util.Set;

// The first of the campaign's videoUrls that downloads, saved as <folder>/<fileName>.
class VideoDownloadTask extends DownloadTask {
    VideoDownloadTask(CampaignResponse.Campaign campaign, File folder, Set<Boolean> results) {
        super(campaign, folder, results);
    }

    @Override
    void download() throws IOException {
        IOException failure = null;
        for (String url : campaign.videoUrls) {
            try {
                save(url, new File(folder, campaign.fileName));
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        // Reached only when each URL failed: the last error is rethrown, and an empty list throws
        // null, a NullPointerException that run also records as a failure.
        throw failure;
    }
}
