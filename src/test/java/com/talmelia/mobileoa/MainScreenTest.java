/*
 * Tests the main tab screen and the screens reached from it against a local OA server. The tabs,
 * badges, logo fetching, menus, web page screens, image viewer and HeadLayout are all covered.
 * Screens are built directly with Robolectric, and server state is changed with raw HTTP requests
 * through http. Badge counts are then refetched by broadcast. Every TabHostActivity is made
 * through host, which first waits for the background work of earlier ones via settle. That work
 * updates static badges and shared preferences, so overlapping screens would disturb each other's
 * checks.
 */
package com.talmelia.mobileoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.OkHttpClient;
import com.talmelia.mobileoa.activity.EmailActivity;
import com.talmelia.mobileoa.activity.ImageShowActivity;
import com.talmelia.mobileoa.activity.LoginSplashActivity;
import com.talmelia.mobileoa.activity.MoreActivity;
import com.talmelia.mobileoa.activity.NoticeActivity;
import com.talmelia.mobileoa.activity.OpenNoticeActivity;
import com.talmelia.mobileoa.activity.OpenWindowActivity;
import com.talmelia.mobileoa.activity.SiginInActivity;
import com.talmelia.mobileoa.activity.StartApp;
import com.talmelia.mobileoa.activity.TabHostActivity;
import com.talmelia.mobileoa.activity.TestBaseActivity;
import com.talmelia.mobileoa.activity.ToDoActivity;
import com.talmelia.mobileoa.activity.UserActivity;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshWebView;
import com.talmelia.mobileoa.utils.FileUtils;
import com.talmelia.mobileoa.utils.HttpAPI;
import com.talmelia.mobileoa.utils.OurApplication;
import com.talmelia.mobileoa.utils.Utils;
import com.talmelia.mobileoa.view.HeadLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The main screen (TabHostActivity), its menu, the web page screens, the image viewer and HeadLayout. Robolectric's
 * TabHost shadow keeps the tabs without starting their screens, so each tab screen is started with its own intent.
 */
@Config(shadows = MainScreenTest.PostingWebView.class)
public class MainScreenTest extends OaTestBase {

