/*
 * A RelativeLayout that plays a downloaded video on a SurfaceView, with overlay buttons and a
 * countdown, and then switches to a clickable background image that leads to download or install.
 * Callers set the video, orientation, MD5 and listener, then call init(), which sizes everything
 * and adds the background and surface views. Surface creation starts an asynchronous MediaPlayer.
 * MediaListener's prepare and seek callbacks then start playback, add the overlays and start two
 * Timers. The Timers post messages to mHandler, which updates the countdown, the volume icon and
 * the delayed close button. Completion, the right close button and errors all cancel the timers
 * and release the player.
 */
package androids.support.v11.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androids.support.v11.listener.MediaClickListener;
import androids.support.v11.util.FileUtil;

import db.DatabaseManager;

import http.PicassoHelper;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import util.Logger;
import util.Tool;
import util.Video;

import view.TimeProView;

/**
 * Surface lifecycle callbacks drive the player, so the player exists only while the surface does;
 * currentPlayPosition lets playback resume when the surface is recreated.
 */
class VideoLayout extends RelativeLayout implements SurfaceHolder.Callback {

    private MediaPlayer mMediaPlayer = null;
    private ImageView mBackgroundView = null;
    private SurfaceView mSurfaceView = null;
    private TimeProView mTimeView = null;
    private ImageView mAudioButton = null;
    private ImageView mRightButton = null;
    private ImageView mLeftButton = null;
    /**
     * Drawables loaded in initData by name through Tool.loadApkResources; mute and speaker are
     * swapped on the audio button, and close is shared by both close buttons.
     */
    private Drawable mute, speaker, close;

    private SurfaceHolder mHolder;
    private Video video;
    private File file;
    private String MD5;
    private final Context context;
    private final int videoHeight, videoWidth;
    /**
     * viewSize is the square side of every overlay widget; margin centres those widgets inside the
     * band left around the surface; both are computed in initData.
     */
    private int orientation, surfaceWidth, surfaceHeight,
            margin, totalDuration, currentPlayPosition, viewSize;

    /**
     * Set once playback has finished or been closed, so a later surfaceCreated does not start the
     * player again.
     */
    private boolean isCompletion = false;

    private Timer mTimeTask;
    private Timer mVolumeTask;
    private MediaClickListener mediaClickListener;
    private AudioManager mAudioManager;
    private int mStreamMaxVolume;
    private MediaListener mMediaListener;

    public VideoLayout(Context context, int videoHeight, int videoWidth) {
        super(context);
        this.context = context;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
    }

    /**
     * Nulling the field after cancel lets startTimeTask create a fresh Timer on the next seek
     * completion.
     */
    private void cancelTimeTask() {
        if (mTimeTask != null) {
            mTimeTask.cancel();
            mTimeTask = null;
        }
    }

    private void cancelVolumeTask() {
        if (mVolumeTask != null) {
            mVolumeTask.cancel();
            mVolumeTask = null;
        }
    }

    /**
     * Placed in the top-left corner, the same spot later used by the left close button; its icon
     * is first set by the VOLUME_TASK handler about 500 ms after playback starts.
     */
    private void createAudioButton() {

        if (mAudioButton == null) {

            mAudioButton = new ImageView(context);
            mAudioButton.setScaleType(ImageView.ScaleType.FIT_XY);
            int currentStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Logger.i("currentStreamVolume = " + currentStreamVolume);
            LayoutParams params = new LayoutParams(viewSize, viewSize);
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_LEFT);
            params.topMargin = margin;
            params.leftMargin = margin;
            addView(mAudioButton, params);
            // Toggles mute: at volume 0 it restores half the stream maximum (max 15 gives 7),
            // otherwise it sets 0; the icon is switched immediately rather than waiting for the
            // next volume poll.
            mAudioButton.setOnClickListener(v -> {

                int value = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (value == 0) {
                    value = mStreamMaxVolume / 2;
                    mAudioButton.setImageDrawable(speaker);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } else {
                    mAudioButton.setImageDrawable(mute);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            });
        }
    }

