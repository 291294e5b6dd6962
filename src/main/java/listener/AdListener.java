package listener;

import common.AdError;

/**
 * Implemented by the app; every callback comes on the main looper.
 */
public interface AdListener {
    void onLoadStarted();

    void onLoadFailed(Throwable cause);

    void onAdError(AdError error);
}
