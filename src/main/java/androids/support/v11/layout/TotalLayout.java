/*
 * Builds a full-screen VideoLayout and a centred DetailLayout from one Video, gives both the
 * stored APK's MD5 and itself as their MediaClickListener, then turns their callbacks into panel
 * visibility, downloads, installs and launches. Each child is configured through its setters, then
 * init is called and it is added. A download runs fetch on a worker thread and posts every
 * progress step and the final result to the main looper, so the views are only touched there. The
 * downloading flag and the DatabaseManager row are the shared state: the flag drops repeated
 * requests in this instance, and the row marks the package as under way for panels built later.
 */
package androids.support.v11.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androids.support.v11.listener.MediaClickListener;
import androids.support.v11.util.FileUtil;

import db.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import util.Logger;
import util.Video;

/**
 * The whole ad, as a host app puts it on screen: {@code new TotalLayout(context, video)}. The video
 * fills the screen and the detail panel stands over its centre. It downloads, installs and
 * launches the advertised app for both panels.
 */
public class TotalLayout extends RelativeLayout implements MediaClickListener {
    private final Context context;
    private final Video video;
    /**
     * Child 0 of this layout, added first so the detail panel draws over it.
     */
    private final VideoLayout videoLayout;
    private final DetailLayout detailLayout;
    /**
     * Bound to the main looper so fetch's worker thread can post progress and the result back to
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by download and cleared by finishDownload, which the handler runs on the main looper.
     */
    private boolean downloading;

    public TotalLayout(Context context, Video video) {
        super(context);
        this.context = context;
        this.video = video;
        // Read once; both children and the panel size are set from this value at construction.
        int orientation = context.getResources().getConfiguration().orientation;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Null when no APK is stored yet or it can't be read; both children get this value as it
        // is.
        String md5 = getFileMD5(FileUtil.getApkFile(video.getPck()));

        // VideoLayout's constructor takes height before width, the reverse of DetailLayout's; its
        // LayoutParams cover the whole display.
        videoLayout = new VideoLayout(context, height, width);
        videoLayout.setVideo(video);
        videoLayout.setOrientation(orientation);
        videoLayout.setMD5(md5);
        videoLayout.setMediaClickListener(this);
        videoLayout.init();
        addView(videoLayout, new LayoutParams(width, height));

        // Portrait 1080 x 1920 gives the 720 x 1200 panel of DetailLayout's examples, landscape
        // 1920 x 1080 a 960 x 600 one.
        int detailWidth = width / 2;
        // Integer division happens before the multiply, so sizes round down in steps: a 1000 px
        // high landscape screen gets 1000 / 9 = 111, times 5 = 555.
        int detailHeight = height / 9 * 5;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            detailWidth = width / 3 * 2;
            detailHeight = height / 8 * 5;
        }
        detailLayout = new DetailLayout(context, detailWidth, detailHeight);
        detailLayout.setOrientation(orientation);
        detailLayout.setVideo(video);
        detailLayout.setMD5(md5);
        detailLayout.setMediaClickListener(this);
        detailLayout.init();
        LayoutParams detailParams = new LayoutParams(detailWidth, detailHeight);
        detailParams.addRule(CENTER_IN_PARENT);
        addView(detailLayout, detailParams);