	/** Robolectric's WebView keeps no record of postUrl: this shadow keeps the last one. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Both fields stay null until the page calls postUrl; the body is decoded as UTF-8 so
		 * tests can compare it to a form string.
		 */
		String postedUrl, postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = new String(data, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Each main screen built by host is recorded so settle can wait on every one, not only the
	 * latest.
	 */
	private final List<TabHostActivity> hosts = new ArrayList<>();

	/** Lets each main screen's background work (counts, logo check and download) end before the next one starts. */
	@After
	public void settle() throws Exception {
		for (TabHostActivity h : hosts) {
			// Reads private fields by reflection: the thread held in "gts" must have ended and the
			// OkHttp dispatcher must have no running calls. Renaming either field in
			// TabHostActivity breaks this.
			waitUntil(() -> !((Thread) field(h, "gts")).isAlive()
					&& ((OkHttpClient) field(h, "mOkHttpClient")).getDispatcher().getRunningCallCount() == 0 && !downloading());
		}
	}

	/** Whether a logo download (the xUtils stand-in's thread) still runs. */
	private static boolean downloading() {
		// Scans every live thread's stack for a frame in HttpUtils. It is a snapshot, so a
		// download that starts a moment later is not seen.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith("com.lidroid.xutils.HttpUtils")));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField only looks at the object's own class, so a field declared in a
		// superclass would not be found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private TabHostActivity host() throws Exception {
		// Settling first keeps an earlier screen's counts or logo download from landing while this
		// one is being checked.
		settle();
		TabHostActivity h = Robolectric.buildActivity(TabHostActivity.class, new Intent(app, TabHostActivity.class)).setup().get();
		hosts.add(h);
		return h;
	}

	private static long serverLogoTime() throws Exception {
		// Same text as the time the server gives for the logo, parsed in the default time zone, as
		// the app's stored value is compared against it.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-20 09:30").getTime();
	}

	private static byte[] serverLogo() throws Exception {
		return Files.readAllBytes(new File("stubs/server/data/weboa/zongbu/logo.nsf/startpage.png").toPath());
	}

	/** Puts a start-page logo (or none) and its stored change time in place. */
	private String[] logo(String content, long time) throws Exception {
		// Deleting first means a null content leaves no logo file, which forces a fetch. The
		// stored time is kept under the key derived from the server address.
		String[] res = Utils.getSaveImgDir(app);
		new File(res[0]).delete();
		if (content != null) {
			Files.write(new File(res[0]).toPath(), content.getBytes(StandardCharsets.UTF_8));
		}
		sp.edit().putLong(TabHostActivity.getImageSPKey(url()), time).commit();
		return res;
	}

	private static String http(String url, String cookie, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed so a 302 and its Location header stay readable.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", cookie);
		if (post != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The first line is "code location set-cookie"; absent headers appear as "null", for
		// example "302 /weboa/... DomAuthSessId=...; ...".
		String head = c.getResponseCode() + " " + c.getHeaderField("Location") + " " + c.getHeaderField("Set-Cookie") + "\n";
		// Error answers are read from the error stream because getInputStream throws for codes of
		// 400 and above.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return head + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static List<String> tabs(TabHostActivity h) {
		TabHost tabHost = h.getTabHost();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < tabHost.getChildCount(); i++) {
			// Collects the label of each tab in display order, so a missing tab shows up as a
			// shorter list.
			out.add(((TextView) tabHost.getChildAt(i).findViewById(R.id.tv_1)).getText().toString());
		}
		return out;
	}

	private static WebView webView(Activity a) {
		return ((PullToRefreshWebView) a.findViewById(R.id.pull_webview)).getRefreshableView();
	}

	private static void pullDown(Activity a) {
		View v = a.findViewById(R.id.pull_webview);
		long t = SystemClock.uptimeMillis();
		// A drag at x 50 from y 10 down to y 300, all with the same timestamp. Idling the main
		// looper afterwards runs any reload posted by the gesture.
		float[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_UP, 300 } };
		for (float[] m : moves) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) m[0], 50, m[1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tab bar here is not attached to a window, so isShown() would always be false. */
	private static boolean shown(View badge) {
		return badge.getVisibility() == View.VISIBLE;
	}

	private static boolean back(Activity a) {
		// Calls onKeyDown directly and returns whether the screen handled the key.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void confirm(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		// Clicks the positive button of the latest alert after checking its text; idling runs work
		// the click posts before the caller asserts.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainScreenShowsTabsBadgesAndFetchesLogo() throws Exception {
		login("zhangwei", "123456");
		// No logo file and a stored time of 0, so the main screen must download the logo.
		String[] res = logo(null, 0);
		TabHostActivity h = host();
		assertEquals(List.of("公告", "待办", "邮件", "通讯录", "更多"), tabs(h));
		int[] icons = { R.drawable.widget_bar_news, R.drawable.widget_bar_tweet, R.drawable.widget_bar_mail,
				R.drawable.widget_bar_active, R.drawable.widget_bar_more };
		Class<?>[] screens = { NoticeActivity.class, ToDoActivity.class, EmailActivity.class, UserActivity.class, MoreActivity.class };
		ShadowTabHost tabHost = shadowOf(h.getTabHost());
		// Tags are listed as the screen registers them; there is no "04".
		String[] tags = { "01", "02", "03", "05", "06" };
		for (int i = 0; i < tags.length; i++) {
			ImageView icon = (ImageView) h.getTabHost().getChildAt(i).findViewById(R.id.iv);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			Intent content = shadowOf(tabHost.getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
		assertEquals("01", h.getTabHost().getCurrentTabTag());

		// The badges are static views filled by background count requests, so they are waited for
		// rather than read at once.
		waitUntil(() -> shown(TabHostActivity.todobadge) && shown(TabHostActivity.mailbadge));
		assertEquals("4", TabHostActivity.todobadge.getText().toString());
		assertEquals("3", TabHostActivity.mailbadge.getText().toString());
		assertEquals(3, sp.getInt("mailcount", -1));
		assertEquals("/weboa/flow.nsf/0/T001?OpenDocument", sp.getString("todourl", null));

		String key = TabHostActivity.getImageSPKey(url());
		// The stored time changes when the download is saved. After that the file must match the
		// server's logo and res[1] must not exist.
		waitUntil(() -> sp.getLong(key, 0) == serverLogoTime());
		assertArrayEquals(serverLogo(), Files.readAllBytes(new File(res[0]).toPath()));
		assertFalse(new File(res[1]).exists());
	}

	@Test
	public void withoutMailRightNoMailTabNoMailBadgeAndBroadcastRefetchesCounts() throws Exception {
		// lina has no mail right: four tabs and no mail badge.
		login("lina", "654321");
		TabHostActivity h = host();
		assertEquals(List.of("公告", "待办", "通讯录", "更多"), tabs(h));
		waitUntil(() -> shown(TabHostActivity.todobadge));
		assertEquals("2", TabHostActivity.todobadge.getText().toString());
		assertFalse(shown(TabHostActivity.mailbadge));

		// One to-do is done on the server; the update broadcast fetches the counts again.
		assertTrue(http(url() + "/weboa/flow.nsf/0/T101?SaveDocument", sp.getString("sessionid", ""), "").contains("已办理"));
		app.sendBroadcast(new Intent("com.updatesize.action"));
		waitUntil(() -> "1".equals(TabHostActivity.todobadge.getText().toString()));
		// The last one done: a count of 0 hides the badge.
		http(url() + "/weboa/flow.nsf/0/T102?SaveDocument", sp.getString("sessionid", ""), "");
		app.sendBroadcast(new Intent("com.updatesize.action"));
		waitUntil(() -> !shown(TabHostActivity.todobadge));

		// Without the mail tab, the directory and More tabs sit one place earlier: each reopens where it was left.
		List<String> reopened = new ArrayList<>();
		for (Class<? extends Activity> tab : List.of(UserActivity.class, MoreActivity.class)) {
			Robolectric.buildActivity(tab, new Intent(app, tab)).setup().pause();
			reopened.add(host().getTabHost().getCurrentTabTag());
		}
		assertEquals(List.of("05", "06"), reopened);
	}

	@Test
	public void mailBadgeHidesWhenAllIsReadAndShowsForNewMail() throws Exception {
		login("zhangwei", "123456");
		host();
		waitUntil(() -> shown(TabHostActivity.mailbadge));
		String cookie = sp.getString("sessionid", "");
		// Opening these mails on the server marks them read, which brings the unread count of 3
		// down to 0 and hides the badge. A memo sent to oneself then gives one new mail.
		for (String id : new String[] { "M001", "M002", "M004" }) {
			http(url() + "/mail/zhangwei.nsf/MobileInbox/" + id + "?OpenDocument", cookie, null);
		}
		app.sendBroadcast(new Intent("com.updatesize.action"));
		waitUntil(() -> !shown(TabHostActivity.mailbadge));
		http(url() + "/mail/zhangwei.nsf/mobileMemo?CreateDocument", cookie, "SendTo=zhangwei&Subject=new");
		app.sendBroadcast(new Intent("com.updatesize.action"));
		waitUntil(() -> shown(TabHostActivity.mailbadge) && "1".equals(TabHostActivity.mailbadge.getText().toString()));
	}

	@Test
	public void savedTabIndexIsRestoredAndExpiredSessionShowsServerMessage() throws Exception {
		login("zhangwei", "123456");
		// The More tab saves its position when left; the next main screen opens on it.
		Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().pause();
		assertEquals(4, sp.getInt("currentTab", -1));
		assertEquals("06", host().getTabHost().getCurrentTabTag());

		// With an expired session the count request fails; the server's message is shown and the
		// to-do badge stays hidden.
		sp.edit().putString("sessionid", "DomAuthSessId=EXPIRED").commit();
		host();
		waitUntil(() -> "会话已失效请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(TabHostActivity.todobadge));
	}

	@Test
	public void logoIsFetchedOnlyWhenNewerOrMissing() throws Exception {
		login("zhangwei", "123456");
		String key = TabHostActivity.getImageSPKey(url());
		// Up to date and present: left alone.
		String[] res = logo("old", serverLogoTime());
		host();
		settle();
		assertEquals("old", new String(Files.readAllBytes(new File(res[0]).toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(res[1]).exists());
		// Up to date but missing, and present but older: fetched and the time stored.
		for (String content : new String[] { null, "old" }) {
			// Two fetch cases: a missing file with the current time, and an existing file stored
			// 60 seconds older than the server's. Each waits for both the stored time and the full
			// file length before comparing bytes.
			logo(content, content == null ? serverLogoTime() : serverLogoTime() - 60000);
			host();
			waitUntil(() -> sp.getLong(key, 0) == serverLogoTime() && new File(res[0]).length() == serverLogo().length);
			assertArrayEquals(serverLogo(), Files.readAllBytes(new File(res[0]).toPath()));
		}
		// The server's logo changes, path and time, while the app runs: the next main screen saves the new one.
		settle();
		byte[] photo = Files.readAllBytes(new File(data, "hrinfophoto/l/张伟.jpg").toPath());
		Files.write(new File(data, "weboa/zongbu/logo.nsf/new.png").toPath(), photo);
		// The server reads its logo entry from this line: database, view, key, file path and
		// change time, separated by "|".
		Files.write(new File(data, "logo.txt").toPath(),
				"weboa/zongbu/logo.nsf|viewLogo|APPSTARTPAGE|/weboa/zongbu/logo.nsf/new.png|2025-01-02 08:00\n".getBytes(StandardCharsets.UTF_8));
		long newTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2025-01-02 08:00").getTime();
		host();
		waitUntil(() -> sp.getLong(key, 0) == newTime && !downloading());
		assertArrayEquals(photo, Files.readAllBytes(new File(res[0]).toPath()));
	}

	@Test
	public void mainMenuItemsWorkByOrder() throws Exception {
		login("zhangwei", "123456");
		// A logo present with the server's time, so opening the screen starts no download that
		// could refill the files deleted below.
		String[] res = logo("png", serverLogoTime());
		TabHostActivity h = host();
		Menu menu = shadowOf(h).getOptionsMenu();

		h.onOptionsItemSelected(menu.findItem(R.id.menu_signin));
		assertEquals(SiginInActivity.class.getName(), nextStarted(h).getComponent().getClassName());

		settle();
		File attach = new File(app.getFilesDir(), "attach");
		File cache = new File(FileUtils.SD_PATH + "/" + Utils.getUrl(app) + "/cache");
		// One byte in each of the files and folders that the delete entry must remove: res[1], a
		// downloaded attachment and the cache folder for this server.
		for (File f : new File[] { new File(res[1]), new File(attach, "a.doc"), new File(cache, "c") }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[1]);
		}
		sp.edit().putString("attachMentDic", attach.getPath()).commit();
		h.onOptionsItemSelected(menu.findItem(R.id.menu_delFileAtt));
		confirm("您确定要删除已下载的数据吗?");
		assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
		for (String path : new String[] { res[0], res[1], attach.getPath(), cache.getPath() }) {
			assertFalse(path, new File(path).exists());
		}
		// A folder whose files the system keeps (each file there is an open descriptor).
		sp.edit().putString("attachMentDic", "/proc/self/fdinfo").commit();
		h.onOptionsItemSelected(menu.findItem(R.id.menu_delFileAtt));
		confirm("您确定要删除已下载的数据吗?");
		assertEquals("有文件在使用中,没有删除此文件", ShadowToast.getTextOfLatestToast());

		// Exit clears loginflag and closes the screen; relogin needs a new host because this one
		// is finishing.
		h.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		confirm("确定要退出吗?");
		assertFalse(sp.contains("loginflag"));
		assertTrue(h.isFinishing());

		TabHostActivity h2 = host();
		h2.onOptionsItemSelected(shadowOf(h2).getOptionsMenu().findItem(R.id.menu_relogin));
		confirm("确定要重新登录吗?");
		assertEquals(StartApp.class.getName(), nextStarted(h2).getComponent().getClassName());
		assertTrue(h2.isFinishing());
	}

	@Test
	public void noticesTabLogsInToNoticesPageReloadsOpensLinksAndLeavesOnSecondBack() throws Exception {
		login("zhangwei", "123456");
		NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class, new Intent(app, NoticeActivity.class)).setup().get();
		WebView web = webView(n);
		PostingWebView shadow = Shadow.extract(web);
		// The notices screen logs in by posting the stored user name and password. The form sends
		// the web view on to the notices page of the user's own branch.
		assertEquals(url() + "/names.nsf?Login", shadow.postedUrl);
		assertEquals("Username=zhangwei&Password=123456&RedirectTo=%2Fweboa%2Fzongbu%2Finfoissue.nsf%2FWebApp%3FReadForm",
				shadow.postedData);
		String page = url() + "/weboa/zongbu/infoissue.nsf/WebApp?ReadForm";
		assertTrue(http(page, sp.getString("sessionid", ""), null).contains("关于端午节放假安排的通知"));

		// No reload while a page loads; a pull-down after it reloads the notices page.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Client callbacks are called directly to simulate a page load. While it runs the progress
		// bar shows and a pull-down loads nothing; after it finishes, a pull-down reloads the
		// notices page.
		client.onPageStarted(web, page, null);
		assertTrue(n.findViewById(R.id.progreessBar_gong).isShown());
		pullDown(n);
		assertNull(shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, page);
		assertFalse(n.findViewById(R.id.progreessBar_gong).isShown());
		pullDown(n);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		String link = url() + "/weboa/zongbu/infoissue.nsf/0/N001?OpenDocument";
		// Links are handled by the app: it returns true and opens the notice in OpenNoticeActivity
		// for a result, passing the link as "urlstr".
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		Intent open = shadowOf(n).getNextStartedActivityForResult().intent;
		assertEquals(OpenNoticeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(link, open.getStringExtra("urlstr"));

		// When the web view can go back, back steps back in it. Otherwise the first back only
		// shows a toast and the second finishes the screen.
		shadowOf(web).setCanGoBack(true);
		assertTrue(back(n));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		back(n);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(n.isFinishing());
		back(n);
		assertTrue(n.isFinishing());
	}

	@Test
	public void noticesLoginUsesPasswordKeptOnlyInMemoryWithoutRememberMe() throws Exception {
		assertEquals("right", HttpAPI.getInstance(app).login(address(), "lina", "654321", false));
		// Without remember-me no password is stored, yet the notices login below still posts
		// 654321, so it comes from memory after the splash has finished.
		assertFalse(sp.contains("user.pwd"));
		Robolectric.buildActivity(LoginSplashActivity.class).setup();
		waitUntil(() -> sp.contains("userinfoflag"));
		NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class, new Intent(app, NoticeActivity.class)).setup().get();
		PostingWebView shadow = Shadow.extract(webView(n));
		assertEquals("Username=lina&Password=654321&RedirectTo=%2Fweboa%2Ffengongsi%2Finfoissue.nsf%2FWebApp%3FReadForm",
				shadow.postedData);
		// The server logs in and sends the web view on to the notices page of the user's branch.
		String answer = http(shadow.postedUrl, "", shadow.postedData);
		assertTrue(answer, answer.startsWith("302 /weboa/fengongsi/infoissue.nsf/WebApp?ReadForm DomAuthSessId="));
		// Takes the third space-separated field of the head line, the Set-Cookie value, and keeps
		// the part before ";".
		String cookie = answer.split(" ")[2].split(";")[0];
		String page = http(url() + "/weboa/fengongsi/infoissue.nsf/WebApp?ReadForm", cookie, null);
		assertTrue(page.contains("分公司五月销售例会通知"));
		assertFalse(page.contains("关于端午节放假安排的通知"));
	}

	@Test
	public void webPagesLoadTheirUrlsOpenLinksAndReturnResultOnBack() throws Exception {
		login("zhangwei", "123456");
		Intent i = new Intent(app, OpenNoticeActivity.class).putExtra("urlstr", url() + "/weboa/zongbu/infoissue.nsf/0/N002?OpenDocument");
		OpenNoticeActivity notice = Robolectric.buildActivity(OpenNoticeActivity.class, i).setup().get();
		WebView web = webView(notice);
		String loaded = shadowOf(web).getLastLoadedUrl();
		// The detail screen appends "&OpenMode=app" to the URL it was given.
		assertEquals(url() + "/weboa/zongbu/infoissue.nsf/0/N002?OpenDocument&OpenMode=app", loaded);
		assertTrue(http(loaded, sp.getString("sessionid", ""), null).contains("移动办公新版启动页上线"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		String image = url() + "/weboa/zongbu/logo.nsf/startpage.png";
		// An image link opens the viewer with a plain start, while the menu page link opens
		// TestBaseActivity for a result.
		client.shouldOverrideUrlLoading(web, image);
		Intent show = shadowOf(notice).getNextStartedActivity();
		assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(image, show.getStringExtra("extra_url"));
		String menu = url() + "/weboa/mobilewebpage.nsf/menuform?OpenForm";
		client.shouldOverrideUrlLoading(web, menu);
		Intent next = shadowOf(notice).getNextStartedActivityForResult().intent;
		assertEquals(TestBaseActivity.class.getName(), next.getComponent().getClassName());

		TestBaseActivity page = Robolectric.buildActivity(TestBaseActivity.class, next).setup().get();
		assertEquals(menu, shadowOf(webView(page)).getLastLoadedUrl());
		// Back on this page is handled, sets result code 1 and finishes the screen.
		assertTrue(back(page));
		assertEquals(1, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	@Test
	public void openWindowTakesMailAddressForMailAndLoginAddressOtherwise() throws Exception {
		login("zhangwei", "123456");
		// The mail address differs from the login address only in its host name, so each case
		// shows which one was used.
		String mailHost = url().replace("127.0.0.1", "localhost");
		sp.edit().putString("emai_url", mailHost).commit();
		String[][] cases = { { "email", mailHost }, { "todo", url() }, { null, url() } };
		for (String[] c : cases) {
			Intent i = new Intent(app, OpenWindowActivity.class).putExtra("url", "/weboa/flow.nsf/0/T002?OpenDocument");
			if (c[0] != null) {
				i.putExtra("shwoType", c[0]);
			}
			OpenWindowActivity w = Robolectric.buildActivity(OpenWindowActivity.class, i).setup().get();
			assertEquals(c[1] + "/weboa/flow.nsf/0/T002?OpenDocument&OpenMode=app", shadowOf(webView(w)).getLastLoadedUrl());
		}
		assertTrue(http(url() + "/weboa/flow.nsf/0/T002?OpenDocument&OpenMode=app", sp.getString("sessionid", ""), null)
				.contains("服务器采购申请"));
	}

	@Test
	public void moreTabShowsVersionMenuPageAndPopupEntries() throws Exception {
		login("zhangwei", "123456");
		TabHostActivity h = host();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
		// With the main screen as parent, the sign-in entry starts its screen through h, which
		// nextStarted checks.
		shadowOf(more).setParent(h);
		assertTrue(more.findViewById(R.id.headlayout).isShown());
		assertEquals("1.0", ((TextView) more.findViewById(R.id.versionname)).getText().toString());
		String menuPage = shadowOf(webView(more)).getLastLoadedUrl();
		assertEquals(url() + "/weboa/mobilewebpage.nsf/menuform?OpenForm&OpenMode=app", menuPage);
		String answer = http(menuPage, sp.getString("sessionid", ""), null);
		assertTrue(answer.contains("张伟（总部\\总经理办公室）") && answer.contains("写邮件"));

		int[] entries = { R.id.main_menu_signin, R.id.menu_relogin, R.id.main_menu_exit, R.id.menu_delFileAtt };
		String[] dialogs = { null, "确定要重新登录吗?", "确定要退出吗?", "您确定要删除已下载的数据吗?" };
		for (int e = 0; e < entries.length; e++) {
			// The popup is opened again for each entry. Sign-in starts a screen, while the other
			// entries only ask for confirmation, and these dialogs are dismissed without
			// answering.
			more.findViewById(R.id.more_menu).performClick();
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entries[e]).performClick();
			if (dialogs[e] == null) {
				assertEquals(SiginInActivity.class.getName(), nextStarted(h).getComponent().getClassName());
			} else {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(dialogs[e], shadowOf(d).getMessage().toString());
				d.dismiss();
			}
		}
	}

	@Test
	public void imageViewerLoadsImageHidesProgressAndClosesOnTap() throws Exception {
		Intent i = new Intent(app, ImageShowActivity.class).putExtra("extra_url", url() + "/weboa/zongbu/logo.nsf/startpage.png");
		ImageShowActivity a = Robolectric.buildActivity(ImageShowActivity.class, i).setup().get();
		ImageView image = (ImageView) a.findViewById(R.id.image);
		// The served logo is 360 x 640; the loader's stand-in and failure images are not.
		waitUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE && image.getDrawable() != null
				&& image.getDrawable().getIntrinsicWidth() == 360 && image.getDrawable().getIntrinsicHeight() == 640);

		// A tap in the middle of the image: down and up 50 ms apart. Idling 500 ms lets the
		// delayed close run.
		long t = SystemClock.uptimeMillis();
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(a.isFinishing());
	}

	@Test
	public void imageViewerShowsMessageWhenLoadFails() throws Exception {
		Intent i = new Intent(app, ImageShowActivity.class).putExtra("extra_url", url() + "/weboa/zongbu/logo.nsf/none.png");
		ImageShowActivity a = Robolectric.buildActivity(ImageShowActivity.class, i).setup().get();
		waitUntil(() -> "下载错误".equals(ShadowToast.getTextOfLatestToast()));
		// The progress view is hidden after a failed load too.
		assertFalse(a.findViewById(R.id.loading).isShown());

		// The loader as this app sets it up sends the session cookie to the OA server's host only.
		ImageLoader.getInstance().destroy();
		((OurApplication) app).initImageLoader();
		String oa = serve("不是图片");
		sp.edit().putString("user.url", oa).putString("sessionid", "DomAuthSessId=mine").commit();
		for (String host : new String[] { oa, oa.replace("127.0.0.1", "localhost") }) {
			int before = served.size();
			Robolectric.buildActivity(ImageShowActivity.class, new Intent(app, ImageShowActivity.class).putExtra("extra_url", host + "/a.png")).setup();
			waitUntil(() -> served.size() > before);
		}
		assertEquals(Arrays.asList("DomAuthSessId=mine", "null"), served);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headLayoutShowsPartsPerTypeAndCallsListeners() throws Exception {
		HeadLayout head = new HeadLayout(app);
		// The Default type shows only the left text with its title; the centre, right and left
		// image and left button are gone.
		head.init(HeadLayout.headtype.Default);
		head.setDefaultTitle("公告");
		for (int id : new int[] { R.id.head_layout_center, R.id.head_layout_right, R.id.head_img_left, R.id.head_btn_left }) {
			assertEquals(View.GONE, head.findViewById(id).getVisibility());
		}
		assertEquals("公告", ((TextView) head.findViewById(R.id.head_text_left)).getText().toString());

		head = new HeadLayout(app);
		head.init(HeadLayout.headtype.AllBtn);
		for (int id : new int[] { R.id.head_img_left, R.id.head_text_left, R.id.head_text_center, R.id.head_img_right }) {
			assertEquals(View.INVISIBLE, head.findViewById(id).getVisibility());
		}
		StringBuilder calls = new StringBuilder();
		// The three button listeners and the left image listener each append a letter. Clicking
		// the views in this order must give "LMRI", which shows each view is wired to its own
		// listener.
		head.setAllBtn(() -> calls.append("L"), () -> calls.append("M"), () -> calls.append("R"));
		head.setImgLeft(null, () -> calls.append("I"));
		head.setMidTitle("待办");
		for (int id : new int[] { R.id.head_btn_left, R.id.head_btn_center, R.id.head_btn_right, R.id.head_img_left }) {
			head.findViewById(id).performClick();
		}
		assertEquals("LMRI", calls.toString());
		assertEquals("待办", ((TextView) head.findViewById(R.id.head_text_center)).getText().toString());

		// 360 px wide (360 dp at mdpi) with both titles set: each type's buttons are as wide as their words and paddings.
		for (HeadLayout.headtype type : HeadLayout.headtype.values()) {
			head = new HeadLayout(app);
			head.init(type);
			head.setDefaultTitle("公告");
			head.setMidTitle("待办");
			// Exact width, free height, then layout, so buttons get real sizes. NATIVE graphics
			// mode gives real text widths. Default is exempt because its buttons are gone and have
			// no width.
			head.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			head.layout(0, 0, head.getMeasuredWidth(), head.getMeasuredHeight());
			for (int id : new int[] { R.id.head_btn_left, R.id.head_btn_center, R.id.head_btn_right }) {
				TextView b = head.findViewById(id);
				float need = b.getPaint().measureText(b.getText().toString()) + b.getTotalPaddingLeft() + b.getTotalPaddingRight();
				assertTrue(type + " " + b.getText(), type == HeadLayout.headtype.Default || need <= b.getWidth());
			}
		}
	}
}
