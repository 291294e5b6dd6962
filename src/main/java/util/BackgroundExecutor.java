package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread that runs the SDK's network work, one task after another.
 */
public final class BackgroundExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BackgroundExecutor() {
    }
}
