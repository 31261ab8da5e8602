/*
 * Robolectric tests for the video part of the ad, reached as the first child of a RecordingAd that
 * logs each callback name into calls. show() builds the ad, attaches it and creates its surface.
 * The tests then check playback, the countdown view, the audio button, the background after
 * skipping or finishing, the click routing by stored files, and cleanup after errors. Every
 * MediaPlayer the shadow creates is collected into players, so a test can check whether a new one
 * was made and what state it is in.
 */
package androids.support.v11.layout;

import static androids.support.v11.layout.AdFixture.PCK;
import static androids.support.v11.layout.AdFixture.field;
import static androids.support.v11.layout.AdFixture.images;
import static androids.support.v11.layout.AdFixture.settle;
import static androids.support.v11.layout.AdFixture.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import androids.support.v11.layout.AdFixture.RecordingAd;
import androids.support.v11.util.FileUtil;

import db.DatabaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import util.Video;
import view.TimeProView;

@RunWith(RobolectricTestRunner.class)
public class VideoLayoutTest {
    private final Activity activity = AdFixture.activity();
    private final List<MediaPlayer> players = new ArrayList<>();
    private RecordingAd ad;
    private VideoLayout videoLayout;

    @Before
    public void recordPlayers() {
        // The listener is set before each test and appends to this instance's list, so
        // players.get(0) is the first player made in the current test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void show(Video video) {
        ad = new RecordingAd(activity, video);
        activity.setContentView(ad);
        videoLayout = (VideoLayout) ad.getChildAt(0);
        AdFixture.createSurface(ad);
    }

    @Test
    public void playsTheCachedVideoAndCountsDown() throws Exception {
        show(AdFixture.video(10000));
        settle(1000);
        assertTrue(players.get(0).isPlaying());
        assertEquals(List.of("playing"), ad.calls);
        TimeProView time = views(ad, TimeProView.class).get(0);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertNotNull(field(videoLayout, "mAudioButton"));
        // Reads the countdown's private remaining time; after 2000 more ms it must be smaller,
        // while no new callback arrives.
        int left = (int) field(time, "residueTime");
        settle(2000);
        assertTrue((int) field(time, "residueTime") < left);
        assertEquals(List.of("playing"), ad.calls);

        // With the cached file gone and video(0), the second ad makes no new player, has no
        // countdown view and logs no callbacks, so players stays at size 1.
        FileUtil.getVideoFile("ad.mp4").delete();
        show(AdFixture.video(0));
        settle(1000);
        assertEquals(1, players.size());
        assertTrue(views(ad, TimeProView.class).isEmpty());
        assertTrue(ad.calls.isEmpty());
    }

