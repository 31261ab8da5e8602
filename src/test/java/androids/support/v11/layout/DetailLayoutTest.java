/*
 * Builds a RecordingAd inside an Activity and takes its DetailLayout, then checks the panel's
 * texts and images, how its button and progress bar follow the stored APK, the database row and
 * the installed package, and which callbacks its clicks send. RecordingAd only records, so no
 * download, install or launch really happens, and the order of entries in calls is what each test
 * asserts. Files and rows persist from step to step within a test, so each step sets them up
 * before it builds or clicks a panel.
 */
package androids.support.v11.layout;

import static androids.support.v11.layout.AdFixture.PCK;
import static androids.support.v11.layout.AdFixture.images;
import static androids.support.v11.layout.AdFixture.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androids.support.v11.layout.AdFixture.RecordingAd;
import androids.support.v11.util.FileUtil;
import androids.support.v11.view.RoundImageView;

import db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.Video;
import view.ProgressView;

@RunWith(RobolectricTestRunner.class)
public class DetailLayoutTest {
    /**
     * JUnit builds a new test object for each test, so every test starts with its own resumed
     * activity.
     */
    private Activity activity = AdFixture.activity();

    private DetailLayout panel(Video video) {
        // setContentView replaces any earlier ad; child 1 is the panel because TotalLayout adds
        // the video first.
        RecordingAd ad = new RecordingAd(activity, video);
        activity.setContentView(ad);
        return (DetailLayout) ad.getChildAt(1);
    }

    private static List<String> calls(DetailLayout panel) {
        // The panel's parent is the RecordingAd built in panel, so its calls hold this panel's
        // clicks.
        return ((RecordingAd) panel.getParent()).calls;
    }

    private static String text(ProgressView view) throws ReflectiveOperationException {
        return (String) AdFixture.field(view, "text");
    }

    private void assertPanel(DetailLayout panel) throws Exception {
        // Half a second lets Picasso deliver the icon before the drawable check below.
        AdFixture.settle(500);
        List<String> texts = views(panel, TextView.class).stream().map(v -> v.getText().toString()).collect(Collectors.toList());
        // The panel holds exactly these four TextViews, in tree order.
        assertEquals(List.of("Star Runner", "(12345)", "安全认证通过", "Run through the stars"), texts);
        assertNotNull(views(panel, RoundImageView.class).get(0).getDrawable());
        // Three stars give three bright and two faint images, five in all.
        assertEquals(3, images(panel, "bright_stars").size());
        assertEquals(2, images(panel, "faint_star").size());
        assertEquals(1, images(panel, "safe").size());
        assertEquals(1, images(panel, "ad").size());
        assertEquals(1, images(panel, "download").size());
    }

    @Test
    public void showsTheAppInPortraitAndLandscape() throws Exception {
        assertPanel(panel(AdFixture.video(0)));
        // A new activity is needed to pick up the landscape qualifier.
        RuntimeEnvironment.setQualifiers("+land");
        activity = AdFixture.activity();
        DetailLayout panel = panel(AdFixture.video(0));
        // A landscape panel is half the screen wide, as TotalLayout computes.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, panel.getLayoutParams().width);
        assertPanel(panel);
    }

    @Test
    public void buttonFollowsTheStoredFiles() throws Exception {
        // A download row alone, with no APK stored, still shows the download button and hides the
        // bar.
        DatabaseManager.getInstance(activity).insert(PCK);
        DetailLayout panel = panel(AdFixture.video(0));
        assertEquals(View.VISIBLE, images(panel, "download").get(0).getVisibility());
        assertEquals(View.INVISIBLE, views(panel, ProgressView.class).get(0).getVisibility());

        DatabaseManager.getInstance(activity).delete(PCK);
        // With no row and an APK whose digest matches the video's, the download button is gone and
        // the bar offers to install.
        AdFixture.storeApk("apk");
        panel = panel(AdFixture.video(0));
        assertTrue(images(panel, "download").isEmpty());
        assertEquals("安装", text(views(panel, ProgressView.class).get(0)));

        // A mismatched APK is deleted with its info file when the panel is built; deleteInfoFile
        // then returns false because nothing is left.
        AdFixture.storeApk("other");
        panel = panel(AdFixture.video(0));
        assertFalse(FileUtil.isApkFileExist(PCK));
        assertFalse(FileUtil.deleteInfoFile(PCK));
        assertEquals(1, images(panel, "download").size());
    }

