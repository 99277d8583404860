/*
 * Builds the left navigation drawer. Once inflation finishes, it binds the section rows, hides
 * sections whose feature flags are off, attaches click listeners and narrows the drawer on phones
 * held in portrait. The host then calls refreshMenuView to fill the current-reading and account
 * rows, and highlightActiveItem to mark the active screen. That section number is kept in
 * mCurrentPageIndex, so tapping the active section only closes the drawer. Each tap asks the close
 * listener to shut the drawer, then posts its action CLOSE_DRAWER_ANIMATION_TIME later. The cover
 * URL found during a refresh is downloaded when the window focus changes.
 */
package com.bririlin.appstudio.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedLinearLayout;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.util.issues.IssueImageHelper;
import com.bririlin.appstudio.util.subscription.AccountManager;

/**
 * This class provided a view for the Left Menu Drawer
 * 
 */
public class AppStudioLeftMenuView extends ThemedLinearLayout {

	/* Fields */
	private RelativeLayout mCurrentReadingSection;
	private RelativeLayout mStoreSection;
	private RelativeLayout mBookmarkSection;
	private RelativeLayout mNoteSection;
	private RelativeLayout mLibrarySection;
	protected TextView mAccountTextView;
	/**
	 * Assigned only by initializeCurrentReading when a last-read issue exists, and read by
	 * onWindowFocusChanged; it stays null until then.
	 */
	private String mImageUrl;
	/**
	 * Section number given to highlightActiveItem (1 store, 2 bookmark, 3 note, 4 library). The
	 * default 0 matches none of them, so every navigation runs until a section is highlighted.
	 */
	private int mCurrentPageIndex;

	/* Listener */
	protected OnCloseLeftMenuListener mCloseMenuListener;
	/**
	 * Delay in milliseconds for every posted navigation action, so the drawer can finish closing
	 * before the next screen starts.
	 */
	public static final int CLOSE_DRAWER_ANIMATION_TIME = 500;