        // The panel waits for the end of a cached video; with none it shows from the start.
        File videoFile = FileUtil.getVideoFile(video.getVideo().substring(video.getVideo().lastIndexOf("/") + 1));
        // Both checks are needed: a folder of that name or an empty file leaves the panel visible.
        if (videoFile.isFile() && videoFile.length() > 0) {
            detailLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Reads the file in 8 KiB chunks and returns its digest as 32 lowercase hex digits; a missing
     * file, a read error or a missing MD5 provider all give null instead of an exception.
     */
    private static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros and prints a negative byte as unsigned, so 0x0a gives
                // "0a" and -1 gives "ff", and the length stays 32.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public void destroy() {
        // Both children release first; then this view removes itself from its parent, and a view
        // that was never attached only releases.
        videoLayout.releaseResources();
        detailLayout.releaseResource();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void animation() {
        detailLayout.animation();
    }

    @Override
    public void completion() {
        // The panel reappears when the video ends and hides while it plays, so it never covers
        // running video.
        detailLayout.setVisibility(VISIBLE);
    }

    @Override
    public void playing() {
        detailLayout.setVisibility(INVISIBLE);
    }

    /**
     * Downloads video.getApk() into the package's APK file on a background thread. While it runs
     * the package is recorded, so both panels read it as under way; a failed one stays recorded.
     */
    @Override
    public void download(int status) {
        // A second request while a download runs is dropped; the flag belongs to this instance, so
        // another TotalLayout for the same package would start its own.
        if (downloading) {
            return;
        }
        String pck = video.getPck();
        File apk = FileUtil.getApkFile(pck);
        String md5 = getFileMD5(apk);
        // A stored file whose digest equals the video's apkMD5 needs no download and goes straight
        // to install with the same status; a missing file gives null and never matches.
        if (md5 != null && md5.equals(video.getApkMD5())) {
            install(status);
            return;
        }
        // From here the flag and the row stay set until finishDownload; the panel shows a progress
        // bar at 0 that ignores clicks, and the video's background is disabled for the same span.
        downloading = true;
        DatabaseManager.getInstance(context).insert(pck);
        detailLayout.setSuccess();
        detailLayout.setProgressEnabled(false);
        detailLayout.setProgress(0);
        videoLayout.setBackgroundEnabled(false);
        // Both the network copy and the hashing run off the main thread; only the result, digest
        // included, crosses back through the handler.
        new Thread(() -> {
            boolean done = fetch(video.getApk(), apk);
            String apkMD5 = done ? getFileMD5(apk) : null;
            handler.post(() -> finishDownload(done, pck, apkMD5));
        }).start();
    }

    /**
     * Copies the whole response into apk, replacing its old contents, and reports true only when
     * the copy ran to the end; any IOException, from connecting to closing the streams, is logged
     * and gives false.
     */
    private boolean fetch(String url, File apk) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // -1 when the server sends no length; progress then stays at 0 until the end.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long read = 0;
                int n;
                int shown = 0;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    // 100 stands for the finished file, which finishDownload shows.
                    int progress = total > 0 ? (int) (read * 99 / total) : 0;
                    // Posts only when the whole percent changes, so at most 99 posts: with total
                    // 1000 and 500 bytes read, 500 * 99 / 1000 = 49.
                    if (progress != shown) {
                        shown = progress;
                        // progress is a fresh local on each pass, so each posted lambda shows the
                        // value it was made with.
                        handler.post(() -> detailLayout.setProgress(progress));
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logger.i("download failed: " + e);
            return false;
        }
    }

    /**
     * Runs on the main looper. Success removes the package's row, gives the new digest to both
     * children (null if hashing failed) and shows 100; failure keeps the row and marks the bar
     * failed. Either way the bar takes clicks again.
     */
    private void finishDownload(boolean done, String pck, String md5) {
        downloading = false;
        videoLayout.setBackgroundEnabled(true);
        if (done) {
            DatabaseManager.getInstance(context).delete(pck);
            detailLayout.setMD5(md5);
            videoLayout.setMD5(md5);
            detailLayout.setProgress(100);
        } else {
            detailLayout.setProgressFailed(true);
        }
        detailLayout.setProgressEnabled(true);
    }

    /**
     * Asks Android to install the stored APK.
     */
    @Override
    public void install(int status) {
        // status is not read here. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context
        // that is not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(FileUtil.getApkFile(video.getPck())), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void launch() {
        // Null when the package isn't installed or has no launcher activity, and nothing starts
        // then.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(video.getPck());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
