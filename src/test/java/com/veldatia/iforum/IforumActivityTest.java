/*
 * Drives IforumActivity under Robolectric by calling its WebView's client callbacks directly, then
 * checks the loaded URL, view visibility, dialogs, toasts and log output. Each test starts from a
 * freshly set-up activity whose WebView, shadow and both clients are captured in launch. Some
 * tests change network state or the offered version and then call launch again, so the new
 * activity's setup sees the change. Helpers that answer dialogs idle the main looper, so posted
 * work runs before the assertions.
 */
package com.veldatia.iforum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IforumActivityTest {

	/**
	 * Every expected URL is built on this prefix, so it has to match the base the activity loads
	 * from.
	 */
	private static final String SERVER = "http://forum.example";

	private ActivityController<IforumActivity> controller;
	private IforumActivity activity;
	private WebView webView;
	private ShadowWebView web;
	private WebViewClient client;
	private WebChromeClient chrome;

	@Before
	public void launch() {
		// setup() carries the activity through create, start and resume before any test body runs.
		controller = Robolectric.buildActivity(IforumActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
		web = shadowOf(webView);
		client = web.getWebViewClient();
		chrome = web.getWebChromeClient();
	}

	@After
	public void noNewerVersion() {
		// MobclickAgent keeps the offered version in a static field, so it is reset here to stop a
		// raised value leaking into the next test.
		MobclickAgent.setServerVersionCode(0);
	}

	/** The WebView's calls for a page that loads to the end. */
	private void page(String path) {
		// The history entry comes first so that later goBack checks find a page to return to; none
		// of these calls changes lastUrl.
		web.pushEntryToHistory(SERVER + path);
		client.onPageStarted(webView, SERVER + path, null);
		client.onPageFinished(webView, SERVER + path);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void menu(int itemId) {
		// A fresh menu is filled by the activity each time, so the item looked up is one it
		// created.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	private boolean backKey(KeyEvent event) {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, event);
	}

	private KeyEvent backDown() {
		// A new down event carries no flags, so any tracking flag found later was set by the
		// handler.
		return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	}

	/** Activity's own back key handling starts tracking the key. */
	private boolean startedTracking(KeyEvent event) {
		return (event.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0;
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String lastUrl() {
		return web.getLastLoadedUrl();
	}

	private void answer(int button) {
		// Idling afterwards lets the click's handlers and anything they post finish before the
		// caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setNetwork(NetworkInfo info) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(info);
	}

	@Test
	public void launchLoadsForumHomeWithoutTitleBar() {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(SERVER + "/iforums/", lastUrl());
	}

	@Test
	public void tabButtonsAndMenuItemsLoadTabPages() {
		String[] pages = { "/iforums/index", "/iforums/list_boards", "/iprofiles/info",
				"/iprofiles/index" };
		int[] buttons = { R.id.btn_topic, R.id.btn_board, R.id.btn_profile, R.id.btn_more };
		int[] items = { R.id.item_menu_topic, R.id.item_menu_board, R.id.item_menu_profile,
				R.id.item_menu_more };
		// The button and the menu item at the same index must load the same page, so both loops
		// share the pages array.
		for (int i = 0; i < pages.length; i++) {
			click(buttons[i]);
			assertEquals(SERVER + pages[i], lastUrl());
		}
		for (int i = 0; i < pages.length; i++) {
			menu(items[i]);
			assertEquals(SERVER + pages[i], lastUrl());
		}
	}

	@Test
	public void backButtonMenuItemAndKeyGoBack() {
		page("/iforums/index");
		page("/iforums/show/1");
		page("/iposts/view/2");
		page("/iposts/view/3");
		click(R.id.btn_back);
		menu(R.id.item_menu_back);
		assertTrue(backKey(backDown()));
		// Four pages give three back steps, and the button, the menu item and the back key each
		// add one goBack on the shadow.
		assertEquals(3, web.getGoBackInvocations());
	}

	@Test
	public void backKeyWhileLoadingStopsAndWithoutHistoryFallsToActivity() {
		// With nothing loaded and no history, the back key falls through to Activity, whose
		// default handling starts tracking the event.
		KeyEvent event = backDown();
		assertTrue(backKey(event));
		assertTrue(startedTracking(event));

		page("/iforums/index");
		page("/iforums/show/1");
		// A start with no finish leaves a load in flight, so the next back key should stop it
		// rather than go back.
		client.onPageStarted(webView, SERVER + "/iposts/view/2", null);
		event = backDown();
		assertTrue(backKey(event));
		assertFalse(startedTracking(event));
		assertEquals(0, web.getGoBackInvocations());
		// The event is not tracked, so the activity handled the key itself, and stopping hid the
		// bar.
		assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));
		// With the load stopped, a second back key steps back through the two-page history.
		backKey(backDown());
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void composeAndBarsFollowThePage() {
		page("/iforums/");
		assertEquals(View.VISIBLE, visibility(R.id.bottom_toolbar));
		assertEquals(View.INVISIBLE, visibility(R.id.btn_back));
		click(R.id.btn_compose);
		assertEquals(SERVER + "/iposts/new", lastUrl());

		// Viewing post 34 hides the toolbar and shows back, and compose replies to that post: the
		// number after view/ becomes the reply id.
		page("/iposts/view/34");
		assertEquals(View.GONE, visibility(R.id.bottom_toolbar));
		assertEquals(View.VISIBLE, visibility(R.id.btn_back));
		click(R.id.btn_compose);
		assertEquals(SERVER + "/iposts/reply/34", lastUrl());

		page("/iforums/show/12");
		click(R.id.btn_compose);
		assertEquals(SERVER + "/iposts/new?forum_board_id=12", lastUrl());

		// On a profile page compose is hidden, yet a click still loads board 12's new-post URL, so
		// the board id outlives the board page.
		page("/iprofiles/info");
		assertEquals(View.INVISIBLE, visibility(R.id.btn_compose));
		click(R.id.btn_compose);
		assertEquals(SERVER + "/iposts/new?forum_board_id=12", lastUrl());
	}

	@Test
	public void leavingAnEditPageAsksFirst() {
		page("/iforums/index");
		// A reply page counts as an edit page, so leaving it through a tab asks with sure_to_leave
		// first.
		page("/iposts/reply/34");
		click(R.id.btn_board);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sure_to_leave), shadowOf(dialog).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Declining stays put, so the last requested load is still the launch URL.
		assertEquals(SERVER + "/iforums/", lastUrl());

		click(R.id.btn_board);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SERVER + "/iforums/list_boards", lastUrl());

		// After back is declined, the reply page's start is replayed to check that the bar shows
		// again, then it is finished so no load is in flight.
		backKey(backDown());
		answer(DialogInterface.BUTTON_NEGATIVE);
		client.onPageStarted(webView, SERVER + "/iposts/reply/34", null);
		assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
		client.onPageFinished(webView, SERVER + "/iposts/reply/34");

		backKey(backDown());
		// Back from the edit page waits for the answer, and goBack runs only after positive is
		// clicked.
		assertEquals(0, web.getGoBackInvocations());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void titleShowsAsTextAndForumNameAsLogo() {
		TextView title = activity.findViewById(R.id.txt_title);
		chrome.onReceivedTitle(webView, "Topic 34");
		assertEquals("Topic 34", title.getText().toString());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(View.INVISIBLE, visibility(R.id.image_logo_title));

		// This title is treated as the forum name, so the logo replaces the text.
		chrome.onReceivedTitle(webView, "示例论坛");
		assertEquals(View.VISIBLE, visibility(R.id.image_logo_title));
		assertEquals(View.INVISIBLE, title.getVisibility());

		chrome.onReceivedTitle(webView, "Topic 34");
		// An empty title after a page title brings the logo back as well.
		chrome.onReceivedTitle(webView, "");
		assertEquals(View.VISIBLE, visibility(R.id.image_logo_title));
	}

	@Test
	public void progressBarFollowsTheLoad() {
		ProgressBar bar = activity.findViewById(R.id.progress_bar);
		client.onPageStarted(webView, SERVER + "/iforums/", null);
		chrome.onProgressChanged(webView, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Progress reaching 100 hides the bar even before onPageFinished arrives.
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		client.onPageStarted(webView, SERVER + "/iforums/index", null);
		client.onPageFinished(webView, SERVER + "/iforums/index");
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void backStepAndErrorPageShowNoProgressBar() {
		page("/iforums/index");
		page("/iforums/show/1");
		// A load started by the back button shows no progress bar, while an ordinary start shows
		// it.
		click(R.id.btn_back);
		client.onPageStarted(webView, SERVER + "/iforums/index", null);
		assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));

		client.onPageStarted(webView, SERVER + "/iforums/show/2", null);
		assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup",
				SERVER + "/iforums/show/2");
		assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));
		// After the error, lastUrl is the error asset, and starting that page keeps the bar
		// hidden.
		client.onPageStarted(webView, lastUrl(), null);
		assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));
	}

	@Test
	public void loadErrorShowsTheShippedErrorPage() throws Exception {
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup",
				SERVER + "/iforums/");
		assertEquals("file:///android_asset/error_page.html", lastUrl());
		// Opening the asset throws IOException if the error page the activity loads is not
		// packaged.
		activity.getAssets().open("error_page.html").close();
	}

	@Test
	public void startedOfflineWarnsOnResume() {
		assertNull(ShadowToast.getTextOfLatestToast());
		setNetwork(null);
		// The activity is relaunched after the network is cleared, so that the new activity's
		// resume sees no network.
		launch();
		assertEquals(activity.getString(R.string.network_not_available),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disconnectedNetworkWarnsOnResume() {
		// This Wi-Fi info is present but not connected, which isNetworkAvailable treats as
		// offline.
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Pausing and resuming the same activity reruns its resume check without a relaunch.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.network_not_available),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuQuitFinishes() {
		menu(R.id.item_menu_quit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNewerVersionShowsNoUpdateDialog() {
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() {
		// The test relies on 2 being newer than the installed versionCode, and the dialog message
		// names the offered version.
		MobclickAgent.setServerVersionCode(2);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2"));
	}

	@Test
	public void resumeAndPauseReportTheSession() {
		controller.pause();
		// MobclickAgent logs one line per onPause under its tag, so exactly one entry shows the
		// activity reported the session end once.
		assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").size());
	}

	@Test
	public void clickedLinksLoadInTheWebView() {
		// Returning true means the activity loads the link itself, and that load shows up as the
		// last URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, SERVER + "/iposts/view/7"));
		assertEquals(SERVER + "/iposts/view/7", lastUrl());
	}
}