	/* Click Listeners */
	protected View.OnClickListener storeClickListener = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			openStore();
		}
	};

	protected View.OnClickListener bookmarkClickListener = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			openBookmark();
		}
	};

	protected View.OnClickListener noteClickListener = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			openNote();
		}
	};

	protected View.OnClickListener libraryClickListener = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			openLibrary();
		}
	};

	protected View.OnClickListener accountClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			openAccount();
		}
	};

	protected View.OnClickListener settingClickListener = new View.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			openSetting();
		}
	};

	protected View.OnClickListener currentReadingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the issue identifier stored by initializeCurrentReading, so the cast to
			// String depends on that setTag call.
			openPageView((String) v.getTag());
		}
	};

	public AppStudioLeftMenuView(Context context) {
		super(context);
	}

	public AppStudioLeftMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppStudioLeftMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// Runs on both gaining and losing focus, so the download is requested each time focus
		// changes while a URL is stored.
		if (mImageUrl != null) {
			FeaturedItemImageView issueImage = (FeaturedItemImageView) findViewById(R.id.current_issue_image);
			ImageDownloader downloader = AppStudioCore.getInstance().getImageDownloader();
			downloader.download(issueImage, mImageUrl);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// onFinishInflate runs after the XML children exist, which is what lets the findViewById
		// lookups in initializeView succeed.
		initializeView();
	}

	/**
	 * Initializes the views and click listeners
	 */
	public void initializeView() {
		mCurrentReadingSection = (RelativeLayout) findViewById(R.id.current_reading_section);
		mStoreSection = (RelativeLayout) findViewById(R.id.store_section);
		mBookmarkSection = (RelativeLayout) findViewById(R.id.bookmark_section);
		mNoteSection = (RelativeLayout) findViewById(R.id.note_section);
		mLibrarySection = (RelativeLayout) findViewById(R.id.library_section);
		// The account and settings rows are only needed here to set visibility and listeners, so
		// they stay locals.
		RelativeLayout accountSection = (RelativeLayout) findViewById(R.id.account_section);
		RelativeLayout settingSection = (RelativeLayout) findViewById(R.id.setting_section);
		mAccountTextView = (TextView) findViewById(R.id.account_text);
		// Middle truncation keeps the start of a long email and the trailing log out text that
		// initializeAccount appends.
		mAccountTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		// The divider is hidden together with its row so no stray separator is left between the
		// remaining sections.
		if (!isBookmarkEnabled()) {
			mBookmarkSection.setVisibility(View.GONE);
			View bookmarkDivider = findViewById(R.id.bookmark_divider);
			bookmarkDivider.setVisibility(View.GONE);
		}

		if (!isNoteEnabled()) {
			mNoteSection.setVisibility(View.GONE);
			View noteDivider = findViewById(R.id.notes_divider);
			noteDivider.setVisibility(View.GONE);
		}

		if (!isLoginEnabled()) {
			accountSection.setVisibility(View.GONE);
			View accountDivider = findViewById(R.id.account_divider);
			accountDivider.setVisibility(View.GONE);
		}

		// Listeners are attached even to hidden rows, but a GONE view receives no taps.
		mStoreSection.setOnClickListener(storeClickListener);
		mBookmarkSection.setOnClickListener(bookmarkClickListener);
		mNoteSection.setOnClickListener(noteClickListener);
		mLibrarySection.setOnClickListener(libraryClickListener);
		accountSection.setOnClickListener(accountClickListener);
		settingSection.setOnClickListener(settingClickListener);

		configureWidth();
	}

	public boolean isLoginEnabled() {
		// Login is shown when either condition holds, even if the other is false.
		return AppStudioCore.getInstance().isAppStudioApp() || Constants.ENABLE_STANDARD_SUBSCRIPTION;
	}

	/**
	 * configures widths depending on the device
	 */
	public void configureWidth() {
		// Only phones in portrait are narrowed; tablets and landscape keep the width from the
		// layout.
		if (AppStudioCore.getInstance().isSmartPhone() && isPortrait()) {
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			// Takes 80 percent of the device width and truncates it: a width of 1081 gives 864.8,
			// stored as 864.
			layoutParams.width = (int) (AppStudioCore.getInstance().getDeviceWidth() * 0.80);
			setLayoutParams(layoutParams);
		}
	}

	/**
	 * Method to override if application don't want to show bookmark
	 * 
	 * @return true if should be shown
	 */
	public boolean isBookmarkEnabled() {
		// Read once, in initializeView, so an override must give its answer before inflation
		// finishes.
		return Constants.ENABLE_BOOKMARK;
	}

	/**
	 * Method to override if application don't want to show notes
	 * 
	 * @return true if should be shown
	 */
	public boolean isNoteEnabled() {
		return Constants.ENABLE_TABLET_NOTE;
	}

	/**
	 * Return true in portrait mode
	 * 
	 * @return True in reference to portrait mode
	 */
	protected boolean isPortrait() {
		// Any orientation that does not map to PORTRAIT, landscape included, gives false.
		PageOrientation currentOrientation = PageOrientation.getPageOrientation(getResources().getConfiguration().orientation);

		boolean portraitMode = false;
		if (currentOrientation == PageOrientation.PORTRAIT) {
			portraitMode = true;
		}

		return portraitMode;
	}

	/**
	 * refresh the left menu view UI
	 * 
	 * @param orientation
	 */
	public void refreshMenuView(PageOrientation orientation) {
		// Both rows are rebuilt on each call, so calling this after a login or a change of issue
		// updates the text.
		initializeCurrentReading(orientation);
		initializeAccount();
	}

	/**
	 * Initializes the View for the Current Reading cell
	 */
	public void initializeCurrentReading(PageOrientation orientation) {

		// A static switch on AppStudioCore can hide the row even when a last-read issue exists.
		if (AppStudioCore.mShouldCurrentlyReadingVisible) {

			ApplicationConfigManager appConfig = AppStudioCore.getInstance().getApplicationConfigManager();
			// A null result, meaning no available last-viewed issue, hides the section below.
			Issue lastReadIssue = appConfig.getAvailableLastViewedIssue(getContext());

			if (lastReadIssue != null) {

				mCurrentReadingSection.setVisibility(View.VISIBLE);

				TextView currentReadingPublicationTitle = (TextView) findViewById(R.id.current_reading_publication);
				currentReadingPublicationTitle.setText(lastReadIssue.getPublicationTitle());

				TextView currentReadingIssueTitle = (TextView) findViewById(R.id.current_reading_issue_title);
				currentReadingIssueTitle.setText(lastReadIssue.getTitle());

				FeaturedItemImageView currentIssueImage = (FeaturedItemImageView) findViewById(R.id.current_issue_image);
				// The image view is set for the current orientation before its URL is chosen,
				// since the URL also depends on orientation.
				currentIssueImage.setViewState(orientation, false);

				mImageUrl = IssueImageHelper.getCurrentReadingImageUrl(lastReadIssue, orientation);

				int visibility = View.VISIBLE;
				// A null or empty URL hides the cover image but leaves the titles visible.
				if (TextUtils.isEmpty(mImageUrl)) {
					visibility = View.GONE;
				}
				currentIssueImage.setVisibility(visibility);

				mCurrentReadingSection.setOnClickListener(currentReadingClickListener);
				// The identifier stored here is what currentReadingClickListener passes to
				// openPageView.
				mCurrentReadingSection.setTag(lastReadIssue.getIdentifier());
			} else {
				dismissCurrentReadingSection();
			}
		} else {
			dismissCurrentReadingSection();
		}
	}

	/**
	 * Initializes Account Section
	 */
	public void initializeAccount() {
		AccountManager accountManager = AppStudioCore.getInstance().getAccountManager();

		// The text is rebuilt on each refresh, so it follows the current login state.
		if (accountManager.isLogin()) {

			Spannable logoutText = new SpannableString(getResources().getString(R.string.log_out));
			ForegroundColorSpan blueColorSpan = new ForegroundColorSpan(Color.parseColor("#42C0FB"));
			// The span covers the whole log out string, from 0 to its length, so only that part is
			// coloured.
			logoutText.setSpan(blueColorSpan, 0, logoutText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Three spaces separate the email from the log out text; TextUtils.concat keeps the
			// colour span of the second part.
			Spannable emailText = new SpannableString(accountManager.getAccountEmail() + "   ");
			mAccountTextView.setText(TextUtils.concat(emailText, logoutText));

		} else {
			Spannable loginText = new SpannableString(getResources().getString(R.string.log_in));
			mAccountTextView.setText(loginText);
		}
	}

	/**
	 * Dismisses the view for Current Reading
	 */
	public void dismissCurrentReadingSection() {
		// Only hides the row; mImageUrl keeps its last value.
		mCurrentReadingSection.setVisibility(View.GONE);
	}

	/**
	 * Finishes the hosting activity
	 */
	public void finishActivity() {
		((Activity) getContext()).finish();
	}

	/**
	 * Opens the Issue Manager
	 */
	public void openStore() {
		// The drawer close is requested before the index check, so tapping the active store
		// section still closes the drawer.
		closeLeftMenu();

		// When the store is already highlighted (index 1) nothing is posted.
		if (mCurrentPageIndex != 1) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					// The store activity class comes from AppStudioCore, and a fade transition is
					// applied right after the start, as startTransitionAnimation does.
					Class<?> issueManagerClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
					Intent showIssueManagerIntent = new Intent(getContext(), issueManagerClass);
					getContext().startActivity(showIssueManagerIntent);
					((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					// Finishing the host after the start means the previous screen is not left
					// behind the new one.
					finishActivity();
				}
			}, CLOSE_DRAWER_ANIMATION_TIME);
		}
	}

	/**
	 * presented Bookmark Activity
	 */
	public void openBookmark() {

		closeLeftMenu();

		// Index 2 means the bookmark screen is already active, so only the close happens.
		if (mCurrentPageIndex != 2) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getContext(), AppStudioCore.getInstance().getBookmarkActivityClass());
					getContext().startActivity(intent);
					startTransitionAnimation();
					finishActivity();
				}
			}, CLOSE_DRAWER_ANIMATION_TIME);

		}
	}

	/**
	 * presented Note Activity
	 */
	public void openNote() {
		closeLeftMenu();

		// Index 3 means the note screen is already active.
		if (mCurrentPageIndex != 3) {

			postDelayed(new Runnable() {

				@Override
				public void run() {

					// The note screen is a fixed activity class, unlike the store, bookmark and
					// settings screens, whose classes come from AppStudioCore.
					Intent intent = new Intent(getContext(), TabletNoteActivity.class);
					getContext().startActivity(intent);
					startTransitionAnimation();
					finishActivity();
				}
			}, CLOSE_DRAWER_ANIMATION_TIME);

		}
	}

	/**
	 * Opens the Library
	 */
	public void openLibrary() {
		closeLeftMenu();
		// Index 4 means the library is already active.
		if (mCurrentPageIndex != 4) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent showDownloadedActivityIntent = new Intent(getContext(), DownloadedActivity.class);
					getContext().startActivity(showDownloadedActivityIntent);
					startTransitionAnimation();
					finishActivity();
				}
			}, CLOSE_DRAWER_ANIMATION_TIME);

		}
	}

	/**
	 * presented Account Activity
	 */
	public void openAccount() {

		closeLeftMenu();
		// There is no index check and the host is not finished; what happens next is left to
		// AccountManager.openAccount.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				AccountManager accountManager = AppStudioCore.getInstance().getAccountManager();
				accountManager.openAccount(getContext());
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	/**
	 * Opens Settings
	 */
	public void openSetting() {
		closeLeftMenu();
		// Settings opens on top of the host without finishing it, so going back returns to the
		// current screen.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent settingsActivityIntent = new Intent(getContext(), AppStudioCore.getInstance().getSettingsActivityClass());
				getContext().startActivity(settingsActivityIntent);
				startTransitionAnimation();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	/**
	 * notifies the parent activity to close the menu
	 */
	public void closeLeftMenu() {
		// Without a listener nothing closes the drawer, but the posted action still runs after the
		// delay.
		if (mCloseMenuListener != null) {
			mCloseMenuListener.notifyCloseLeftMenu();
		}
	}

	/**
	 * Applies the fade transition animation
	 */
	public void startTransitionAnimation() {
		((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Starts PageViewActivity with the specified identifier
	 * 
	 * @param identifier
	 *            String - identifier of the issue
	 */
	public void openPageView(final String identifier) {
		// Calls the listener directly; every other open method goes through closeLeftMenu.
		mCloseMenuListener.notifyCloseLeftMenu();

		postDelayed(new Runnable() {

			@Override
			public void run() {
				// Tracking happens only when the start call reports back through the callback, and
				// only if GA is enabled; the canAccelerate value is not used.
				AppStudioCore.getInstance().startPageViewActivity((Activity) getContext(), identifier, new PageProperties.AccelerationCallback() {

					@Override
					public void notifyAcceleration(boolean canAccelerate) {
						if (AppStudioGATracker.isGAEnabled()) {
							AppStudioCore.getInstance().getGATracker().trackIssueOpenedEvent(identifier);
						}
					}
				});
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	/**
	 * Highlights a selected menu item in the leftMenu
	 * 
	 * @param section
	 *            the section to highlight
	 */
	public void highlightActiveItem(int section) {
		// The index is stored before the colour check, so navigation to the active section is
		// skipped even when no highlight colour is set.
		mCurrentPageIndex = section;

		int primaryColor = ThemeManager.getPrimaryActionColor();

		// A primary colour of 0 leaves every section unhighlighted.
		if (primaryColor != 0) {

			// Values outside 1 to 4 match no case and only change the stored index.
			switch (section) {

			case 1:
				ImageView s_imageView = (ImageView) findViewById(R.id.store_image);
				TextView s_textView = (TextView) findViewById(R.id.store_text);
				setPressedState(s_imageView, s_textView);
				mStoreSection.setBackgroundColor(primaryColor);
				break;
			case 2:
				ImageView b_imageView = (ImageView) findViewById(R.id.bookmark_image);
				TextView b_textView = (TextView) findViewById(R.id.bookmark_text);
				setPressedState(b_imageView, b_textView);
				mBookmarkSection.setBackgroundColor(primaryColor);
				break;
			case 3:
				ImageView n_imageView = (ImageView) findViewById(R.id.note_image);
				TextView n_textView = (TextView) findViewById(R.id.note_text);
				setPressedState(n_imageView, n_textView);
				mNoteSection.setBackgroundColor(primaryColor);
				break;
			case 4:
				ImageView l_imageView = (ImageView) findViewById(R.id.library_image);
				TextView l_textView = (TextView) findViewById(R.id.library_text);
				setPressedState(l_imageView, l_textView);
				mLibrarySection.setBackgroundColor(primaryColor);
				break;
			}
		}
	}

	/**
	 * Applies the selected colors to a menu section
	 * 
	 * @param imageView
	 *            the image for the selected item
	 * @param textView
	 *            the text for the selected item
	 */
	public void setPressedState(ImageView imageView, TextView textView) {
		// A zero result leaves the text and icon colours unchanged; the caller still sets the row
		// background.
		int selectedColor = ThemeManager.getColorInt(8);

		if (selectedColor != 0) {
			textView.setTextColor(selectedColor);
			imageView.setColorFilter(selectedColor);
		}
	}

	/**
	 * setter for the callback listener
	 * 
	 * @param listener
	 */
	public void setOnCloseLeftMenuListener(OnCloseLeftMenuListener listener) {
		// Must be set before a tap on the current-reading row, because openPageView calls the
		// listener directly.
		mCloseMenuListener = listener;
	}
}
