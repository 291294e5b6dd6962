/*
 * A DownloadTask that makes a single save for a campaign page; an earlier index.html is
 * overwritten because Client.download copies with REPLACE_EXISTING, and a failure is recorded by
 * run.
 */
package ly.persona.sdk;

import java.io.File;
import java.io.IOException;
import java.util.Set;

// The campaign's page, saved as <folder>/index.html.
class HtmlDownloadTask extends DownloadTask {
    private final String htmlUrl;

    HtmlDownloadTask(String htmlUrl, CampaignResponse.Campaign campaign, File folder, Set<Boolean> results) {
        super(campaign, folder, results);
        this.htmlUrl = htmlUrl;
    }

    @Override
    void download() throws IOException {
        save(htmlUrl, new File(folder, "index.html"));
    }
}
