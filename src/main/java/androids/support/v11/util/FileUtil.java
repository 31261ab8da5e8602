/*
 * Only builds File paths in one shared folder and deletes files; it never reads or writes their
 * contents.
 */
package androids.support.v11.util;

import android.os.Environment;

import java.io.File;

/**
 * The ad's files, in one folder on external storage: the cached videos, the downloaded APK
 * {@code <pck>.apk} and its info file {@code <pck>.info} beside it.
 */
public class FileUtil {
    private static final String FOLDER = "video_ad";

    /**
     * mkdirs runs on every lookup and its result is ignored, so an existing folder is fine and
     * callers can write at once.
     */
    private static File getDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
        dir.mkdirs();
        return dir;
    }

    public static File getVideoFile(String name) {
        return new File(getDir(), name);
    }

    public static File getApkFile(String pck) {
        return new File(getDir(), pck + ".apk");
    }

    public static boolean isApkFileExist(String pck) {
        return getApkFile(pck).isFile();
    }

    /**
     * delete gives false when there was no file as well as when deleting fails.
     */
    public static boolean deleteApkFile(String pck) {
        return getApkFile(pck).delete();
    }

    public static boolean deleteInfoFile(String pck) {
        return new File(getDir(), pck + ".info").delete();
    }
}
