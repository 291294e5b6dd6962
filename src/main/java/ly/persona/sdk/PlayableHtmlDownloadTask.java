package ly.persona.sdk;

import java.io.File;
import java.util.Set;

// The page of a playable that has a video file.
class PlayableHtmlDownloadTask extends HtmlDownloadTask {
    PlayableHtmlDownloadTask(String htmlUrl, CampaignResponse.Campaign campaign, File folder, Set<Boolean> results) {
        super(htmlUrl, campaign, folder, results);
    }
}