    @Test
    public void downloadButtonClickFollowsTheState() throws Exception {
        DetailLayout panel = panel(AdFixture.video(0));
        View button = images(panel, "download").get(0);
        // Each click below follows a new setup; calls lists what each click produced, in order.
        DatabaseManager.getInstance(activity).insert(PCK);
        button.performClick();
        DatabaseManager.getInstance(activity).delete(PCK);
        AdFixture.storeApk("apk");
        panel.setMD5(AdFixture.md5("apk".getBytes()));
        button.performClick();
        AdFixture.storeApk("other");
        // setMD5 gets this file's own digest, yet the test expects a download and the file
        // deleted: the match that counts is with the video's apkMD5.
        panel.setMD5(AdFixture.md5("other".getBytes()));
        button.performClick();
        assertFalse(FileUtil.isApkFileExist(PCK));
        assertFalse(FileUtil.deleteInfoFile(PCK));
        // No file at all gives another download; once the package counts as installed, the click
        // launches instead.
        button.performClick();
        PackageInfo info = new PackageInfo();
        info.packageName = PCK;
        shadowOf(activity.getPackageManager()).installPackage(info);
        button.performClick();
        assertEquals(List.of("download3", "install3", "download3", "download3", "launch"), calls(panel));
    }

    @Test
    public void installButtonAndProgressBarClicks() throws Exception {
        AdFixture.storeApk("apk");
        DetailLayout panel = panel(AdFixture.video(0));
        // With a matching APK the bar asks to install; once the package is installed it launches.
        views(panel, ProgressView.class).get(0).performClick();
        PackageInfo info = new PackageInfo();
        info.packageName = PCK;
        shadowOf(activity.getPackageManager()).installPackage(info);
        views(panel, ProgressView.class).get(0).performClick();
        assertEquals(List.of("install3", "launch"), calls(panel));

        FileUtil.deleteApkFile(PCK);
        // A new panel means a new RecordingAd, so its list starts empty; with no APK the bar asks
        // to download.
        panel = panel(AdFixture.video(0));
        views(panel, ProgressView.class).get(0).performClick();
        assertEquals(List.of("download3"), calls(panel));
    }

    @Test
    public void progressStates() throws Exception {
        DetailLayout panel = panel(AdFixture.video(0));
        ProgressView bar = views(panel, ProgressView.class).get(0);
        View button = images(panel, "download").get(0);
        // setVisible(2) hides the bar; 3 shows the bar and hides the download button.
        panel.setVisible(2);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        panel.setVisible(3);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Below 100 the bar shows the percent; 100 switches to the install text, and a failure and
        // changTextContent each set their own label.
        panel.setProgress(40);
        assertEquals("40%", text(bar));
        panel.setProgress(100);
        assertEquals("安装", text(bar));
        panel.setProgressFailed(true);
        assertEquals("继续下载", text(bar));
        panel.changTextContent();
        assertEquals("点击运行", text(bar));

        panel = panel(AdFixture.video(0));
        // setSuccess, which TotalLayout calls when a download starts, shows the bar in place of
        // the button.
        panel.setSuccess();
        assertEquals(View.VISIBLE, views(panel, ProgressView.class).get(0).getVisibility());
        assertEquals(View.INVISIBLE, images(panel, "download").get(0).getVisibility());
    }

    @Test
    public void shakesEveryThreeSecondsUntilClicked() throws Exception {
        DetailLayout panel = panel(AdFixture.video(0));
        panel.animation();
        List<Animation> shakes = new ArrayList<>();
        ((Animation) AdFixture.field(panel, "mAnimation")).setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { shakes.add(animation); }
            @Override public void onAnimationEnd(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
        });
        // settle(0) only runs what is already due, so the first shake starts at once.
        AdFixture.settle(0);
        assertEquals(1, shakes.size());
        // The test waits 3.1 s of real time and then delivers; a second shake must have started by
        // then.
        Thread.sleep(3100);
        AdFixture.settle(0);
        assertEquals(2, shakes.size());

        // After a click on the bar, no further shake starts in the next three seconds.
        views(panel, ProgressView.class).get(0).performClick();
        Thread.sleep(3100);
        AdFixture.settle(0);
        assertEquals(2, shakes.size());
    }
}
