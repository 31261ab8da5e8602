/*
 * Builds a complete ad for a made-up app from local files: generated PNG images, a zero-filled
 * package file and a cached video the media shadow reports as 6000 ms long. The ad is then shown
 * in a full-screen activity. The surface callbacks are fired by hand so that playback starts. Then
 * settle() advances the main looper while giving real time to background threads, and show()
 * prints the visible texts and saves a screenshot, once mid-playback and once after the end.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androids.support.v11.layout.TotalLayout;
import androids.support.v11.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import util.Video;

/**
 * The library's start, run by the README's example command: a host app's part, with Robolectric
 * as the device. It shows the ad for a video cached on "external storage", prints what the screen
 * says and saves it under target/, before and after the video has played through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AdExample {

    @Test
    public void showAd() throws Exception {
        File dir = new File("target/example").getAbsoluteFile();
        dir.mkdirs();
        Video video = new Video();
        video.setName("Star Runner");
        video.setPck("com.example.starrunner");
        video.setInfo("Run through the stars, collect them all");
        video.setStars(4);
        video.setDownloads("12345");
        video.setRatio(1);
        // Every image and the package are written under target/example and referenced by file
        // URIs, so the ad needs no network.
        video.setIcon(image(new File(dir, "icon.png"), Color.rgb(255, 140, 0)));
        video.setBgi_por(image(new File(dir, "bgi_por.png"), Color.rgb(40, 60, 120)));
        video.setBgi_lan(video.getBgi_por());
        File apk = new File(dir, "starrunner.apk");
        Files.write(apk.toPath(), new byte[4096]);
        video.setApk(apk.toURI().toString());
        video.setVideo("file:" + dir + "/ad.mp4");
        // The host has cached the video; the device knows it as six seconds long.
        File cached = FileUtil.getVideoFile("ad.mp4");
        Files.write(cached.toPath(), new byte[1024]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(6000, 0));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set on the unstarted activity before setup(), so the ad fills a window with
        // no action bar.
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        Activity activity = controller.setup().get();
        TotalLayout ad = new TotalLayout(activity, video);
        activity.setContentView(ad);
        // The ad's SurfaceView gets a fake holder; calling surfaceCreated on each registered
        // callback is what starts the video.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(find(ad, SurfaceView.class))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Two seconds puts the 6000 ms video mid-playback; five more bring it to 7000 ms, past its
        // end.
        settle(Duration.ofSeconds(2));
        show(activity, "playing");
        settle(Duration.ofSeconds(5));
        show(activity, "played");
    }

    private static String image(File file, int color) throws IOException {
        // Writes a 200x200 single-color PNG at full quality and returns the file's URI for the
        // video's image fields.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    /** Lets the clock run, and Picasso's and the timers' threads deliver. */
    private static void settle(Duration duration) throws InterruptedException {
        // Each round sleeps 300 ms of real time and advances the looper by 500 ms, rounding up.
        // For example, 2 seconds gives rounds at 0, 500, 1000 and 1500, so 2000 ms of looper time
        // and 1.2 s of real sleep.
        for (long i = 0; i < duration.toMillis(); i += 500) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, checking a parent before
     * its children, or null if none matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ":");
        printTexts(root);
        // Draws the whole decor view at its laid-out size into a bitmap and saves it as
        // target/example-<name>.png, next to the printed texts.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/example-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void printTexts(View view) {
        // A view that is not shown skips its whole subtree, so the output lists only text a user
        // could see.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
