package ads;

/**
 * What an ad activity asks of the ad that it shows.
 */
public interface AdInterface {
    String getPlacementId();

    Object getListener();

    String getHtml();

    void logReward();
}
