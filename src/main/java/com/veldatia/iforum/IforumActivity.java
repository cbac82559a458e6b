/*
 * Hosts a WebView that browses a forum site and keeps a native title bar, bottom tab toolbar, back
 * button and compose button in step with whichever page has loaded. The WebView callbacks track
 * loading state and the progress bar. When a page finishes, its URL is matched against patterns to
 * choose the compose target, which is kept as a keyed tag on the compose button, and to set
 * isEditPage. Tab buttons, menu items, the compose button and the back key all navigate through
 * confirmAndGoto, which asks before leaving an edit page. showProgress is a one-shot switch: back
 * steps clear it so the next page start shows no bar, and onPageStarted then sets it again.
 */
package com.veldatia.iforum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.mobclick.android.UmengUpdateListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IforumActivity extends BaseActivity{

	public static final String TAG = "IforumActivity";
	private static final String SERVER = "http://forum.example";
	private static final String IFORUM_HOME_PAGE = "/iforums/";
	private static final String NEW_TOPIC = "/iposts/new";
	private static final String NEW_REPLY = "/iposts/reply/";
	private static final String LOGO_TITLE_TEXT = "示例论坛";
	/**
	 * Indexed by event code minus one: EVENT_TOPIC (1) gives "/iforums/index" and EVENT_MORE (4)
	 * gives "/iprofiles/index".
	 */
	private static final String[] TAB_PAGES = { "/iforums/index",
			"/iforums/list_boards", "/iprofiles/info", "/iprofiles/index", };
	/**
	 * Used with find(), so a match anywhere in the URL counts. "/iforums/$" matches only a URL
	 * that ends in "/iforums/", such as the home page loaded in onCreate.
	 */
	private static final Pattern PATTERN_PAGE = Pattern
			.compile("(/iforums/$|/iforums/index|/iforums/recent_topics|iforums/recommand_topics|/iforums/label_topics|/iforums/list_boards)");
	/**
	 * Group 1 captures the numeric board id that goes into the new-topic URL.
	 */
	private static final Pattern PATTERN_BOARD = Pattern
			.compile("/iforums/show/(\\d+)");
	/**
	 * Group 1 captures the numeric topic id that is appended to NEW_REPLY.
	 */
	private static final Pattern PATTERN_TOPIC = Pattern
			.compile("/iposts/view/(\\d+)");
	private static final Pattern PATTERN_EDIT_PAGE = Pattern
			.compile("(/iposts/new|/iposts/reply/)");
	/**
	 * Codes 1 to 4 double as 1-based indices into TAB_PAGES. onTriggerEvent treats any code up to
	 * EVENT_MORE as a tab.
	 */
	private static final int EVENT_TOPIC = 1;
	private static final int EVENT_BOARD = 2;
	private static final int EVENT_PROFILE = 3;
	private static final int EVENT_MORE = 4;
	private static final int EVENT_BACK = 5;
	private static final int EVENT_COMPOSE = 6;

	WebView webView;
	ProgressBar progressBar;
	Button btnTopic, btnBoard, btnProfile, btnMore;
	ImageButton btnBack, btnCompose;
	TextView pageTitle;
	TableLayout bottomToolbar;
	ImageView logoTitle;
	/**
	 * Cleared before back steps and error loads so the page start they cause does not show the
	 * progress bar.
	 */
	boolean showProgress = true;
	/**
	 * True from onPageStarted until the page finishes or fails. The back key reads it to cancel a
	 * load instead of going back.
	 */
	boolean isLoading = false;
	boolean isEditPage = false;
	/**
	 * Holds the target while the leave-confirmation dialog is open. Null means go back in history.
	 */
	String confirmedNextUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.update(this);
		// With auto popup off, the listener alone decides what to do: only status 0 shows the
		// update dialog, and the other codes are just logged.
		MobclickAgent.updateAutoPopup = false;
		MobclickAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus) {
				switch (updateStatus) {

				case 0: // has update
					MobclickAgent.showUpdateDialog(IforumActivity.this);
					Log.d(TAG, "show dialog");
					break;
				case 1: // has no update
					Log.d(TAG, "has no update");
					break;
				case 2: // none wifi
					Log.d(TAG, "none wifi");
					break;
				case 3: // time out
					Log.i(TAG, "time out");
					break;
				}
			}
		});
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Assigns webView, so it has to run before the loadUrl below.
		initialize();
		webView.loadUrl(SERVER + IFORUM_HOME_PAGE);
	}

	private void initialize() {
		btnTopic = findViewById(R.id.btn_topic);
		btnBoard = findViewById(R.id.btn_board);
		btnProfile = findViewById(R.id.btn_profile);
		btnMore = findViewById(R.id.btn_more);
		btnTopic.setOnClickListener(btnClickListener);
		btnBoard.setOnClickListener(btnClickListener);
		btnProfile.setOnClickListener(btnClickListener);
		btnMore.setOnClickListener(btnClickListener);
		// onClick recovers these codes by parsing the tag's string form.
		btnTopic.setTag(EVENT_TOPIC);
		btnBoard.setTag(EVENT_BOARD);
		btnProfile.setTag(EVENT_PROFILE);
		btnMore.setTag(EVENT_MORE);

		btnBack = findViewById(R.id.btn_back);
		btnCompose = findViewById(R.id.btn_compose);
		pageTitle = findViewById(R.id.txt_title);
		btnBack.setTag(EVENT_BACK);
		btnCompose.setTag(EVENT_COMPOSE);
		btnBack.setOnClickListener(btnClickListener);
		btnCompose.setOnClickListener(btnClickListener);

		bottomToolbar = findViewById(R.id.bottom_toolbar);
		logoTitle = findViewById(R.id.image_logo_title);
		initializeWebView();
	}

	private void initializeWebView() {
		progressBar = findViewById(R.id.progress_bar);
		// set progress bar drawable
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
				new float[] { 2, 2, 2, 2, 2, 2, 2, 2 }, null, null));

		pgDrawable.getPaint().setColor(Color.parseColor("#65b52e"));
		// Clipped from the left, so the green rounded bar shows a width that follows the progress
		// level.
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(progress);
		// setup web view
		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// Hides the bar once loading reaches 100, even if onPageFinished has not run yet.
				if (progress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				displayPageTitle(title);
				super.onReceivedTitle(view, title);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				isLoading = false;
				Log.d(TAG, "load " + failingUrl + " error code " + errorCode
						+ " error " + description);
				// The error page's own load then starts without the progress bar, and
				// onPageStarted sets the switch again.
				showProgress = false;
				// Shows a bundled local page in place of the failed one.
				view.loadUrl("file:///android_asset/error_page.html");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (showProgress) {
					showWebViewLoading();
				} else {
					showProgress = true;
				}
				isLoading = true;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				displayNavAndToolbar(view, url);
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				isLoading = false;
				// Updated only when a page finishes, so confirmAndGoto judges by the last page
				// that finished loading.
				isEditPage = isEditUrl(url);
				Log.d(TAG, "isEditPage is " + isEditPage + ".url is " + url);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this WebView instead of an external browser.
				view.loadUrl(url);
				return true;
			}
		});
	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int event = Integer.parseInt(v.getTag().toString());
			if (event == EVENT_COMPOSE) {
				// The compose target sits under a keyed tag. It is null on pages that have no
				// compose action, and then the click does nothing.
				String nextUrl = (String) v.getTag(R.id.btn_compose);
				if (nextUrl != null)
					confirmAndGoto(nextUrl);
			} else {
				onTriggerEvent(event);
			}
		}
	};

	protected void onTriggerEvent(int event) {
		// For example, EVENT_BOARD (2) loads SERVER + "/iforums/list_boards".
		if (event <= EVENT_MORE) {
			String url = getTabPageUrl(event);
			confirmAndGoto(url);
		} else if (event == EVENT_BACK) {
			if (webView.canGoBack()) {
				// Cleared only when there is history to go back to. If the user cancels the
				// dialog, the negative button restores it.
				showProgress = false;
				confirmAndGoto(null);
			}
		}
	}

	protected void displayPageTitle(String title) {
		setTitle(title);
		// An empty title or the logo text shows the logo image instead of the text title.
		if (title.equals("") || title.equals(LOGO_TITLE_TEXT)) {
			logoTitle.setVisibility(View.VISIBLE);
			pageTitle.setVisibility(View.INVISIBLE);
		} else {
			pageTitle.setText(title);
			pageTitle.setVisibility(View.VISIBLE);
			logoTitle.setVisibility(View.INVISIBLE);
		}
	}

	protected boolean isEditUrl(String url) {
		Matcher m = PATTERN_EDIT_PAGE.matcher(url);
		return m.find();
	}

	protected void displayNavAndToolbar(WebView view, String url) {
		if (view.canGoBack()) {
			btnBack.setVisibility(View.VISIBLE);
		} else {
			btnBack.setVisibility(View.INVISIBLE);
		}
		Matcher m = PATTERN_PAGE.matcher(url);
		// The checks run in order: list pages, then topic, then board. Only list pages show the
		// bottom toolbar. For example, ".../iposts/view/42" sets the compose target to SERVER +
		// "/iposts/reply/42", and ".../iforums/show/7" sets it to SERVER +
		// "/iposts/new?forum_board_id=7".
		if (m.find()) { // top-level list pages
			btnCompose.setTag(R.id.btn_compose, SERVER + NEW_TOPIC);
			btnCompose.setVisibility(View.VISIBLE);
			bottomToolbar.setVisibility(View.VISIBLE);
		} else {
			bottomToolbar.setVisibility(View.GONE);
			m = PATTERN_TOPIC.matcher(url);
			if (m.find()) { // topic page, compose leads to reply
				String topicId = m.group(1);
				btnCompose.setTag(R.id.btn_compose, SERVER + NEW_REPLY + topicId);
				btnCompose.setVisibility(View.VISIBLE);
			} else {
				m = PATTERN_BOARD.matcher(url);
				if (m.find()) { // board page
					String boardId = m.group(1);
					String nextPage = SERVER + NEW_TOPIC + "?forum_board_id=" + boardId;
					btnCompose.setTag(R.id.btn_compose, nextPage);
					btnCompose.setVisibility(View.VISIBLE);
				} else {
					// Clearing the tag makes any click on the hidden compose button do nothing.
					btnCompose.setTag(R.id.btn_compose, null);
					btnCompose.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	protected void showWebViewLoading() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private String getTabPageUrl(int index) {
		// The index is 1-based, so it is shifted to address the array.
		return SERVER + TAB_PAGES[index - 1];
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isNetworkAvailable() == false) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.network_not_available),
					Toast.LENGTH_SHORT).show();
		}
		// Paired with onPause so the analytics agent sees each session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// The first press cancels a running load, a later press steps back in history, and with no
		// history the default handling applies. Keys other than back return false without reaching
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLoading) { // if is loading state,just cancel
				webView.stopLoading();
				progressBar.setVisibility(View.INVISIBLE);
				isLoading = false;
				consumed = true;
			} else {
				if (webView.canGoBack()) {
					showProgress = false;
					confirmAndGoto(null);
					consumed = true;
				} else {
					consumed = super.onKeyDown(keyCode, event);
				}
			}
		}
		return consumed;
	}

	/**
	 * If current page is edit page,then show dialog for user to confirm.
	 * Otherwise,discard editing and go to nextPage
	 * 
	 * @param nextUrl url to load, or null to go back
	 */
	protected void confirmAndGoto(String nextUrl) {
		if (!isEditPage) {
			if (nextUrl == null)
				doGoBack();
			else
				webView.loadUrl(nextUrl);
		} else {
			// Kept in a field because the dialog's listener runs later. Each call overwrites it.
			confirmedNextUrl = nextUrl;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getResources().getString(R.string.sure_to_leave))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.btn_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// A null target means the request was a back step.
									if (confirmedNextUrl == null) {
										doGoBack();
									} else {
										webView.loadUrl(confirmedNextUrl);
									}
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.btn_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Staying on the page sets back the switch that a back step cleared.
									showProgress = true;
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Go to back page without confirmation
	 */
	protected void doGoBack() {
		// Guarded because the dialog's Yes can run after the history has changed.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Menu entries reuse onTriggerEvent, so they get the same edit-page confirmation as the
		// buttons.
		case R.id.item_menu_back:
			onTriggerEvent(EVENT_BACK);
			break;
		case R.id.item_menu_topic:
			onTriggerEvent(EVENT_TOPIC);
			break;
		case R.id.item_menu_board:
			onTriggerEvent(EVENT_BOARD);
			break;
		case R.id.item_menu_profile:
			onTriggerEvent(EVENT_PROFILE);
			break;
		case R.id.item_menu_more:
			onTriggerEvent(EVENT_MORE);
			break;
		case R.id.item_menu_quit:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu resource that supplies the item ids handled in onOptionsItemSelected.
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

}
