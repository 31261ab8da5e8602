/*
 * Supplies the Robolectric tests with a resumed Activity, a Video whose images are local PNGs,
 * stored APK and cached video files in FileUtil's folder, and reflective access to private view
 * fields. RecordingAd keeps TotalLayout's real construction, so both children are built and use it
 * as their listener, but it replaces every action with an entry in calls. settle, skip and
 * createSurface drive the main looper and the video's surface by hand, so each test controls when
 * timers and image loads land.
 */
package androids.support.v11.layout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androids.support.v11.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import util.Tool;
import util.Video;

/** The host app's part for the tests: a Video with its files, an activity, the device's surface. */
class AdFixture {
    static final String PCK = "com.example.app";

    /** A TotalLayout that records what its panels ask of it instead of doing it. */
    static class RecordingAd extends TotalLayout {
        /**
         * Entries in order of arrival; download and install append their status, so status 3
         * records "download3".
         */
        final List<String> calls = new ArrayList<>();

        RecordingAd(Activity activity, Video video) {
            super(activity, video);
        }

        @Override public void destroy() { calls.add("destroy"); }
        @Override public void animation() { calls.add("animation"); }
        @Override public void completion() { calls.add("completion"); }
        @Override public void playing() { calls.add("playing"); }
        @Override public void download(int status) { calls.add("download" + status); }
        @Override public void install(int status) { calls.add("install" + status); }
        @Override public void launch() { calls.add("launch"); }
    }

    static Activity activity() {
        // setup runs the activity through create, start and resume, so the views added to it can
        // be laid out.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A Video whose images are local files; with cachedMillis above 0 its video is cached that long. */
    static Video video(int cachedMillis) throws Exception {
        // A fresh temporary folder for each call keeps the image files of different videos apart.
        File dir = Files.createTempDirectory("ad").toFile();
        Video video = new Video();
        video.setName("Star Runner");
        video.setPck(PCK);
        video.setInfo("Run through the stars");
        video.setStars(3);
        video.setDownloads("12345");
        video.setRatio(1);
        video.setIcon(image(new File(dir, "icon.png")));
        video.setBgi_por(image(new File(dir, "por.png")));
        // This path names no file, so the landscape background never loads.
        video.setBgi_lan(new File(dir, "missing.png").toURI().toString());
        // The expected digest is that of the three bytes "apk", so storeApk("apk") writes a
        // matching APK and any other content writes a mismatched one.
        video.setApkMD5(md5("apk".getBytes()));
        video.setVideo("http://ads.invalid/v/ad.mp4");
        if (cachedMillis > 0) {
            // Same name as the URL's last segment below, which is how TotalLayout finds the cache;
            // the 100 bytes make the file non-empty, so the panel starts hidden.
            File cached = FileUtil.getVideoFile("ad.mp4");
            Files.write(cached.toPath(), new byte[100]);
            // ShadowMediaPlayer plays no real file; this gives the cached path a duration of
            // cachedMillis and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(cachedMillis, 0));
        }
        return video;
    }

    static void storeApk(String content) throws IOException {
        Files.write(FileUtil.getApkFile(PCK).toPath(), content.getBytes());
        // The .info file sits next to the APK, so tests can check whether the panel deleted it.
        Files.write(new File(FileUtil.getApkFile(PCK).getParentFile(), PCK + ".info").toPath(), new byte[1]);
    }

    static String image(File file) throws IOException {
        // A 40 x 40 all-black PNG; the Video stores its URI.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    static String md5(byte[] bytes) throws Exception {
        // Same 32 lowercase hex digits as TotalLayout's getFileMD5; %032x puts back the leading
        // zeros that BigInteger drops.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    static void createSurface(View ad) {
        // Takes the first SurfaceView in the tree and calls surfaceCreated on a copy of its
        // callbacks, so a callback that unregisters itself can't disturb the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(views(ad, SurfaceView.class).get(0))).getFakeSurfaceHolder();
        new ArrayList<>(holder.getCallbacks()).forEach(callback -> callback.surfaceCreated(holder));
    }

    /** Lets the clock run by millis, with the timers' and Picasso's threads delivering on the way. */
    static void settle(long millis) throws InterruptedException {
        // Each 250 ms step sleeps 110 ms of real time for the other threads, then moves the main
        // looper's clock: 600 gives steps of 250, 250 and 100, and 0 runs only the final idle.
        for (long done = 0; done < millis; done += 250) {
            Thread.sleep(110);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, millis - done)));
        }
        // Runs whatever is due now, including posts that arrived during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays on until the right close button shows at half time, then clicks it. */
    static void skip(TotalLayout ad, long millis) throws Exception {
        settle(millis);
        // Child 0 is the VideoLayout; while its mRightButton is still null this waits up to 40
        // more steps of 100 ms.
        for (int i = 0; i < 40 && field(ad.getChildAt(0), "mRightButton") == null; i++) {
            settle(100);
        }
        ((View) field(ad.getChildAt(0), "mRightButton")).performClick();
        settle(500);
    }

    static <T> List<T> views(View view, Class<T> type) {
        // Depth first, a parent before its children, so the list follows child order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The ImageViews that show this library's drawable of that name. */
    static List<ImageView> images(View root, String name) {
        // Compares ConstantState identity, which drawables loaded from the same resource share; a
        // name with no drawable makes this throw.
        Drawable.ConstantState state = Tool.loadApkResources(root.getContext(), name).getConstantState();
        List<ImageView> found = new ArrayList<>();
        for (ImageView view : views(root, ImageView.class)) {
            if (view.getDrawable() != null && view.getDrawable().getConstantState() == state) {
                found.add(view);
            }
        }
        return found;
    }

    static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared in the object's own runtime class, not
        // inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