    /**
     * Sized to the whole layout and kept invisible until setWidgetVisible shows it after playback
     * ends.
     */
    @SuppressWarnings("deprecation")
    private void createBackgroundView() {
        mBackgroundView = new ImageView(context);
        mBackgroundView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mBackgroundView.setVisibility(View.INVISIBLE);

        LayoutParams params = new LayoutParams(videoWidth, videoHeight);
        addView(mBackgroundView, params);

        try {
            // Portrait loads getBgi_por; any other orientation loads getBgi_lan. Image-loading
            // exceptions are swallowed, so the layout is still built.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                PicassoHelper.getInstance(context)
                        .load(video.getBgi_por(),
                                videoWidth, videoHeight,
                                0f, mBackgroundView);
            } else {
                PicassoHelper.getInstance(context)
                        .load(video.getBgi_lan(),
                                videoWidth, videoHeight,
                                0f, mBackgroundView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only after playback ends, and only tears the view down when a listener exists to
     * receive destroy().
     */
    private void createLeftCloseButton() {
        if (mLeftButton == null) {
            mLeftButton = new ImageView(context);
            mLeftButton.setScaleType(ImageView.ScaleType.FIT_XY);
            mLeftButton.setImageDrawable(close);
            LayoutParams params = new LayoutParams(viewSize, viewSize);
            params.addRule(ALIGN_PARENT_TOP);
            params.topMargin = margin;
            params.addRule(ALIGN_PARENT_LEFT);
            params.leftMargin = margin;
            addView(mLeftButton, params);
            mLeftButton.setOnClickListener(v -> {
                if (mediaClickListener != null) {
                    releaseWidgets();
                    mediaClickListener.destroy();
                }
            });
        }
    }

    /**
     * Added by the CREATE_CLOSE message roughly halfway through playback; the null check keeps
     * repeated messages from adding it twice.
     */
    private void createRightCloseButton() {

        if (mRightButton == null) {

            mRightButton = new ImageView(context);
            mRightButton.setScaleType(ImageView.ScaleType.FIT_XY);
            mRightButton.setImageDrawable(close);
            LayoutParams params = new LayoutParams(viewSize, viewSize);
            params.addRule(ALIGN_PARENT_TOP);
            params.topMargin = margin;
            params.addRule(ALIGN_PARENT_RIGHT);
            params.rightMargin = margin;
            addView(mRightButton, params);
            // Skips the rest of the video: it leaves the layout in the same state as onCompletion,
            // but never calls completion() on the listener.
            mRightButton.setOnClickListener(v -> {
                currentPlayPosition = 0;
                isCompletion = true;
                cancelTimeTask();
                cancelVolumeTask();
                releaseMediaPlayer();
                setWidgetVisible();
                createLeftCloseButton();
                if (mediaClickListener != null) {
                    mediaClickListener.animation();
                }
            });
        }
    }

    /**
     * The surface's size comes from initData, so it must run after it; registering this layout as
     * holder callback is what eventually creates the player.
     */
    private void createSurfaceView() {

        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(context);
            mSurfaceView.setKeepScreenOn(true);
            LayoutParams params = new LayoutParams(surfaceWidth, surfaceHeight);
            params.addRule(CENTER_IN_PARENT);
            addView(mSurfaceView, params);
            mHolder = mSurfaceView.getHolder();
            // Devices at ICE_CREAM_SANDWICH or older get the push-buffers surface type, which
            // MediaPlayer output needs on older platforms.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mHolder.addCallback(this);
        }
    }

    /**
     * Takes totalDuration, so it is only created from onSeekComplete, after onPrepared has read
     * the duration.
     */
    private void createTimeView() {
        if (mTimeView == null) {
            mTimeView = new TimeProView(context);
            mTimeView.setVisibility(View.VISIBLE);
            mTimeView.setBackgroundColor(Color.TRANSPARENT);
            mTimeView.setSize(viewSize);
            mTimeView.setTotalTime(totalDuration);
            LayoutParams params = new LayoutParams(viewSize, viewSize);
            params.bottomMargin = margin;
            params.leftMargin = margin;
            params.addRule(ALIGN_PARENT_LEFT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            addView(mTimeView, params);
        }
    }

    /**
     * Requires setVideo and setOrientation first, because both the sizes and the aspect choice
     * read them.
     */
    private void initData() {

        mMediaListener = new MediaListener();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mStreamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mute = Tool.loadApkResources(context, "mute");
        speaker = Tool.loadApkResources(context, "speaker");
        close = Tool.loadApkResources(context, "close");

        // Widget size is one eleventh of the layout's shorter side for the orientation: a portrait
        // width of 1080 gives 98.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewSize = videoWidth / 11;
        } else {
            viewSize = videoHeight / 11;
        }

        // Ratio 1 fits a 16:9 surface to the full width; otherwise a 9:16 surface fills the
        // height. For example, 1080x1920 gives surfaceHeight 607, and with viewSize 98 the margin
        // is ((1920-607)/2-98)/2 = 279, which centres the widgets in the letterbox band.
        if (video.getRatio() == 1) {
            surfaceWidth = videoWidth;
            surfaceHeight = (int) (videoWidth / 16f * 9f);
            margin = ((videoHeight - surfaceHeight) / 2 - viewSize) / 2;
        } else {
            surfaceHeight = videoHeight;
            surfaceWidth = (int) (videoHeight / 16f * 9f);
            margin = ((videoWidth - surfaceWidth) / 2 - viewSize) / 2;
        }
    }

    /**
     * A missing, non-regular or empty file leaves the player uncreated and the surface blank. The
     * player is bound to mHolder before prepareAsync, so it must be called from surfaceCreated.
     */
    private void initMediaPlayer() {

        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            return;
        }
        try {
            if (mMediaPlayer == null) {
                Logger.i("initMediaPlayer");
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDisplay(mHolder);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(file.getAbsolutePath());
                mMediaPlayer.setOnCompletionListener(mMediaListener);
                mMediaPlayer.setOnPreparedListener(mMediaListener);
                mMediaPlayer.setOnSeekCompleteListener(mMediaListener);
                mMediaPlayer.setOnErrorListener(mMediaListener);
                mMediaPlayer.prepareAsync();
            }

        } catch (IOException e) {
            e.printStackTrace();
            mMediaListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    /**
     * The isPlaying check avoids calling stop() on a player that has already completed; reset then
     * release frees the native player.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Only drops the references; the views stay attached to the layout, and the create methods
     * will build new ones if called again.
     */
    private void releaseWidgets() {

        if (mAudioButton != null) {
            mAudioButton = null;
        }

        if (mRightButton != null) {
            mRightButton = null;
        }

        if (mTimeView != null) {
            mTimeView = null;
        }

        if (mBackgroundView != null) {
            mBackgroundView = null;
        }

        if (mLeftButton != null) {
            mLeftButton = null;
        }

        if (mHolder != null) {
            mHolder = null;
        }

        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
    }

    /**
     * Hides and disables the playback controls and reveals the background image, which becomes the
     * click target for download or install.
     */
    private void setWidgetVisible(){

        if (mTimeView != null) {
            mTimeView.setVisibility(View.INVISIBLE);
        }

        if (mAudioButton != null) {
            mAudioButton.setVisibility(View.INVISIBLE);
            mAudioButton.setEnabled(false);
        }

        if (mRightButton != null) {
            mRightButton.setVisibility(View.INVISIBLE);
            mRightButton.setEnabled(false);
        }

        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.INVISIBLE);
        }

        if (mBackgroundView != null) {
            mBackgroundView.setVisibility(View.VISIBLE);
            mBackgroundView.setOnClickListener(v -> {
                if (mediaClickListener != null) {
                    // An existing database record for the package leads straight to download. A
                    // local APK whose MD5 (from setMD5) matches the video's is installed. A
                    // mismatching APK and its info file are deleted and downloaded again.
                    if (DatabaseManager.getInstance(context).isExist(video.getPck())) {
                        mediaClickListener.download(4);
                    } else {
                        if (FileUtil.isApkFileExist(video.getPck())) {
                            if (MD5.equals(video.getApkMD5())) {
                                mediaClickListener.install(4);
                            } else {
                                FileUtil.deleteInfoFile(video.getPck());
                                FileUtil.deleteApkFile(video.getPck());
                                mediaClickListener.download(4);
                            }
                        } else {
                            mediaClickListener.download(4);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires every 100 ms after a 10 ms delay on the Timer thread; posting through mHandler moves
     * the view updates onto the handler's thread.
     */
    private void startTimeTask() {

        if (mTimeTask == null) {
            mTimeTask = new Timer();
            mTimeTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mMediaPlayer != null) {
                        mHandler.obtainMessage(TIME_TASK).sendToTarget();
                    }
                }
            }, 10, 100);
        }
    }

    /**
     * Polls the system volume once a second, starting after 500 ms, so external volume changes
     * reach the icon.
     */
    private void startVolumeTask() {

        if (mVolumeTask == null) {
            mVolumeTask = new Timer();
            mVolumeTask.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.obtainMessage(VOLUME_TASK).sendToTarget();
                }
            }, 500, 1000);
        }
    }

    /**
     * The player is not created here; it starts later when the SurfaceView's surface is created.
     */
    public void init() {
        initData();
        createBackgroundView();
        createSurfaceView();
    }

    /**
     * Timers are cancelled before the player is released so no queued tick finds a half-torn-down
     * player.
     */
    public void releaseResources() {
        cancelTimeTask();
        cancelVolumeTask();
        releaseMediaPlayer();
        releaseWidgets();
    }

    public void setBackgroundEnabled(boolean enabled) {
        if (mBackgroundView != null) {
            mBackgroundView.setEnabled(enabled);
        }
    }

    public void setMD5(String MD5) {
        this.MD5 = MD5;
    }

    public void setMediaClickListener(MediaClickListener mediaClickListener) {
        this.mediaClickListener = mediaClickListener;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The local file name is the last path segment of the video URL, resolved through FileUtil.
     */
    public void setVideo(Video video) {
        this.video = video;
        file = FileUtil.getVideoFile(video.getVideo().substring(video.getVideo().lastIndexOf("/") + 1));
    }

    /**
     * Callback order is prepared, then seek complete, then completion or error; each step relies
     * on the previous one having created the state it uses.
     */
    private class MediaListener implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                cancelTimeTask();
                cancelVolumeTask();
                // The timers are cancelled first so no later TIME_TASK overwrites the countdown's
                // completed state.
                mTimeView.setCompletion(true);

                /*
                 * 将当前播放位置归零
                 * 停止播放
                 * 隐藏所有控件
                 * 加载下载入口
                 * 调用播放完成接口
                 * */

                currentPlayPosition = 0;
                isCompletion = true;
                releaseMediaPlayer();
                setWidgetVisible();
                createLeftCloseButton();

                if (mediaClickListener != null) {
                    mediaClickListener.animation();
                    mediaClickListener.completion();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deletes the video file so a broken download is not played again; returning true marks
         * the error as handled.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            cancelTimeTask();
            cancelVolumeTask();
            releaseMediaPlayer();
            file.delete();

            if (mediaClickListener != null) {
                releaseWidgets();
                mediaClickListener.destroy();
            }

            return true;
        }

        /**
         * Seeks even at position 0, because playback only starts from onSeekComplete.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            totalDuration = mMediaPlayer.getDuration();
            mMediaPlayer.seekTo(currentPlayPosition);
        }

        /**
         * Runs both on a fresh start and on resume after the surface is recreated; the null guards
         * in the create and start methods keep overlays and timers single.
         */
        @Override
        public void onSeekComplete(MediaPlayer mp) {

            createTimeView();
            createAudioButton();
            mMediaPlayer.start();

            startTimeTask();
            startVolumeTask();
            // The countdown is made visible half a second after start, matching the first volume
            // poll.
            mHandler.sendEmptyMessageDelayed(SHOW_TIME, 500);

            // playing() is reported only for a start from the beginning, not for a resume after
            // surface recreation.
            if (currentPlayPosition == 0 && mediaClickListener != null) {
                mediaClickListener.playing();
            }
        }
    }

    /**
     * After completion or close the surface can be recreated without restarting the video.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.i("surfaceCreated");
        if (!isCompletion) {
            initMediaPlayer();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The position is saved only while playing. The player is always released here, so the next
     * surfaceCreated builds a new one and seeks back to currentPlayPosition.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i("surfaceDestroyed");

        if (mTimeView != null) {
            cancelTimeTask();
            mTimeView.setVisibility(View.INVISIBLE);
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                currentPlayPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Message codes for mHandler; TIME_TASK and VOLUME_TASK come from the Timers, SHOW_TIME from
     * onSeekComplete, and CREATE_CLOSE from the TIME_TASK branch.
     */
    private static final int CREATE_CLOSE = 1;
    private static final int SHOW_TIME = 2;
    private static final int VOLUME_TASK = 3;
    private static final int TIME_TASK = 4;

    /**
     * Created with the layout, so it handles messages on the looper of the thread that constructed
     * it, and the Timer threads never touch views directly.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case SHOW_TIME:
                    if (mTimeView != null && mTimeView.getVisibility() == View.INVISIBLE) {
                        mTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Remaining time is shown every tick. The close button is requested when the
                // remaining whole seconds equal half the total seconds minus one: a 30000 ms video
                // triggers at 14000 to 14999 ms remaining, several ticks in a row.
                case TIME_TASK:
                    if (mMediaPlayer != null) {
                        int currentPosition = mMediaPlayer.getCurrentPosition();
                        int residueTime = totalDuration - currentPosition;
                        mTimeView.setResidueTime(residueTime);

                        int value = residueTime / 1000;
                        int halfTime = totalDuration / 1000 / 2;
                        if (halfTime - 1 == value) {
                            mHandler.obtainMessage(CREATE_CLOSE).sendToTarget();
                        }
                    }
                    break;

                // The null check skips updates before the audio button exists or after the widgets
                // are released.
                case VOLUME_TASK:
                    if (mAudioButton != null) {
                        int currentMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (currentMediaVolume == 0) {
                            mAudioButton.setImageDrawable(mute);
                        } else {
                            mAudioButton.setImageDrawable(speaker);
                        }
                    }
                    break;

                case CREATE_CLOSE:
                    createRightCloseButton();
                    break;

                default:
                    break;
            }
        }
    };
}
