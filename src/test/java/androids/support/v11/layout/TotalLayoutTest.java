/*
 * Robolectric tests for the full-screen ad, run on a 360x640 dp xxhdpi screen with a local HTTP
 * server that serves a 300,000-byte package file or a 404. Each test builds the ad through show(),
 * which points the video at that server and sets the matching MD5. It then drives clicks and the
 * clock through the fixture helpers and checks the layout, the database entry, the saved file and
 * the intents started. The request counter and the missing flag are shared between the test thread
 * and the server's handler thread.
 */
package androids.support.v11.layout;

import static androids.support.v11.layout.AdFixture.PCK;
import static androids.support.v11.layout.AdFixture.field;
import static androids.support.v11.layout.AdFixture.images;
import static androids.support.v11.layout.AdFixture.settle;
import static androids.support.v11.layout.AdFixture.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androids.support.v11.util.FileUtil;

import com.sun.net.httpserver.HttpServer;

import db.DatabaseManager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import util.Video;
import view.ProgressView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TotalLayoutTest {
    /**
     * The package body is all zeros; only its length and MD5 matter to the checks.
     */
    private static final byte[] APK = new byte[300_000];
    /**
     * Counts every hit on /app.apk, so a test can prove that a click reused a finished file or an
     * installed package instead of fetching again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * Volatile because the handler reads it on the server's own thread while the test thread flips
     * it between attempts.
     */
    private volatile boolean missing;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; show() reads the actual port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.incrementAndGet();
            // A 404 is sent with length -1, meaning no body, and the write below is skipped;
            // otherwise the length matches the exact byte count written.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : APK.length);
            if (!missing) {
                exchange.getResponseBody().write(APK);
            }
            exchange.close();
        });
        server.start();
        // The activity is built after the server is up, so every test starts with a fresh
        // activity.
        activity = AdFixture.activity();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private TotalLayout show(Video video) throws Exception {
        video.setApk("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
        video.setApkMD5(AdFixture.md5(APK));
        TotalLayout ad = new TotalLayout(activity, video);
        activity.setContentView(ad);
        return ad;
    }

    private static String downloadUntilSettled(TotalLayout ad, ProgressView bar) throws Exception {
        // Polls at most 40 rounds of settle(250) while the ad's private downloading flag stays
        // true, then returns whatever label the progress bar holds, whether the download finished
        // or failed.
        for (int i = 0; i < 40 && (boolean) field(ad, "downloading"); i++) {
            settle(250);
        }
        return (String) field(bar, "text");
    }

    @Test
    public void showsTheAdInPortraitAndLandscape() throws Exception {
        TotalLayout ad = show(AdFixture.video(10000));
        View detail = ad.getChildAt(1);
        // At xxhdpi the 360x640 dp screen is 1080x1920 px, so the first child fills the whole
        // screen.
        assertEquals(1080, ad.getChildAt(0).getLayoutParams().width);
        assertEquals(1920, ad.getChildAt(0).getLayoutParams().height);
        // 720x1200 px is 240x400 dp; the detail panel stays hidden while the 10000 ms video plays
        // and shows after 11000 ms of settling.
        assertEquals(720, detail.getLayoutParams().width);
        assertEquals(1200, detail.getLayoutParams().height);
        assertEquals(View.INVISIBLE, detail.getVisibility());
        AdFixture.createSurface(ad);
        settle(11000);
        assertEquals(View.VISIBLE, detail.getVisibility());
        ad.destroy();

        // Removes the cached video before the landscape case, so the second ad is built without
        // the file the first one played.
        FileUtil.getVideoFile("ad.mp4").delete();
        RuntimeEnvironment.setQualifiers("+land");
        activity = AdFixture.activity();
        detail = show(AdFixture.video(0)).getChildAt(1);
        // In landscape the panel becomes 960x600 px (320x200 dp) and is visible at once.
        assertEquals(960, detail.getLayoutParams().width);
        assertEquals(600, detail.getLayoutParams().height);
        assertEquals(View.VISIBLE, detail.getVisibility());
    }

    @Test
    public void downloadsToTheEndThenInstalls() throws Exception {
        TotalLayout ad = show(AdFixture.video(0));
        ProgressView bar = views(ad, ProgressView.class).get(0);
        View background = (View) field(ad.getChildAt(0), "mBackgroundView");
        images(ad, "download").get(0).performClick();
        // A second start right after the click; the request count of 1 below shows it does not
        // fetch the file again.
        ad.download(3);
        // While the download runs, the package has a database entry, the bar is shown and the
        // background cannot be clicked.
        assertTrue(DatabaseManager.getInstance(activity).isExist(PCK));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(background.isEnabled());

        assertEquals("安装", downloadUntilSettled(ad, bar));
        assertEquals(1, requests.get());
        // On success the entry is removed, the saved file equals the served bytes byte for byte,
        // and both the bar and the background are enabled again.
        assertFalse(DatabaseManager.getInstance(activity).isExist(PCK));
        assertArrayEquals(APK, Files.readAllBytes(FileUtil.getApkFile(PCK).toPath()));
        assertTrue(bar.isEnabled());
        assertTrue(background.isEnabled());

        // Clicking the finished bar starts an ACTION_VIEW intent for the saved file with the
        // package-archive type and makes no new request.
        bar.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(FileUtil.getApkFile(PCK)), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(1, requests.get());
    }

    @Test
    public void failedDownloadShowsContinueAndRetries() throws Exception {
        missing = true;
        TotalLayout ad = show(AdFixture.video(0));
        ProgressView bar = views(ad, ProgressView.class).get(0);
        images(ad, "download").get(0).performClick();
        // After the 404 the bar shows the continue label, the database entry stays and the bar
        // remains clickable for a retry.
        assertEquals("继续下载", downloadUntilSettled(ad, bar));
        assertTrue(DatabaseManager.getInstance(activity).isExist(PCK));
        assertTrue(bar.isEnabled());

        missing = false;
        // The retry reuses the same bar; two requests in total prove it fetched again instead of
        // taking the earlier failure as done.
        bar.performClick();
        assertEquals("安装", downloadUntilSettled(ad, bar));
        assertEquals(2, requests.get());
    }

    @Test
    public void launchesTheInstalledPackage() throws Exception {
        // Registers the package as installed, with a launcher activity, so that the download
        // button resolves to it.
        PackageInfo info = new PackageInfo();
        info.packageName = PCK;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PCK;
        launcher.activityInfo.name = PCK + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PCK), launcher);
        TotalLayout ad = show(AdFixture.video(0));
        images(ad, "download").get(0).performClick();
        // The click launches the installed package's activity and never contacts the server.
        assertEquals(PCK, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(0, requests.get());
    }

    @Test
    public void closeTakesTheAdOffTheScreen() throws Exception {
        TotalLayout ad = show(AdFixture.video(10000));
        ViewGroup content = (ViewGroup) ad.getParent();
        AdFixture.createSurface(ad);
        // The ad is skipped at 4500 ms of the 10000 ms video before its left button is clicked.
        AdFixture.skip(ad, 4500);
        ((View) field(ad.getChildAt(0), "mLeftButton")).performClick();
        // Closing detaches the ad, and the content frame is left with no children.
        assertNull(ad.getParent());
        assertEquals(0, content.getChildCount());
    }
}