    @Test
    public void audioButtonMutesAndRestores() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting muted means the first click must raise the volume to half of the maximum and
        // switch the icon to the speaker image; the second click sets it back to 0 with the mute
        // image.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        show(AdFixture.video(10000));
        settle(1000);
        ImageView button = (ImageView) field(videoLayout, "mAudioButton");
        button.performClick();
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of(button), images(ad, "speaker"));
        button.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of(button), images(ad, "mute"));

        // The volume is changed from outside the ad; the real sleep of over a second, followed by
        // settle(0), gives wall-clock work time to notice it and show the speaker icon again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Thread.sleep(1100);
        settle(0);
        assertEquals(List.of(button), images(ad, "speaker"));
    }

    @Test
    public void closeButtonAppearsAtHalfTimeAndSkips() throws Exception {
        show(AdFixture.video(10000));
        settle(4000);
        // At 4000 ms into the 10000 ms video the right button has not been created yet.
        assertNull(field(videoLayout, "mRightButton"));
        AdFixture.skip(ad, 500);
        // After the skip, playback is paused, the background is visible with an image, two close
        // images exist, and the animation callback follows playing.
        assertFalse(players.get(0).isPlaying());
        ImageView background = (ImageView) field(videoLayout, "mBackgroundView");
        assertEquals(View.VISIBLE, background.getVisibility());
        assertNotNull(background.getDrawable());
        assertEquals(2, images(ad, "close").size());
        assertEquals(List.of("playing", "animation"), ad.calls);
    }

    @Test
    public void endShowsTheLandscapeBackgroundAndReportsCompletion() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        Video video = AdFixture.video(10000);
        // Only the landscape background is set and the portrait one is cleared, so a drawable on
        // the background proves that the landscape image was chosen.
        video.setBgi_lan(video.getBgi_por());
        video.setBgi_por(null);
        show(video);
        // 11000 ms passes the 10000 ms length, giving playing, animation and then completion, and
        // the countdown view's completion flag is set.
        settle(11000);
        assertEquals(List.of("playing", "animation", "completion"), ad.calls);
        assertTrue((boolean) field(views(ad, TimeProView.class).get(0), "completion"));
        ImageView background = (ImageView) field(videoLayout, "mBackgroundView");
        assertEquals(View.VISIBLE, background.getVisibility());
        assertNotNull(background.getDrawable());
        assertNotNull(field(videoLayout, "mLeftButton"));
    }

    @Test
    public void backgroundClickFollowsTheStoredFiles() throws Exception {
        // Each background click logs one callback. With the stored package matching the MD5 it
        // logs install4. After the MD5 changes, it logs download4 and the stored file and info
        // file are gone. It still logs download4 afterwards, including with a database entry for
        // the package.
        AdFixture.storeApk("apk");
        Video video = AdFixture.video(10000);
        show(video);
        AdFixture.skip(ad, 4500);
        View background = (View) field(videoLayout, "mBackgroundView");
        background.performClick();
        video.setApkMD5("changed");
        background.performClick();
        assertFalse(FileUtil.isApkFileExist(PCK));
        // Returns false here because the mismatched click already removed the info file.
        assertFalse(FileUtil.deleteInfoFile(PCK));
        background.performClick();
        DatabaseManager.getInstance(activity).insert(PCK);
        background.performClick();
        assertEquals(List.of("playing", "animation", "install4", "download4", "download4", "download4"), ad.calls);
    }

    @Test
    public void leftCloseAndPlaybackErrorDestroy() throws Exception {
        show(AdFixture.video(10000));
        AdFixture.skip(ad, 4500);
        ((View) field(videoLayout, "mLeftButton")).performClick();
        assertEquals(List.of("playing", "animation", "destroy"), ad.calls);

        Video video = AdFixture.video(10000);
        // Schedules an unknown error 1000 ms into playback of the cached file; by 2000 ms the ad
        // has logged playing then destroy and deleted ad.mp4.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(FileUtil.getVideoFile("ad.mp4").getAbsolutePath()))
                .scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        show(video);
        settle(2000);
        assertEquals(List.of("playing", "destroy"), ad.calls);
        assertFalse(FileUtil.getVideoFile("ad.mp4").exists());

        // The video is built again after the previous case removed ad.mp4, this time with an
        // IOException on setting the data source. Playback never starts, only destroy is logged,
        // the player field is null and the file is deleted.
        video = AdFixture.video(10000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(FileUtil.getVideoFile("ad.mp4").getAbsolutePath()),
                new IOException("corrupt"));
        show(video);
        assertEquals(List.of("destroy"), ad.calls);
        assertNull(field(videoLayout, "mMediaPlayer"));
        assertFalse(FileUtil.getVideoFile("ad.mp4").exists());
    }

    @Test
    public void resumesWhereTheSurfaceWasDestroyed() throws Exception {
        show(AdFixture.video(10000));
        settle(3000);
        // Destroying the surface 3000 ms in and creating it again makes a second player, which
        // resumes at 3000 ms or later without logging a second playing callback.
        videoLayout.surfaceDestroyed((SurfaceHolder) null);
        AdFixture.createSurface(ad);
        settle(500);
        assertTrue(players.get(1).isPlaying());
        assertTrue(players.get(1).getCurrentPosition() >= 3000);
        assertEquals(List.of("playing"), ad.calls);
    }
}
