package com.talmelia.mobileoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.talmelia.mobileoa.activity.EmailActivity;
import com.talmelia.mobileoa.activity.EmailDataBaseActivity;
import com.talmelia.mobileoa.activity.EmailSearchActivity;
import com.talmelia.mobileoa.activity.OpenWindowActivity;
import com.talmelia.mobileoa.activity.TabHostActivity;
import com.talmelia.mobileoa.activity.ToDoActivity;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshListView;
import com.talmelia.mobileoa.pullrefresh.PullToRefreshWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TodoMailTest extends OaTestBase {

	/** What the stand-in answers for a path, with the app's session cookie; POST when asked. */
	private String fetch(String path, boolean post) throws Exception {
		// The path is appended to url(), so it must begin with a slash; the cookie comes from the
		// same "softinfo" preferences that login filled.
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		c.setRequestProperty("Cookie", sp.getString("sessionid", ""));
		if (post) {
			c.setRequestMethod("POST");
			// Opening and closing the output stream sends a POST with an empty body.
			c.setDoOutput(true);
			c.getOutputStream().close();
		}
		// HttpURLConnection throws here on an error status, so a rejected request fails the test
		// rather than returning an error page.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, so its first load has already
	 * begun when this returns.
	 */
	private static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	private static ListView list(Activity a, int id) {
		// The pull-to-refresh view wraps the real ListView; rows, clicks and scrolling all work on
		// that inner list.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static int rows(ListView l) {
		// Gives -1 while no adapter is set, so waiting for 0 rows means an empty load has
		// finished, not that nothing has loaded yet; a page of 20 items plus one footer counts as
		// 20.
		return l.getAdapter() == null ? -1 : l.getCount() - l.getFooterViewsCount() - l.getHeaderViewsCount();
	}

	private static String text(ListView l, int pos, int id) {
		// Builds a fresh row view with no view to reuse, so it reads the adapter's data whether or
		// not the list has been laid out.
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	private static void click(ListView l, int pos) {
		// The position is passed as the row id too.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	private static String loaded(Activity a) {
		return shadowOf(((PullToRefreshWebView) a.findViewById(R.id.pull_webview)).getRefreshableView()).getLastLoadedUrl();
	}

	private static void toast(String text) throws Exception {
		// Callers reset ShadowToast first when the same text may already be showing from an
		// earlier step, or this would return at once.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the screen's last started load. */
	private static void loadsDone(ToDoActivity a) throws Exception {
		java.lang.reflect.Field last = ToDoActivity.class.getDeclaredField("refreshTask");
		last.setAccessible(true);
		// A null field makes the condition throw and the test fail, so the screen must have
		// started a load before this is called.
		waitUntil(() -> ((AsyncTask<?, ?, ?>) last.get(a)).getStatus() == AsyncTask.Status.FINISHED);
	}

	private static void pullDown(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// One drag at x=100 from y=10 down to y=300, then release; all events share one time t, so
		// only the distance moved matters to the pull-to-refresh view.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
	}

	private static void scrollToEnd(ListView l) {
		// Selecting the first row and then the last one (rows minus one, just above the footer)
		// makes a real move to the end, with idling after each so layout and scroll callbacks run
		// and the list can ask for its next page.
		l.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		l.setSelection(rows(l) - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void todoListOpensItsPage() throws Exception {
		login("zhangwei", "123456");
		// The screens write to the static badges, which freshApp clears, so a badge must be in
		// place before the screen starts.
		TabHostActivity.todobadge = new BadgeView(app, new View(app));
		// Mobile data whose network info has no extra info is a network too.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		ToDoActivity a = start(ToDoActivity.class);
		ListView l = list(a, R.id.pull_down_view_todo);
		loadsDone(a);
		assertEquals(4, rows(l));
		assertEquals("费用报销单 2024-0520-01", text(l, 0, R.id.ItemText));
		assertEquals("发送人:王芳 流程:部门经理审批->总经理审批", text(l, 0, R.id.ItemTitle));
		assertEquals("05-20", text(l, 0, R.id.Itemtime));
		assertEquals("4", TabHostActivity.todobadge.getText().toString());
		// The refresh button is shown only after a failed load.
		assertEquals(View.GONE, a.findViewById(R.id.refreshbtn_todo).getVisibility());

		click(l, 1);
		// To-do rows open their page for a result, unlike mail rows, which use a plain start.
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(OpenWindowActivity.class.getName(), open.getComponent().getClassName());
		// "shwoType" is the extra name the app uses, spelled as it is.
		assertEquals("todo", open.getStringExtra("shwoType"));
		OpenWindowActivity page = Robolectric.buildActivity(OpenWindowActivity.class, open).setup().get();
		String loaded = loaded(page);
		assertEquals(url() + "/weboa/flow.nsf/0/T002?OpenDocument&OpenMode=app", loaded);
		// Fetching the loaded URL confirms the page opened for row 1 holds that row's document.
		assertTrue(fetch(loaded.substring(url().length()), false).contains("服务器采购申请"));
	}

	@Test
	public void mailListOpensMailAndLowersBadgeOnce() throws Exception {
		login("zhangwei", "123456");
		TabHostActivity.mailbadge = new BadgeView(app, new View(app));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		EmailActivity a = start(EmailActivity.class);
		ListView l = list(a, R.id.pull_down_view_email);
		// Six mails for this user, three of them unread, which is the badge count checked below.
		waitUntil(() -> rows(l) == 6);
		assertEquals("3", TabHostActivity.mailbadge.getText().toString());
		assertEquals(View.VISIBLE, TabHostActivity.mailbadge.getVisibility());
		TextView unread = (TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.ItemText);
		assertEquals("王芳", unread.getText().toString());
		// Unread senders are shown in blue, read ones in black.
		assertEquals(a.getResources().getColor(R.color.blue), unread.getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.black), ((TextView) l.getAdapter().getView(2, null, l).findViewById(R.id.ItemText)).getCurrentTextColor());
		assertEquals("周五管理例会议程", text(l, 0, R.id.ItemTitle));
		assertEquals("05-20", text(l, 0, R.id.Itemtime));

		click(l, 0);
		Intent open = nextStarted(a);
		assertEquals("email", open.getStringExtra("shwoType"));
		OpenWindowActivity page = Robolectric.buildActivity(OpenWindowActivity.class, open).setup().get();
		assertEquals(url() + "/mail/zhangwei.nsf/MobileInbox/M001?OpenDocument&OpenMode=app", loaded(page));
		// Opening the unread mail lowers the badge from 3 to 2; opening it again and opening row
		// 2, already read, must leave it at 2.
		assertEquals("2", TabHostActivity.mailbadge.getText().toString());
		click(l, 0);
		click(l, 2);
		assertEquals("2", TabHostActivity.mailbadge.getText().toString());
		// Every mail read on the server: the reload hides the badge.
		for (String id : new String[] { "M001", "M002", "M004" }) {
			fetch("/mail/zhangwei.nsf/MobileInbox/" + id + "?OpenDocument", false);
		}
		pullDown(a.findViewById(R.id.pull_down_view_email));
		waitUntil(() -> TabHostActivity.mailbadge.getVisibility() == View.GONE);
		// Activities started earlier are still queued in the app-wide list, so it is cleared for
		// nextStarted to see the search screen.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.email_search_btn).performClick();
		assertEquals(EmailSearchActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	/** Opens the mail popup's write or more entry and builds the page it starts. */
	private EmailDataBaseActivity mailPage(int entry) throws Exception {
		EmailActivity a = start(EmailActivity.class);
		// The button opens a popup window whose entries, write or more, each start the mail page.
		a.findViewById(R.id.toMailData).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		return Robolectric.buildActivity(EmailDataBaseActivity.class, nextStarted(a)).setup().get();
	}

	private static String title(EmailDataBaseActivity m) {
		// The page's title is in the action bar's custom view, not in the activity title.
		return ((TextView) m.getActionBar().getCustomView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void writeMailPage() throws Exception {
		login("zhangwei", "123456");
		EmailDataBaseActivity w = mailPage(R.id.write_mail);
		assertEquals("写邮件", title(w));
		assertEquals(url() + "/mail/zhangwei.nsf/mobileMemo?openForm&OpenMode=app", loaded(w));
		assertTrue(fetch("/mail/zhangwei.nsf/mobileMemo?openForm&OpenMode=app", false).contains("<form"));
	}

	@Test
	public void searchOpensFoundMail() throws Exception {
		login("zhangwei", "123456");
		EmailSearchActivity a = start(EmailSearchActivity.class);
		ListView l = a.findViewById(R.id.search_mail_list);
		((EditText) a.findViewById(R.id.search_mail_text)).setText("预算");
		// Only an Enter key-down is dispatched here, which is enough to start the search.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil(() -> l.getAdapter() != null);
		assertEquals(1, l.getCount());
		assertEquals("五月份预算执行情况", text(l, 0, R.id.ItemTitle));
		click(l, 0);
		Intent open = nextStarted(a);
		// The url extra is a path on the server; the page adds the server address to it before
		// loading.
		assertEquals("/mail/zhangwei.nsf/MobileInbox/M003?OpenDocument", open.getStringExtra("url"));
		OpenWindowActivity page = Robolectric.buildActivity(OpenWindowActivity.class, open).setup().get();
		assertTrue(fetch(loaded(page).substring(url().length()), false).contains("预算执行率为82%"));
	}

	@Test
	public void todoShortRowOrServerErrorIsShown() throws Exception {
		login("zhangwei", "123456");
		TabHostActivity.todobadge = new BadgeView(app, new View(app));
		// Kept so the real address can be put back after the failure case.
		String real = sp.getString("user.url", "");
		// "user.url" is read at each load, so the next screen loads from the second server; the
		// test name calls its single row a short row, and the screen answers with the error toast
		// and refresh button.
		sp.edit().putString("user.url", serve("待办事项\n共1条\n2024-05-20 10:15§拟稿§T9\n")).commit();
		ToDoActivity a = start(ToDoActivity.class);
		loadsDone(a);
		assertEquals("加载数据异常！请重试", ShadowToast.getTextOfLatestToast());
		View refresh = a.findViewById(R.id.refreshbtn_todo);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.progreessBar_todo).getVisibility());

		sp.edit().putString("user.url", real).commit();
		refresh.performClick();
		loadsDone(a);
		assertEquals(4, rows(list(a, R.id.pull_down_view_todo)));
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, TabHostActivity.todobadge.getVisibility());

		sp.edit().putString("sessionid", "DomAuthSessId=expired").commit();
		refresh.performClick();
		loadsDone(a);
		assertEquals("会话已失效请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, TabHostActivity.todobadge.getVisibility());
	}

	@Test
	public void handledTodoReloadsOnResultAndPullDownUntilNoneLeft() throws Exception {
		// This user has two to-dos, so handling each one in turn empties the list.
		login("lina", "654321");
		TabHostActivity.todobadge = new BadgeView(app, new View(app));
		ToDoActivity a = start(ToDoActivity.class);
		ListView l = list(a, R.id.pull_down_view_todo);
		loadsDone(a);
		assertEquals(2, rows(l));
		assertEquals("2", TabHostActivity.todobadge.getText().toString());

		click(l, 0);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		OpenWindowActivity page = Robolectric.buildActivity(OpenWindowActivity.class, open).setup().get();
		assertTrue(fetch("/weboa/flow.nsf/0/T101?SaveDocument", true).contains("已办理"));
		// Leaving the page with Back gives result code 1, and handing that result to the list
		// screen makes it reload, leaving one row.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getResultCode());
		shadowOf(a).receiveResult(open, shadowOf(page).getResultCode(), null);
		loadsDone(a);
		assertEquals(1, rows(l));
		assertEquals("1", TabHostActivity.todobadge.getText().toString());

		// The second to-do is handled outside the app, so only the pull-down reload can notice it.
		fetch("/weboa/flow.nsf/0/T102?SaveDocument", true);
		ShadowToast.reset();
		pullDown(a.findViewById(R.id.pull_down_view_todo));
		toast("暂无待办！");
		assertEquals(0, rows(l));
		assertEquals(View.GONE, TabHostActivity.todobadge.getVisibility());

		((RadioGroup) a.findViewById(R.id.seg_radio)).check(R.id.did_thing);
		// Five done items fit on one page, so no load-more footer is added.
		waitUntil(() -> rows(l) == 5);
		assertEquals("客户拜访出差申请", text(l, 1, R.id.ItemText));
		assertEquals(0, l.getFooterViewsCount());
	}

	@Test
	public void donePagesLoadFromStart21And41AndAFailedPageSaysSo() throws Exception {
		login("zhangwei", "123456");
		ToDoActivity a = start(ToDoActivity.class);
		ListView l = list(a, R.id.pull_down_view_todo);
		// 已办 while the first to-do load still runs: each load fills its own list.
		RadioGroup seg = a.findViewById(R.id.seg_radio);
		seg.check(R.id.did_thing);
		// The first done page holds 20 rows and has a footer for loading more.
		waitUntil(() -> rows(l) == 20);
		assertEquals("已办事项", ((TextView) a.findViewById(R.id.todo_text)).getText().toString());
		assertEquals("流程:部门经理审批->财务审核", text(l, 0, R.id.ItemTitle));
		assertEquals(1, l.getFooterViewsCount());
		// Back and forth between the tabs: the done list still pages.
		seg.check(R.id.todo_thing);
		// The to-do rows return with no wait, since each tab keeps its own list.
		assertEquals(4, rows(l));
		seg.check(R.id.did_thing);
		scrollToEnd(l);
		waitUntil(() -> rows(l) == 40);
		// Row 20 is the first of the second page, requested from start 21; the third, from start
		// 41, adds the last 5 rows.
		assertEquals("费用报销单 第25号", text(l, 20, R.id.ItemText));
		scrollToEnd(l);
		waitUntil(() -> rows(l) == 45);
		assertEquals("采购申请 第1号", text(l, 44, R.id.ItemText));

		// The next page comes from the second server; its broken row gives "加载失败" and leaves the
		// 45 rows already shown.
		sp.edit().putString("user.url", serve("已办事项\n共1条\n2024-05-20 10:15§拟稿\n")).commit();
		scrollToEnd(l);
		toast("加载失败");
		assertEquals(45, rows(l));
	}

	@Test
	public void mailNoneAndBrokenAnswer() throws Exception {
		login("lina", "654321");
		TabHostActivity.mailbadge = new BadgeView(app, new View(app));
		EmailActivity a = start(EmailActivity.class);
		toast("暂无邮件！");
		assertEquals(View.GONE, a.findViewById(R.id.refreshbtn_mail).getVisibility());
		assertEquals(View.GONE, TabHostActivity.mailbadge.getVisibility());

		// A count line and no rows: an empty inbox.
		sp.edit().putString("user.url", serve("收件箱\n共0封\n总数%0%未读%0\n")).commit();
		ShadowToast.reset();
		pullDown(a.findViewById(R.id.pull_down_view_email));
		ListView l = list(a, R.id.pull_down_view_email);
		waitUntil(() -> rows(l) == 0);
		// A count of zero with no rows is an empty inbox, not an error, so no toast appears.
		assertNull(ShadowToast.getTextOfLatestToast());

		// A row without the count line is rejected: error toast and refresh button.
		sp.edit().putString("user.url", serve("收件箱\n共1封\n2024-05-20 10:30§Y§无计数行\n")).commit();
		ShadowToast.reset();
		pullDown(a.findViewById(R.id.pull_down_view_email));
		toast("加载数据异常！请重试");
		assertEquals(View.VISIBLE, a.findViewById(R.id.refreshbtn_mail).getVisibility());
	}

	private void search(EmailSearchActivity a, int folder, int field, String words) {
		((RadioGroup) a.findViewById(R.id.group_folder)).check(folder);
		((RadioGroup) a.findViewById(R.id.group_query)).check(field);
		((EditText) a.findViewById(R.id.search_mail_text)).setText(words);
		// Reset so each search's toast, or lack of one, can be checked on its own.
		ShadowToast.reset();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Both Enter events are sent so a test can check that one key press starts only one
		// search.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void searchQueryByFieldAndFolder() throws Exception {
		login("zhangwei", "123456");
		EmailSearchActivity a = start(EmailSearchActivity.class);
		ListView l = a.findViewById(R.id.search_mail_list);
		// Each case gives the folder, the search field, the words and the expected titles in list
		// order, joined by "|".
		Object[][] cases = {
				{ R.id.search_mail_inbox, R.id.search_mail_body, "附件 报价", "周五管理例会议程|网络改造报价|分公司季度销售报告" },
				{ R.id.search_mail_inbox, R.id.search_mail_from, "李娜", "分公司季度销售报告" },
				{ R.id.search_mail_inbox, R.id.search_mail_all, "李娜 初稿", "周五管理例会议程|分公司季度销售报告" },
				{ R.id.search_mail_websent, R.id.search_mail_sunject, "回复", "回复：周五管理例会议程|回复：五月份预算执行情况" } };
		for (Object[] c : cases) {
			// Each search sets a new adapter, so waiting for a different one waits for this
			// search's answer and not the last one's.
			Object before = l.getAdapter();
			search(a, (Integer) c[0], (Integer) c[1], (String) c[2]);
			waitUntil(() -> l.getAdapter() != before);
			StringBuilder got = new StringBuilder();
			for (int i = 0; i < l.getCount(); i++) got.append(i > 0 ? "|" : "").append(text(l, i, R.id.ItemTitle));
			// The search words serve as the failure message, to tell the cases apart.
			assertEquals((String) c[2], c[3], got.toString());
		}
		search(a, R.id.search_mail_inbox, R.id.search_mail_sunject, "附件");
		toast("未查询到数据");
		assertEquals(0, l.getCount());
		// With no result the list is emptied and the empty view shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_mail_empty).getVisibility());
	}

	@Test
	public void blankSearchSendsNothingAndABrokenAnswerSaysSo() throws Exception {
		login("zhangwei", "123456");
		// Searches use "emai_url", so they go to the second server, which answers every request
		// with a body the screen cannot read.
		sp.edit().putString("emai_url", serve("x\n")).commit();
		EmailSearchActivity a = start(EmailSearchActivity.class);
		search(a, R.id.search_mail_inbox, R.id.search_mail_sunject, "   ");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		// Runs any queued work before checking that the blank search sent no request.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, served.size());
		search(a, R.id.search_mail_inbox, R.id.search_mail_sunject, "周报");
		toast("查询数据异常！请重试");
		// One press of Enter, one search.
		Thread.sleep(300);
		assertEquals(1, served.size());
	}

	@Test
	public void moreMailPageAndMailServerAddress() throws Exception {
		login("zhangwei", "123456");
		EmailDataBaseActivity m = mailPage(R.id.more_mail);
		assertEquals("更多邮件", title(m));
		// The more page asks for the first 20 inbox items from the more-mail form.
		String path = "/mail/zhangwei.nsf/$$MobileMore?openform&viewname=($MobileInbox)&start=1&count=20&OpenMode=app";
		assertEquals(url() + path, loaded(m));
		assertTrue(fetch(path, false).contains("客户满意度调查结果"));

		// Only the loaded URL is checked, so nothing needs to answer at this address; the rebuilt
		// page takes its host from "emai_url" and keeps the same path.
		sp.edit().putString("emai_url", "http://127.0.0.1:1").commit();
		m = Robolectric.buildActivity(EmailDataBaseActivity.class, m.getIntent()).setup().get();
		assertEquals("http://127.0.0.1:1" + path, loaded(m));
	}
}
