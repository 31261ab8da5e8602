/*
 * Builds a detail card for one app entry from a Video record: an upper block with the icon, name,
 * star rating, download count and a security badge, and a lower block with the intro line, an
 * action button and a flag image. Callers set orientation, video and MD5 and then call init(),
 * which splits detailWidth by detailHeight between addIconLayout and addLoadLayout and creates
 * every child view with sizes derived from those two numbers. Clicks on the load, install and
 * progress views are routed to the TotalLayout listener. animation() starts a repeating timer that
 * shakes the action button through the handler, and removeAnimation() or releaseResource() stops
 * it.
 */
package androids.support.v11.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androids.support.v11.util.FileUtil;
import androids.support.v11.view.RoundImageView;

import db.DatabaseManager;

import http.PicassoHelper;

import java.util.Timer;
import java.util.TimerTask;

import util.Tool;
import util.Video;

import view.ProgressView;

public class DetailLayout extends RelativeLayout {
	private final Context context;

	private TextView mTextName;

	private Timer animationTimer;
	/**
	 * Created on the thread that constructs the layout, so a timer tick posted here starts the
	 * shake on that thread rather than on the Timer thread. The null check on mAnimation makes
	 * ticks that are still queued after removeAnimation() do nothing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mLoadView != null && mAnimation != null) {
					mLoadView.startAnimation(mAnimation);
				}
				if (mInstallView != null && mAnimation != null) {
					mInstallView.startAnimation(mAnimation);
				}
				break;
			default:
				break;
			}
		}
	};

	private TextView mTextLoadCounts;
	private ProgressView mProgressView;
	private ImageView mLoadView;
	private ProgressView mInstallView;
	private RelativeLayout mLoadLayout;
	private RelativeLayout mTextLayout;
	private LinearLayout mStarLayout;
	private ImageView mFlagView;
	private LinearLayout mSafeLayout;
	private TextView mTextSafe;
	private ImageView mIvSafe;
	private TextView mTextIntro;

	private RoundImageView mIconView;
	private RelativeLayout mIconLayout;
	private RelativeLayout mIconLayoutChild;
	/**
	 * Expected hash of the local APK file, compared with video.getApkMD5(). It must be set through
	 * setMD5 before init() and before a load click whenever an APK file exists for the package,
	 * because equals is called on this field.
	 */
	private String MD5;
	private TotalLayout mediaClickListener;
	/**
	 * Compared with Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE. It must be set
	 * before init(), because every layout size branches on it.
	 */
	private int orientation;
	private Video video;
	/**
	 * Full card size passed to the constructor. The helper methods also read these directly, not
	 * only the width and height they receive.
	 */
	private int detailWidth, detailHeight;
	/**
	 * Shared by animation(), the handler and removeAnimation(). It is null whenever no shake is
	 * running.
	 */
	private TranslateAnimation mAnimation;

	public DetailLayout(Context aContext, int width, int height) {
		super(aContext);
		this.context = aContext;
		detailWidth = width;
		detailHeight = height;

	}

	/**
	 * Portrait puts the icon at the bottom left and the text block to its right. Landscape stacks
	 * the icon above the name, stars, badge and intro. Example for a 600x1000 portrait card
	 * (height 500): the icon is 500/3*2 = 332 square with margin 110, and the text width is
	 * 600-110-332-36 = 122.
	 */
	private void addIconLayout(int width, int height) {
		mIconLayout = new RelativeLayout(context);
		LayoutParams iconLayoutParam = new LayoutParams(width, height);
		iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(mIconLayout, iconLayoutParam);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			int tempWidth = height / 3 * 2;
			int tempHeight = tempWidth;
			int margin = (tempWidth / 3);
			LayoutParams iconParam = new LayoutParams(tempWidth, tempHeight);
			iconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			iconParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			iconParam.leftMargin = margin;
			createIconView(mIconLayout, tempWidth, tempHeight, iconParam);

			// Leaves room for the icon, its left margin and a third of the margin as a gap, so the
			// text block ends at the right edge.
			tempWidth = detailWidth - margin - tempWidth - margin / 3;
			LayoutParams iconTextParam = new LayoutParams(tempWidth, tempHeight);
			iconTextParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iconTextParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			createTextView(mIconLayout, tempHeight, iconTextParam);
		}

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIconLayoutChild = new RelativeLayout(context);
			// The upper child gets half the height plus a sixth of that half. For height 400 that
			// gives viewHeight 233, an icon 233/5*3 = 138, a lower part of 167, text of 167/4*3 =
			// 123 and an intro of 44.
			int viewHeight = height / 2;
			viewHeight += viewHeight / 6;
			LayoutParams iconChildParam = new LayoutParams(width, viewHeight);
			iconChildParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mIconLayout.addView(mIconLayoutChild, iconChildParam);

