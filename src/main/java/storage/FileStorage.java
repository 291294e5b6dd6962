/*
 * Names the video and playable folders under the app's files dir and reads a file as UTF-8 text.
 * The folders are only computed, not created, and each call reads SdkCore.context, so init must
 * come first.
 */
package storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ly.persona.sdk.SdkCore;

/**
 * Where downloaded campaigns are kept: folders under the app's files dir.
 */
public final class FileStorage {
    private FileStorage() {
    }

    public static File getVideoDir() {
        return new File(SdkCore.context.getFilesDir(), "video");
    }

    public static File getPlayableDir() {
        return new File(SdkCore.context.getFilesDir(), "playable");
    }

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