			int tempWidth = (viewHeight / 5) * 3;
			int tempHeight = (viewHeight / 5) * 3;
			LayoutParams iconParam = new LayoutParams(tempWidth, tempHeight);
			iconParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			iconParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			createIconView(mIconLayoutChild, tempWidth, tempHeight, iconParam);

			int viewHeight2 = height - viewHeight;
			RelativeLayout textLayout = new RelativeLayout(context);
			LayoutParams textLayoutParam = new LayoutParams(width, viewHeight2);
			textLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mIconLayout.addView(textLayout, textLayoutParam);

			int tempHeightNew = viewHeight2 / 4;
			tempHeightNew *= 3;
			LayoutParams textParam = new LayoutParams(width, tempHeightNew);
			textParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			createTextView(textLayout, tempHeightNew, textParam);

			LayoutParams introParam = new LayoutParams(width - (width / 8), viewHeight2 - tempHeightNew);
			introParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			introParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			createIntroView(textLayout, introParam, 13);
		}

	}

	/**
	 * Chooses the action button from the download state: an existing database record gives the
	 * download view plus a hidden progress bar, and an APK file whose MD5 matches gives the
	 * install view. A mismatched APK has its info and APK files deleted and falls back to
	 * download, and with nothing present it shows download. The flag image is added in every case.
	 */
	private void addLoadLayout(int width, int height) {

		mLoadLayout = new RelativeLayout(context);
		LayoutParams loadLayoutParam = new LayoutParams(width, height);
		loadLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(mLoadLayout, loadLayoutParam);

		int buttonWidth = 0, buttonHeight = 0;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Recomputes the icon margin from addIconLayout, because that portrait icon height is
			// detailHeight/2. For detailHeight 1000 this is 500/3*2/3 = 110, so the intro lines up
			// with the icon's left edge.
			int margin = (detailHeight / 2) / 3 * 2 / 3;
			int tempHeight = height / 4;

			LayoutParams introParam = new LayoutParams(width - margin - margin, tempHeight);
			introParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			introParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			introParam.topMargin = 10;
			createIntroView(mLoadLayout, introParam, 15);

			// For a 600-wide portrait card the button is 400x72 (400/5.5 truncated), and
			// createLoadView then puts it 72/5+72 = 86 below the top. In landscape a 400-wide card
			// gives 320x66 with a top margin of 33.
			buttonWidth = detailWidth / 3 * 2;
			buttonHeight = (int) (buttonWidth / 5.5);
		} else {
			buttonWidth = detailWidth / 5 * 4;
			buttonHeight = detailWidth / 6;
		}

		if (DatabaseManager.getInstance(context).isExist(video.getPck())) {
			createLoadView(mLoadLayout, buttonWidth, buttonHeight);
			createProgressBar(mLoadLayout, buttonWidth, buttonHeight);
		} else {
			if (FileUtil.isApkFileExist(video.getPck())) {
				if (MD5.equals(video.getApkMD5())) {
					createInstallView(mLoadLayout, buttonWidth, buttonHeight);
				} else {
					FileUtil.deleteInfoFile(video.getPck());
					FileUtil.deleteApkFile(video.getPck());
					createLoadView(mLoadLayout, buttonWidth, buttonHeight);
					createProgressBar(mLoadLayout, buttonWidth, buttonHeight);
				}
			} else {
				createLoadView(mLoadLayout, buttonWidth, buttonHeight);
				createProgressBar(mLoadLayout, buttonWidth, buttonHeight);
			}
		}

		createFlagView(mLoadLayout, buttonWidth);
	}

	/**
	 * The install view's click. Stops the shake before handing off. An installed package is
	 * launched rather than reinstalled.
	 */
	void onInstallClick(View view) {
		// With no listener set, the click is ignored and the shake keeps running.
		if (mediaClickListener != null) {
			removeAnimation();
			if (Tool.isInstalled(context, video.getPck())) {
				mediaClickListener.launch();
			} else {
				mediaClickListener.install(3);
			}
		}
	}

	/**
	 * The load view's click. The state is checked again at click time, since the database record
	 * or APK file can change after the layout was built. With no record and no file, an installed
	 * package is launched.
	 */
	void onLoadClick(View view) {
		if (mediaClickListener != null) {
			if (DatabaseManager.getInstance(context).isExist(video.getPck())) {
				mediaClickListener.download(3);
			} else {
				if (FileUtil.isApkFileExist(video.getPck())) {
					if (MD5.equals(video.getApkMD5())) {
						mediaClickListener.install(3);
					} else {
						FileUtil.deleteInfoFile(video.getPck());
						FileUtil.deleteApkFile(video.getPck());
						mediaClickListener.download(3);
					}
				} else {
					if (Tool.isInstalled(context, video.getPck())) {
						mediaClickListener.launch();
					} else {
						mediaClickListener.download(3);
					}
				}
			}
		}
	}

	/**
	 * The progress bar's click.
	 */
	void onProgressClick(View view) {
		// Stops the shake first, as the install click does, then always asks for a download
		// whatever the current file state.
		if (mediaClickListener != null) {
			removeAnimation();
			mediaClickListener.download(3);
		}
	}

	/**
	 * The size follows the button width. With width 400, portrait gives a 50x26 image 20 from the
	 * left and 13 from the bottom, and landscape gives 66x40 near the bottom right.
	 */
	private void createFlagView(RelativeLayout parentLayout, int width) {
		mFlagView = new ImageView(context);
		mFlagView.setScaleType(ScaleType.CENTER_INSIDE);
		mFlagView.setImageDrawable(Tool.loadApkResources(context, "ad"));

		LayoutParams ivParam;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			ivParam = new LayoutParams(width / 8, width / 15);
			ivParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ivParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			ivParam.leftMargin = width / 20;
			ivParam.bottomMargin = width / 30;
		} else {
			ivParam = new LayoutParams(width / 6, width / 10);
			ivParam.rightMargin = width / 7;
			ivParam.bottomMargin = width / 15;
			ivParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ivParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		parentLayout.addView(mFlagView, ivParam);
	}

	/**
	 * Any exception while loading or adding the icon is printed, and the card is built without the
	 * icon.
	 */
	private void createIconView(RelativeLayout parentLayout, int viewWidth, int viewHeight, LayoutParams iconParam) {
		try {
			mIconView = new RoundImageView(context);
			mIconView.setScaleType(ScaleType.FIT_XY);
			PicassoHelper.getInstance(context).load(video.getIcon(), viewWidth, viewHeight, 50.0F, mIconView);
			parentLayout.addView(mIconView, iconParam);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same size and margins as the load view, so whichever button is shown sits in the
	 * same place. The button text reads "安装".
	 */
	private void createInstallView(RelativeLayout parentLayout, final int width, int height) {
		mInstallView = new ProgressView(context);
		mInstallView.setText("安装");
		mInstallView.setVisibility(View.VISIBLE);
		LayoutParams installViewParam = new LayoutParams(width, height);
		installViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		installViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			installViewParam.topMargin = height / 5 + height;
		} else {
			installViewParam.topMargin = height / 2;
		}
		mInstallView.setOnClickListener(new InstallClickListener(this));
		parentLayout.addView(mInstallView, installViewParam);
	}

	private void createIntroView(RelativeLayout parentLayout, LayoutParams params, int textSize) {
		mTextIntro = new TextView(context);
		mTextIntro.setSingleLine();
		// In portrait the second setGravity call replaces the first, so the text ends with LEFT
		// gravity only.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTextIntro.setGravity(Gravity.CENTER_VERTICAL);
			mTextIntro.setGravity(Gravity.LEFT);
		} else {
			mTextIntro.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		mTextIntro.setTextColor(Color.WHITE);
		mTextIntro.setText(video.getInfo());
		mTextIntro.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		mTextIntro.setEllipsize(TextUtils.TruncateAt.END);
		parentLayout.addView(mTextIntro, params);
	}

	private void createLoadView(RelativeLayout parentLayout, final int width, int height) {
		mLoadView = new ImageView(context);
		mLoadView.setScaleType(ScaleType.CENTER_INSIDE);
		mLoadView.setImageDrawable(Tool.loadApkResources(context, "download"));
		LayoutParams loadParam = new LayoutParams(width, height);
		loadParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		loadParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadParam.topMargin = height / 5 + height;
		} else {
			loadParam.topMargin = height / 2;
		}

		mLoadView.setOnClickListener(new LoadClickListener(this));
		parentLayout.addView(mLoadView, loadParam);
	}

	/**
	 * Created disabled, at zero and invisible, in the same slot as the load view. setSuccess() or
	 * setVisible(3) later swaps it in for the load view.
	 */
	private void createProgressBar(RelativeLayout parentLayout, final int width, int height) {
		mProgressView = new ProgressView(context);
		mProgressView.setEnabled(false);
		mProgressView.setProgress(0);
		mProgressView.setVisibility(View.INVISIBLE);
		LayoutParams progressParam = new LayoutParams(width, height);
		progressParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		progressParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			progressParam.topMargin = height / 5 + height;
		} else {
			progressParam.topMargin = height / 2;
		}
		mProgressView.setOnClickListener(new ProgressClickListener(this));

		parentLayout.addView(mProgressView, progressParam);
	}

	/**
	 * A horizontal row of the "安全认证通过" label and a badge icon. The icon is (height/2 - 5) by
	 * height/2 with a 5 px gap and is centred vertically. The row sits at the bottom of the text
	 * block.
	 */
	private void createSafeLayout(int height, RelativeLayout parentLayout) {
		mSafeLayout = new LinearLayout(context);
		mSafeLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams safeLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
		safeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			safeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			safeLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		mTextSafe = new TextView(context);
		mTextSafe.setText("安全认证通过");
		mTextSafe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mTextSafe.setGravity(Gravity.CENTER_VERTICAL);
		mTextSafe.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		mSafeLayout.addView(mTextSafe, layout);

		mIvSafe = new ImageView(context);
		mIvSafe.setScaleType(ScaleType.CENTER_INSIDE);
		mIvSafe.setImageDrawable(Tool.loadApkResources(context, "safe"));
		LinearLayout.LayoutParams safeIvParam = new LinearLayout.LayoutParams(height / 2 - 5, height / 2);
		safeIvParam.leftMargin = 5;
		safeIvParam.gravity = Gravity.CENTER_VERTICAL;
		mSafeLayout.addView(mIvSafe, safeIvParam);
		parentLayout.addView(mSafeLayout, safeLayoutParam);
	}

	private void createStarLayout(int height, RelativeLayout parentLayout) {
		// Five slots in total, filled first with bright stars and then with faint ones. If stars
		// is above 5, faintStars goes negative and the second loop adds none.
		int stars = video.getStars();
		int faintStars = 5 - stars;
		mStarLayout = new LinearLayout(context);
		mStarLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams starLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			starLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			starLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			starLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		// With a row height of 40, each star is 32 square with a right margin of 10. The same
		// LayoutParams object is given to every star.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams((height / 5) * 4, (height / 5) * 4);
		layoutParam.rightMargin = (height / 4);
		layoutParam.gravity = Gravity.CENTER_VERTICAL;
		Drawable iconLight = Tool.loadApkResources(context, "bright_stars");
		for (int i = 0; i < stars; i++) {
			ImageView ivStar = new ImageView(context);
			ivStar.setScaleType(ScaleType.CENTER_INSIDE);
			ivStar.setImageDrawable(iconLight);
			ivStar.setLayoutParams(layoutParam);
			mStarLayout.addView(ivStar);
		}
		Drawable iconFaint = Tool.loadApkResources(context, "faint_star");
		for (int j = 0; j < faintStars; j++) {
			ImageView ivStar = new ImageView(context);
			ivStar.setScaleType(ScaleType.CENTER_INSIDE);
			ivStar.setImageDrawable(iconFaint);
			ivStar.setLayoutParams(layoutParam);
			mStarLayout.addView(ivStar);
		}

		mTextLoadCounts = new TextView(context);
		mTextLoadCounts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mTextLoadCounts.setTextColor(Color.WHITE);
		mTextLoadCounts.setGravity(Gravity.CENTER);
		// The download count is shown in brackets after the stars.
		mTextLoadCounts.setText("(" + video.getDownloads() + ")");
		LinearLayout.LayoutParams counts = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		counts.gravity = Gravity.CENTER_VERTICAL;
		mStarLayout.addView(mTextLoadCounts, counts);

		parentLayout.addView(mStarLayout, starLayoutParam);
	}

	private void createText(String textString, int height, RelativeLayout textLayout) {
		mTextName = new TextView(context);
		mTextName.setText(textString);
		mTextName.setGravity(Gravity.TOP);
		mTextName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mTextName.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams textParam = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
		textParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			textParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			textParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		textLayout.addView(mTextName, textParam);
	}

	/**
	 * Splits the block into three rows of height/3: the name at the top, the stars centred and the
	 * safety badge at the bottom.
	 */
	private void createTextView(RelativeLayout parentLayout, int height, LayoutParams textParam) {
		mTextLayout = new RelativeLayout(context);
		parentLayout.addView(mTextLayout, textParam);

		int textHeight = height / 3;
		createText(video.getName(), textHeight, mTextLayout);
		createStarLayout(textHeight, mTextLayout);
		createSafeLayout(textHeight, mTextLayout);
	}

	/**
	 * Cancelling the timer stops future ticks, and clearing mAnimation makes any tick already
	 * queued in the handler do nothing. Errors are printed and ignored.
	 */
	private void removeAnimation() {
		try {
			if (animationTimer != null) {
				animationTimer.cancel();
				animationTimer = null;
			}
			if (mAnimation != null) {
				mAnimation.cancel();
				mAnimation = null;
				if (mLoadView != null) {
					mLoadView.clearAnimation();
				}
				if (mInstallView != null) {
					mInstallView.clearAnimation();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless a load or install view exists. The first tick fires at once and the
	 * following ones every 3000 ms, and each tick posts message 0 to the handler. Calling this
	 * again creates a new animation and adds one more task to the same timer.
	 */
	public void animation() {
		if (mLoadView != null || mInstallView != null) {
			mAnimation = Tool.createShakeAnimation(15, 5, 1000);
			if (animationTimer == null) {
				animationTimer = new Timer();
			}
			animationTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 0, 3000);
		}
	}

	/**
	 * Sets the progress and install views to read "点击运行", for whichever of them exist.
	 */
	public void changTextContent() {
		if (mProgressView != null) {
			mProgressView.setText("点击运行");
		}
		if (mInstallView != null) {
			mInstallView.setText("点击运行");
		}
	}

	/**
	 * Portrait splits the height in half. Landscape gives two thirds to the icon block, so a
	 * 600-high card gives 400 and 200. For any other orientation value both sizes stay 0.
	 */
	public void init() {
		int iconViewWidth = 0, iconViewHeight = 0, loadLayoutWidth = 0, loadLayoutHeight = 0;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			iconViewWidth = detailWidth;
			iconViewHeight = detailHeight / 2;
			loadLayoutWidth = detailWidth;
			loadLayoutHeight = detailHeight - iconViewHeight;
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			iconViewWidth = detailWidth;
			iconViewHeight = detailHeight / 3 * 2;
			loadLayoutWidth = detailWidth;
			loadLayoutHeight = detailHeight - iconViewHeight;
		}
		addIconLayout(iconViewWidth, iconViewHeight);
		addLoadLayout(loadLayoutWidth, loadLayoutHeight);
	}

	/**
	 * Stops the shake and then only drops the field references. The views stay attached to this
	 * layout because none are removed.
	 */
	public void releaseResource() {
		removeAnimation();
		if (mProgressView != null) {
			mProgressView = null;
		}
		if (mIvSafe != null) {
			mIvSafe = null;
		}
		if (mTextSafe != null) {
			mTextSafe = null;
		}
		if (mSafeLayout != null) {
			mSafeLayout = null;
		}
		if (mTextIntro != null) {
			mTextIntro = null;
		}
		if (mFlagView != null) {
			mFlagView = null;
		}
		if (mLoadView != null) {
			mLoadView = null;
		}
		if (mInstallView != null) {
			mInstallView = null;
		}
		if (mLoadLayout != null) {
			mLoadLayout = null;
		}
		if (mTextLoadCounts != null) {
			mTextLoadCounts = null;
		}
		if (mStarLayout != null) {
			mStarLayout = null;
		}
		if (mTextName != null) {
			mTextName = null;
		}
		if (mTextLayout != null) {
			mTextLayout = null;
		}
		if (mIconView != null) {
			mIconView = null;
		}
		if (mIconLayoutChild != null) {
			mIconLayoutChild = null;
		}
		if (mIconLayout != null) {
			mIconLayout = null;
		}
	}

	public void setMD5(String MD5) {
		this.MD5 = MD5;
	}

	public void setMediaClickListener(TotalLayout mediaClickListener) {
		this.mediaClickListener = mediaClickListener;

	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * These setters do nothing when no progress bar was created, which is the case when the
	 * install view was chosen.
	 */
	public void setProgress(int progress) {
		if (mProgressView != null) {
			mProgressView.setProgress(progress);
		}
	}

	public void setProgressEnabled(boolean enabled) {
		if (mProgressView != null) {
			mProgressView.setEnabled(enabled);
		}
	}

	public void setProgressFailed(boolean failed) {
		if (mProgressView != null) {
			mProgressView.setFailed(failed);
		}
	}

	/**
	 * Swaps the load view for the progress bar and stops the shake. Each half runs only when its
	 * view is in the expected visibility state, so a second call changes nothing.
	 */
	public void setSuccess() {
		if (mLoadView != null && mLoadView.getVisibility() == View.VISIBLE) {
			removeAnimation();
			mLoadView.setVisibility(View.INVISIBLE);
		}
		if (mProgressView != null && mProgressView.getVisibility() == View.INVISIBLE) {
			mProgressView.setVisibility(View.VISIBLE);
		}
	}

	public void setVideo(Video aVideo) {
		this.video = aVideo;
	}

	/**
	 * Makes the same swap as setSuccess() but leaves the shake running. It reacts only to status
	 * 3.
	 */
	public void setVisible(int status) {
		if (status == 3) {
			if (mLoadView != null && mLoadView.getVisibility() == View.VISIBLE) {
				mLoadView.setVisibility(View.INVISIBLE);
			}
			if (mProgressView != null && mProgressView.getVisibility() == View.INVISIBLE) {
				mProgressView.setVisibility(View.VISIBLE);
			}
		}
	}
}
